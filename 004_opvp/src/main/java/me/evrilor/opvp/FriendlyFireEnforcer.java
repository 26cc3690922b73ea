/*
 * Cancels damage from one player to another when both belong to clans with the same name, ignoring
 * case, and the store has friendly fire turned off for that clan. Hits from a projectile count
 * when the shooter is a player. Self-damage, non-player victims and clanless players are left
 * alone. Nothing happens while clans are switched off.
 */
package me.evrilor.opvp;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;

public final class FriendlyFireEnforcer implements Listener {
    private final ClanManager clans;
    private final FriendlyFireStore store;

    public FriendlyFireEnforcer(ClanManager clans, FriendlyFireStore store) {
        this.clans = clans;
        this.store = store;
    }

    /**
     * Resolves the responsible player, or null for mobs or projectiles fired by non-players.
     */
    private Player attacker(Entity damager) {
        if (damager instanceof Player) return (Player) damager;
        if (damager instanceof Projectile && ((Projectile) damager).getShooter() instanceof Player)
            return (Player) ((Projectile) damager).getShooter();
        return null;
    }

    /**
     * Runs last and even on cancelled events, but it only ever cancels, never un-cancels.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    public void onDamage(EntityDamageByEntityEvent e) {
        if (!FeatureSwitches.clansEnabled()) return;
        if (!(e.getEntity() instanceof Player)) return;
        Player victim = (Player) e.getEntity();
        Player att = attacker(e.getDamager());
        if (att == null || att.equals(victim)) return;

        ClanManager.Clan c1 = clans.getClan(att);
        ClanManager.Clan c2 = clans.getClan(victim);
        if (c1 == null || c2 == null) return;
        // Clans are compared by name ignoring case, not by object identity.
        if (!c1.getName().equalsIgnoreCase(c2.getName())) return;

        if (!store.isEnabled(c1)) e.setCancelled(true);
    }
}
