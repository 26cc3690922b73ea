/*
 * Adds clan behaviour on top of the main clan command. Damage between two members of the same clan
 * is cancelled unless friendly fire is on for that clan. Two clan subcommands, list and status,
 * are answered here and cancelled so the normal handler does not also respond. "list" is also
 * added to tab completions for /pvpclan. Clan membership comes from ClanManager, and the friendly
 * fire flag from FriendlyFireStore.
 */
package me.evrilor.opvp;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import org.bukkit.Bukkit;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.server.TabCompleteEvent;

public final class ClanFeatureFixListener implements Listener {
    private final OpvpPlugin plugin;
    private final ClanManager clans;
    private final FriendlyFireStore friendlyFire;

    public ClanFeatureFixListener(OpvpPlugin plugin, ClanManager clans, FriendlyFireStore friendlyFire) {
        this.plugin = plugin;
        this.clans = clans;
        this.friendlyFire = friendlyFire;
    }

    private boolean pl() { return "".equalsIgnoreCase(plugin.getLanguage().getCode()); }
    private void msg(Player p, String en, String pl) { p.sendMessage("[SERVER]: " + (pl() ? pl : en)); }

    /**
     * Arrow and other projectile damage counts as the shooter's; damage from non-player sources
     * returns null and is ignored.
     */
    private Player attacker(Entity damager) {
        if (damager instanceof Player p) return p;
        if (damager instanceof Projectile pr && pr.getShooter() instanceof Player p) return p;
        return null;
    }

    /**
     * Running at LOWEST lets later listeners see the cancellation, and ignoreCancelled skips hits
     * already cancelled elsewhere.
     */
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onDamage(EntityDamageByEntityEvent e) {
        if (!FeatureSwitches.clansEnabled()) return;
        if (!(e.getEntity() instanceof Player victim)) return;
        Player damager = attacker(e.getDamager());
        // Self-damage, such as a player hitting themselves with their own arrow, is never blocked.
        if (damager == null || damager.equals(victim)) return;
        ClanManager.Clan attackerClan = clans.getClan(damager);
        ClanManager.Clan victimClan = clans.getClan(victim);
        // Clans are compared by name ignoring case, so "Wolves" and "wolves" count as the same
        // clan.
        if (attackerClan == null || victimClan == null || !attackerClan.getName().equalsIgnoreCase(victimClan.getName())) return;
        if (!friendlyFire.isEnabled(attackerClan)) e.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onClanCommand(PlayerCommandPreprocessEvent e) {
        if (!FeatureSwitches.clansEnabled()) return;
        String[] parts = e.getMessage().trim().split("");
        if (parts.length < 2 || !parts[0].equalsIgnoreCase("/pvpclan")) return;
        String c = parts[1].toLowerCase(Locale.ROOT);
        Player p = e.getPlayer();

        if (c.equals("list") && parts.length == 2) {
            // Cancelling first stops the command from reaching the plugin's own /pvpclan handler,
            // so the player gets only this reply.
            e.setCancelled(true);
            list(p);
        } else if (c.equals("status") && parts.length == 2) {
            e.setCancelled(true);
            status(p);
        }
    }

    /**
     * These server defaults apply whenever a clan has no positive cooldown of its own.
     */
    private long serverPvp() { return plugin.getConfig().getLong("cooldowns.pvp-change-seconds", 30L); }
    private long serverDrops() { return plugin.getConfig().getLong("cooldowns.pvpdrops-change-seconds", 60L); }

    private void status(Player p) {
        ClanManager.Clan clan = clans.getClan(p);
        if (clan == null) {
            msg(p, "You are not in a clan.", "Nie jesteś w klanie.");
            return;
        }

        // A clan value of 0 means unset, so a clan with 0 and a config of 30 shows 30.
        long pvpCd = clan.getPvpCooldown() > 0 ? clan.getPvpCooldown() : serverPvp();
        long dropsCd = clan.getPvpDropsCooldown() > 0 ? clan.getPvpDropsCooldown() : serverDrops();
        String owner = clan.isOwner(p) ? "you" : "";
        String ownerPl = clan.isOwner(p) ? "" : "";

        msg(p,
                "Clan: " + clan.getName() + " | Owner: " + owner + " | autonomy=" + clan.isPvpAutonomy() + "" + clan.isPvp() + "" + clan.isPvpDrops() + " | pvp_cooldown=" + pvpCd + "" + dropsCd + "s | friendly_fire=" + friendlyFire.isEnabled(clan),
                "Klan: " + clan.getName() + " | Właściciel: " + ownerPl + " | autonomy=" + clan.isPvpAutonomy() + "" + clan.isPvp() + "" + clan.isPvpDrops() + " | pvp_cooldown=" + pvpCd + "" + dropsCd + "s | friendly_fire=" + friendlyFire.isEnabled(clan));
    }

    private void list(Player p) {
        Collection<ClanManager.Clan> all = clans.all();
        if (all.isEmpty()) {
            msg(p, "There are no clans on the server.", "");
            return;
        }
        msg(p, "Clans on the server (" + all.size() + "):", "Klany na serwerze (" + all.size() + "):");
        for (ClanManager.Clan clan : all) {
            // The owner name comes from Bukkit's offline player record; "?" is shown when there is
            // no owner or the name is not known.
            String ownerName = clan.getOwner() == null ? "?" : Optional.ofNullable(Bukkit.getOfflinePlayer(clan.getOwner()).getName()).orElse("?");
            msg(p, "- " + clan.getName() + " | Owner: " + ownerName + " | Members: " + clan.getMembers().size(), "- " + clan.getName() + " | Właściciel: " + ownerName + " | Członkowie: " + clan.getMembers().size());
        }
    }

    /**
     * ignoreCancelled=false lets this run even for tab completion events cancelled elsewhere.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    public void onTabComplete(TabCompleteEvent event) {
        if (!FeatureSwitches.clansEnabled()) return;
        String buffer = event.getBuffer();
        if (buffer == null) return;
        String trimmed = buffer.trim();
        String lower = trimmed.toLowerCase(Locale.ROOT);
        if (!lower.startsWith("/pvpclan")) return;
        String[] parts = trimmed.split("");
        if (parts.length != 1) return;
        // The completions are copied into a new list because the event's own list may not be
        // modifiable, and "list" is added only if not already present.
        List<String> completions = new ArrayList<>(event.getCompletions());
        if (!completions.contains("list")) completions.add("list");
        event.setCompletions(completions);
    }
}
