/*
 * Records when players take part in a PvP hit that counts, and turns that time into the remaining
 * length of a post-combat lock. onValidPvpHit stamps both sides of each uncancelled hit where both
 * have PvP enabled in PlayerDataManager. remaining() adds the configured combat window and drops
 * cooldown to that stamp, and clear() forgets a player. The stamps sit in a ConcurrentHashMap that
 * the event handler writes and remaining() reads.
 */
package me.evrilor.opvp;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.projectiles.ProjectileSource;

public final class PostCombatCooldowns implements Listener {

    public final OpvpPlugin plugin;
    public final PlayerDataManager data;

    // Last time this player took part in a valid PvP hit.
    public final Map<UUID, Long> lastValidHit = new ConcurrentHashMap<>();

    public PostCombatCooldowns(OpvpPlugin plugin, PlayerDataManager data) {
        this.plugin = plugin;
        this.data = data;
    }

    /**
     * MONITOR priority with ignoreCancelled means this runs after other handlers, and only for
     * hits they left uncancelled.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onValidPvpHit(EntityDamageByEntityEvent e) {
        Entity ent = e.getEntity();
        Entity damager = e.getDamager();

        if (!(ent instanceof Player)) return;
        Player victim = (Player) ent;

        // A Projectile whose shooter is a Player counts as that player attacking; any other
        // damager ends the handler.
        Player attacker = null;
        if (damager instanceof Player) {
            attacker = (Player) damager;
        } else if (damager instanceof Projectile) {
            ProjectileSource src = ((Projectile) damager).getShooter();
            if (src instanceof Player) attacker = (Player) src;
        }
        if (attacker == null) return;

        // valid combat only if PvP enabled for both
        if (!data.isPvpEnabled(victim) || !data.isPvpEnabled(attacker)) return;

        // Both players get the same timestamp, so their locks expire together unless one of them
        // fights again.
        long now = System.currentTimeMillis();
        lastValidHit.put(victim.getUniqueId(), now);
        lastValidHit.put(attacker.getUniqueId(), now);
    }

    /**
     * Returns remaining ms of "post-combat" lock:
     * combat-mode window + pvpdrops-after-combat cooldown.
     */
    public long remaining(Player p) {
        Long last = lastValidHit.get(p.getUniqueId());
        if (last == null) return 0L;

        // The config values are in seconds, and negative values clamp to zero. With the defaults
        // 15 and 300 and a hit at time T, unblockAt is T + 315000 ms, so asking at T + 300000
        // gives 15000.
        long combatMs = Math.max(0L, plugin.getConfig().getLong("CombatModeSeconds", 15L) * 1000L);
        long cooldownMs = Math.max(0L, plugin.getConfig().getLong("cooldowns.pvpdrops-after-combat-seconds", 300L) * 1000L);

        long unblockAt = last + combatMs + cooldownMs;
        long left = unblockAt - System.currentTimeMillis();
        // Once the window has passed, left is negative and 0 is returned, the same as for a player
        // who was never stamped.
        return Math.max(0L, left);
    }

    public void clear(Player p) {
        if (p == null) return;
        lastValidHit.remove(p.getUniqueId());
    }
}
