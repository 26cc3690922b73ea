/*
 * Puts pairs of players into a timed combat state when one damages the other, directly or with a
 * projectile, and both have PvP on; otherwise the hit is cancelled. The shared maps combatUntil
 * and combatOpponent are written by the damage handler and read by a once-per-second timer, which
 * refreshes each player's action-bar countdown and ends expired pairs. A player who quits while in
 * combat has a drop rule stored in logoutDeaths and is killed, and onPlayerDeath reads that rule
 * before its killer check. Other deaths that drop items buffer clones in pendingDeaths, so
 * onItemSpawn can tag nearby spawned items with the dead player as owner, and onItemPickup then
 * blocks anyone else from picking them up.
 */
package me.evrilor.opvp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import me.evrilor.opvp.classic.ClassicCompat;
import me.evrilor.opvp.classic.ConcatCompat;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.ItemSpawnEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerPickupItemEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.projectiles.ProjectileSource;

/**
 * Tracks which players are in combat mode.
 *
 * <p>When player A hits player B (both with /pvp on), both players enter
 * combat for the configured number of seconds. A counter is shown on the
 * action bar once per second.
 *
 * <p>Death handling is unified here. PvP deaths keep the inventory unless both
 * players allow drops. Logging out during combat kills the player; drops are
 * kept only if the opponent is online and both players allow drops.
 */
public class CombatListener implements Listener {

    public static final long COMBAT_MS = 15_000;

    public final OpvpPlugin plugin;
    public final PlayerDataManager dataManager;
    public final Language lang;

    /**
     * Absolute end time in epoch milliseconds per player; startCombat gives both partners the same
     * value.
     */
    public final Map<UUID, Long> combatUntil = new HashMap<>();
    /**
     * Normally symmetric, but a newer fight can overwrite one side: after A hits B and then B hits
     * C, A still maps to B while B maps to C.
     */
    public final Map<UUID, UUID> combatOpponent = new HashMap<>();

    /**
     * One buffered non-PvP death; remainingDrops holds clones whose amounts are counted down as
     * matching item entities spawn.
     */
    private static final class PendingDeath {
        final UUID owner;
        final Location location;
        final List<ItemStack> remainingDrops;
        PendingDeath(UUID owner, Location location, List<ItemStack> remainingDrops) {
            this.owner = owner;
            this.location = location;
            this.remainingDrops = remainingDrops;
        }
    }

    /**
     * Keyed by the dead player, so a second death of the same player replaces the earlier entry.
     */
    public final Map<UUID, PendingDeath> pendingDeaths = new HashMap<>();
    /**
     * Value true means drops are allowed; false makes the death keep inventory and experience.
     */
    public final Map<UUID, Boolean> logoutDeaths = new HashMap<>();

    public CombatListener(OpvpPlugin plugin, PlayerDataManager dataManager, Language lang) {
        this.plugin = plugin;
        this.dataManager = dataManager;
        this.lang = lang;
        // Period of 20 ticks, one second at normal tick rate, with no initial delay.
        plugin.getServer().getScheduler().runTaskTimer(plugin, this::tickCombat, 0L, 20L);
    }

    public boolean isInCombat(Player player) {
        return isInCombat(player.getUniqueId());
    }

    /**
     * Expiry is lazy here as well: a lookup after the end time ends combat as a side effect, so
     * the result is correct even between timer runs.
     */
    public boolean isInCombat(UUID uuid) {
        Long end = combatUntil.get(uuid);
        if (end == null) return false;
        if (System.currentTimeMillis() >= end) {
            endCombat(uuid);
            return false;
        }
        return true;
    }

    public void startCombat(Player a, Player b) {
        long end = System.currentTimeMillis() + Cooldowns.combatMillis();
        combatUntil.put(a.getUniqueId(), end);
        combatUntil.put(b.getUniqueId(), end);
        // Restarting overwrites any earlier opponent of either player, and the timer restarts from
        // now.
        combatOpponent.put(a.getUniqueId(), b.getUniqueId());
        combatOpponent.put(b.getUniqueId(), a.getUniqueId());
        sendCombatBar(a, end);
        sendCombatBar(b, end);
    }

    public void sendCombatBar(Player p, long end) {
        // Clamped at zero and rounded up, so 14001 ms shows 15 and 1 ms shows 1.
        long remainingMs = Math.max(0, end - System.currentTimeMillis());
        int seconds = (int) Math.ceil(remainingMs / 1000.0);
        ClassicCompat.sendActionBar(
                p, ConcatCompat.c117(String.valueOf(ChatColor.RED), lang.msg("combat_mode", seconds)));
    }

    /**
     * Clears the opponent only if it still points back, so the opponent's newer fight with someone
     * else is left intact; clearCombatPair does not make this check.
     */
    public void endCombat(UUID uuid) {
        UUID opponent = combatOpponent.remove(uuid);
        combatUntil.remove(uuid);
        if (opponent != null && opponent.equals(combatOpponent.get(opponent))) {
            combatOpponent.remove(opponent);
            combatUntil.remove(opponent);
            Player op = Bukkit.getPlayer(opponent);
            if (op != null) ClassicCompat.sendActionBar(op, "");
        }
        Player p = Bukkit.getPlayer(uuid);
        if (p != null) ClassicCompat.sendActionBar(p, "");
    }

    public void shutdown() {
        combatUntil.clear();
        combatOpponent.clear();
        logoutDeaths.clear();
    }

    @EventHandler(ignoreCancelled = true)
    public void onPlayerDamagePlayer(EntityDamageByEntityEvent e) {
        if (e.isCancelled()) return;
        Entity damaged = e.getEntity();
        if (!(damaged instanceof Player)) return;
        Player victim = (Player) damaged;
        Player attacker = resolveAttacker(e.getDamager());
        if (attacker == null) return;
        // Self-damage, such as a player's own arrow, never starts combat.
        if (attacker.equals(victim)) return;

        boolean attackerOn = dataManager.isPvpEnabled(attacker);
        boolean victimOn = dataManager.isPvpEnabled(victim);

        if (attackerOn && victimOn) {
            startCombat(attacker, victim);
            return;
        }
        // Block PvP attack when either side has PVP off.
        e.setCancelled(true);
        // When both sides have PvP off, the attacker's own setting is reported.
        if (!attackerOn) {
            attacker.sendMessage(ConcatCompat.c118(String.valueOf(ChatColor.RED),
                    lang.msg("pvp_disabled")));
        } else {
            attacker.sendMessage(ConcatCompat.c119(String.valueOf(ChatColor.RED),
                    lang.msg("pvp_target_disabled", victim.getName())));
        }
    }

    @EventHandler
    public void onPlayerDeath(PlayerDeathEvent e) {
        Player victim = e.getEntity();

        // Removing the flag means it applies to this one death only, and it is checked before the
        // killer so a logout death follows the rule computed at quit time.
        Boolean logoutPvp = logoutDeaths.remove(victim.getUniqueId());
        if (logoutPvp != null) {
            if (!logoutPvp) {
                e.getDrops().clear();
                e.setDroppedExp(0);
                e.setKeepInventory(true);
            }
            clearCombatPair(victim.getUniqueId());
            return;
        }

        Player killer = victim.getKiller();
        // Inventory and experience are kept unless both victim and killer allow PvP drops.
        if (killer != null && !killer.equals(victim)) {
            boolean keepEnabled = dataManager.isPvpDropsEnabled(victim)
                    && dataManager.isPvpDropsEnabled(killer);
            if (!keepEnabled) {
                e.getDrops().clear();
                e.setDroppedExp(0);
                e.setKeepInventory(true);
            }
            clearCombatPair(victim.getUniqueId());
            return;
        }

        // Environmental/neutral death: buffer drops so the item-spawn hook below
        // can stamp item-owner metadata on items as they materialize on the
        // ground. Skip this when keep-inventory is on (no items will drop).
        if (e.getKeepInventory()) return;
        List<ItemStack> drops = e.getDrops();
        if (drops.isEmpty()) return;
        List<ItemStack> copies = new ArrayList<>();
        // Null and empty stacks are skipped, and clones are counted down in onItemSpawn, so the
        // event's own drop list is not changed.
        for (ItemStack s : drops) if (s != null && s.getAmount() > 0) copies.add(s.clone());
        if (copies.isEmpty()) return;
        final UUID victimId = victim.getUniqueId();
        final PendingDeath pending = new PendingDeath(victimId, victim.getLocation(), copies);
        // The delayed task uses remove(key, value), so it removes only this entry and not a newer
        // death of the same player.
        pendingDeaths.put(victimId, pending);
        // Death drops spawn within the same tick; drop any unmatched leftovers afterwards.
        plugin.getServer().getScheduler().runTask(plugin, () -> pendingDeaths.remove(victimId, pending));
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent e) {
        Player logger = e.getPlayer();
        // isInCombat may itself end an expired fight, so only players who are still tagged are
        // punished.
        if (!isInCombat(logger)) return;
        UUID opponentId = combatOpponent.get(logger.getUniqueId());
        Player opponent = opponentId == null ? null : Bukkit.getPlayer(opponentId);
        // Drops are allowed only if the opponent is still online and both players allow PvP drops.
        boolean allowed = opponent != null
                && dataManager.isPvpDropsEnabled(logger)
                && dataManager.isPvpDropsEnabled(opponent);
        // Recorded before setHealth(0) so onPlayerDeath can find the rule when this death is
        // processed.
        logoutDeaths.put(logger.getUniqueId(), allowed);
        logger.setHealth(0);
        clearCombatPair(logger.getUniqueId());
    }

    @EventHandler
    public void onItemSpawn(ItemSpawnEvent e) {
        Item item = e.getEntity();
        Location loc = e.getLocation();
        if (loc == null || loc.getWorld() == null) return;
        Iterator<Map.Entry<UUID, PendingDeath>> it = pendingDeaths.entrySet().iterator();
        while (it.hasNext()) {
            PendingDeath pd = it.next().getValue();
            if (pd.location == null || pd.location.getWorld() == null) continue;
            if (!pd.location.getWorld().equals(loc.getWorld())) continue;
            // 9.0 is the squared distance, so the item must spawn within 3 blocks of the death
            // location.
            if (pd.location.distanceSquared(loc) > 9.0) continue;
            ItemStack stack = item.getItemStack();
            if (stack == null || stack.getAmount() <= 0) continue;
            Iterator<ItemStack> drops = pd.remainingDrops.iterator();
            boolean matched = false;
            while (drops.hasNext()) {
                ItemStack remaining = drops.next();
                // isSimilar ignores amount, so a spawned stack of 32 matches a buffered stack of
                // 64 of the same item.
                if (!stack.isSimilar(remaining)) continue;
                ClassicCompat.setItemOwner(item, pd.owner);
                matched = true;
                // Example: a buffered 64 and a spawned 32 leave 32 buffered, and a second spawned
                // 32 leaves 0, which removes the stack.
                int left = remaining.getAmount() - stack.getAmount();
                if (left <= 0) {
                    drops.remove();
                } else {
                    remaining.setAmount(left);
                }
                break;
            }
            // An item that matches nothing here is compared with the other pending deaths; once it
            // matches, the method returns, so it is tagged for only one owner.
            if (!matched) continue;
            if (pd.remainingDrops.isEmpty()) {
                it.remove();
            }
            return;
        }
    }

    @EventHandler
    public void onItemPickup(PlayerPickupItemEvent e) {
        Entity raw = e.getPlayer();
        if (!(raw instanceof Player)) return;
        Player picker = (Player) raw;
        UUID owner = ClassicCompat.getItemOwner(e.getItem());
        if (owner == null) return;
        // Items with no owner tag are not affected, and the owner can always pick up their own
        // items.
        if (!owner.equals(picker.getUniqueId())) {
            e.setCancelled(true);
        }
    }

    public void tickCombat() {
        long now = System.currentTimeMillis();
        // The key set is copied because clearCombatPair removes entries during the loop; processed
        // makes sure each pair's bars are sent once per run.
        Set<UUID> processed = new HashSet<>();
        for (UUID uuid : new HashSet<>(combatUntil.keySet())) {
            if (!processed.add(uuid)) continue;
            Long end = combatUntil.get(uuid);
            if (end == null) continue;
            UUID opponent = combatOpponent.get(uuid);
            if (now >= end) {
                clearCombatPair(uuid);
                continue;
            }
            Player p = Bukkit.getPlayer(uuid);
            if (p != null) sendCombatBar(p, end);
            if (opponent != null) {
                Player op = Bukkit.getPlayer(opponent);
                if (op != null) sendCombatBar(op, end);
                processed.add(opponent);
            }
        }
    }

    /**
     * Unlike endCombat, this removes the opponent's entries even if the opponent has since been
     * paired with someone else.
     */
    public void clearCombatPair(UUID uuid) {
        UUID opponent = combatOpponent.remove(uuid);
        combatUntil.remove(uuid);
        if (opponent != null) {
            combatOpponent.remove(opponent);
            combatUntil.remove(opponent);
        }
        Player p = Bukkit.getPlayer(uuid);
        if (p != null) ClassicCompat.sendActionBar(p, "");
        if (opponent != null) {
            Player op = Bukkit.getPlayer(opponent);
            if (op != null) ClassicCompat.sendActionBar(op, "");
        }
    }

    public Player resolveAttacker(Entity damager) {
        if (damager instanceof Player) return (Player) damager;
        if (damager instanceof Projectile) {
            ProjectileSource src = ((Projectile) damager).getShooter();
            if (src instanceof Player) return (Player) src;
        }
        return null;
    }
}
