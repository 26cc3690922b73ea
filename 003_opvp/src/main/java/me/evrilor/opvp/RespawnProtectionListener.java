/*
 * Protects players for a configurable number of seconds after they respawn by cancelling damage
 * that other players cause them. Respawn stores an expiry time for each player. The damage handler
 * resolves the damager to a player, cancels the hit while the victim's expiry lies in the future,
 * and messages the attacker at most once per second. Quitting clears both maps.
 */
package me.evrilor.opvp;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import me.evrilor.opvp.classic.ConcatCompat;
import me.evrilor.opvp.rewards.OpvpMessages;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;

public final class RespawnProtectionListener implements Listener {
    public final OpvpPlugin plugin;
    /**
     * Expiry time in epoch milliseconds, keyed by the protected victim.
     */
    public final Map<UUID, Long> protectedUntil = new ConcurrentHashMap<>();
    /**
     * Time of the last message sent to each attacker, used to throttle messages.
     */
    public final Map<UUID, Long> lastNotice = new ConcurrentHashMap<>();

    public RespawnProtectionListener(OpvpPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onRespawn(PlayerRespawnEvent event) {
        // A negative setting is clamped to 0. A value of 0 disables protection and clears any
        // earlier entry. A value of 15 stores now + 15000.
        int seconds = Math.max(0, plugin.getConfig().getInt("RespawnProtectionSeconds", 15));
        UUID id = event.getPlayer().getUniqueId();
        if (seconds <= 0) {
            protectedUntil.remove(id);
            return;
        }
        protectedUntil.put(id, System.currentTimeMillis() + seconds * 1000L);
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        UUID id = event.getPlayer().getUniqueId();
        protectedUntil.remove(id);
        lastNotice.remove(id);
    }

    /**
     * LOWEST runs this before other handlers, so they see the cancellation; events already
     * cancelled are skipped.
     */
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onDamage(EntityDamageByEntityEvent event) {
        if (!(event.getEntity() instanceof Player)) return;
        Player victim = (Player) event.getEntity();
        Object resolved = ProjectileResolver.resolve(event.getDamager());
        if (!(resolved instanceof Player)) return;
        Player attacker = (Player) resolved;
        if (attacker.getUniqueId().equals(victim.getUniqueId())) return;

        long now = System.currentTimeMillis();
        long until = protectedUntil.getOrDefault(victim.getUniqueId(), 0L);
        // Expired entries are removed lazily, on the first hit after they expire.
        if (until <= now) {
            protectedUntil.remove(victim.getUniqueId());
            return;
        }

        event.setCancelled(true);
        long prevNotice = lastNotice.getOrDefault(attacker.getUniqueId(), 0L);
        if (now - prevNotice >= 1000L) {
            lastNotice.put(attacker.getUniqueId(), now);
            // Rounds up to whole seconds: 1500 ms left gives (1500 + 999) / 1000 = 2.
            long left = Math.max(1L, (until - now + 999L) / 1000L);
            String lang = plugin.getConfig().getString("language", "en");
            // The language "pl" picks one message builder, and any other value picks the other.
            String msg = "pl".equalsIgnoreCase(lang)
                    ? ConcatCompat.c227(left)
                    : ConcatCompat.c228(left);
            OpvpMessages.send(attacker, msg);
        }
    }
}
