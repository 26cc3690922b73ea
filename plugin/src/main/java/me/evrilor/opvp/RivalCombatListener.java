package me.evrilor.opvp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.inventory.ItemStack;

/**
 * Applies the rivalry rules: with Force PvP two rivals can hit each other even when either has
 * PvP off, and with Force PvP Drops a rival killed by the other drops his items even when either
 * has PvP drops off (as long as global PvP drops are enabled).
 */
public final class RivalCombatListener implements Listener {
    private final OpvpPlugin plugin;
    private final RivalCommand rivals;
    private final Set<EntityDamageByEntityEvent> forcedHits =
            Collections.newSetFromMap(new WeakHashMap<EntityDamageByEntityEvent, Boolean>());
    private final Map<PlayerDeathEvent, SavedDrops> forcedDrops = new WeakHashMap<PlayerDeathEvent, SavedDrops>();

    public RivalCombatListener(OpvpPlugin plugin, RivalCommand rivals) {
        this.plugin = plugin;
        this.rivals = rivals;
    }

    // The PvP switch check (CombatListener) skips cancelled hits, so a forced hit is hidden from it
    // here and let through again below, after it.
    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onForcedHit(EntityDamageByEntityEvent event) {
        if (!(event.getEntity() instanceof Player)) return;
        Player victim = (Player) event.getEntity();
        Object resolved = ProjectileResolver.resolve(event.getDamager());
        Player attacker = resolved instanceof Player ? (Player) resolved : null;
        if (attacker == null || attacker.equals(victim) || !rivals.isForcePvp(attacker, victim)) return;
        PlayerDataManager data = plugin.getDataManager();
        if (data == null || data.isPvpEnabled(attacker) && data.isPvpEnabled(victim)) return;
        forcedHits.add(event);
        event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onForcedHitAllowed(EntityDamageByEntityEvent event) {
        if (forcedHits.remove(event)) event.setCancelled(false);
    }

    @EventHandler(priority = EventPriority.LOW)
    public void onRivalDeath(PlayerDeathEvent event) {
        Player victim = event.getEntity();
        Player killer = victim.getKiller();
        if (killer == null || killer.equals(victim) || !GlobalPvpDrops.isEnabled(plugin)
                || !rivals.isForcePvpDrops(victim, killer)) return;
        forcedDrops.put(event, new SavedDrops(new ArrayList<ItemStack>(event.getDrops()), event.getDroppedExp()));
    }

    // Drops kept back by the PvP drops switches are restored.
    @EventHandler(priority = EventPriority.HIGH)
    public void onRivalDeathDrops(PlayerDeathEvent event) {
        SavedDrops saved = forcedDrops.remove(event);
        if (saved == null || !event.getKeepInventory()) return;
        event.setKeepInventory(false);
        event.getDrops().clear();
        event.getDrops().addAll(saved.items);
        event.setDroppedExp(saved.exp);
    }

    private static final class SavedDrops {
        final List<ItemStack> items;
        final int exp;

        SavedDrops(List<ItemStack> items, int exp) {
            this.items = items;
            this.exp = exp;
        }
    }
}
