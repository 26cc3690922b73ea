/*
 * Intercepts "/pvpclan disband" before the normal command handler sees it and puts a two-step
 * confirmation in front of it for clan owners. The first call stores a deadline 15 seconds ahead
 * under the player's UUID. A second call before that deadline removes the clan by editing
 * ClanManager's private "clans" and "membership" maps through reflection, then asks ClanManager to
 * save. Non-members and non-owners only get a message.
 */
package me.evrilor.opvp;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;

/**
 * Implements confirmation disband for clan owners.
 * Second /pvpclan disband within 15s confirms disband.
 */
public final class DisbandListener implements Listener {

    private final OpvpPlugin plugin;
    private final ClanManager clans;
    /**
     * Maps owner UUID to a deadline in epoch millis. An entry is removed only on confirmation; an
     * expired entry stays until the next first call overwrites it.
     */
    private final Map<UUID, Long> pending = new HashMap<>();

    public DisbandListener(OpvpPlugin plugin, ClanManager clans) {
        this.plugin = plugin;
        this.clans = clans;
    }

    private void msg(Player p, String en, String pl) {
        // Picks the Polish text when the plugin language code equals "pl" in any case, otherwise
        // the English text.
        p.sendMessage("[SERVER]: ⚠ " + (plugin.getLanguage().getCode().equalsIgnoreCase("pl") ? pl : en));
    }

    /**
     * ignoreCancelled = false lets this run even when another listener already cancelled the
     * command.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    public void onCommand(PlayerCommandPreprocessEvent e) {
        if (!FeatureSwitches.clansEnabled()) return;
        String msg = e.getMessage().trim();
        String[] parts = msg.split("\\s+");
        // Example: "/PvPClan   disband now" splits on runs of whitespace into
        // ["/PvPClan","disband","now"] and matches, while "/pvpclan" alone has one part and is
        // passed through.
        if (parts.length < 2 || !parts[0].equalsIgnoreCase("/pvpclan") || !parts[1].equalsIgnoreCase("disband")) return;

        // The event is cancelled before the membership and owner checks, so the normal /pvpclan
        // executor never receives a disband, even from non-members.
        e.setCancelled(true);
        Player p = e.getPlayer();
        ClanManager.Clan c = clans.getClan(p);
        if (c == null) { msg(p, "You are not in a clan.", "Nie jesteś w klanie."); return; }
        if (!c.isOwner(p)) { msg(p, "Only the clan owner can disband the clan.", "Tylko właściciel klanu może rozwiązać klan."); return; }

        long now = System.currentTimeMillis();
        Long until = pending.get(p.getUniqueId());
        // Example: a first call at t=1000 stores 16000. A call at t=10000 confirms. A call at
        // t=17000 finds 16000 < 17000 and prompts again. A call exactly at 16000 still confirms.
        if (until == null || until < now) {
            pending.put(p.getUniqueId(), now + 15000L);
            msg(p, "Are you sure you want to disband your clan? Type /pvpclan disband again within 15 seconds to confirm.", "Czy na pewno chcesz rozwiązać swój klan? Wpisz ponownie /pvpclan disband w ciągu 15 sekund, aby potwierdzić.");
            return;
        }
        pending.remove(p.getUniqueId());
        // Perform disband
        disband(c);
        msg(p, "Your clan has been disbanded.", "Twój klan został rozwiązany.");
    }

    private void disband(ClanManager.Clan c) {
        try {
            // Gather internals via reflection
            java.lang.reflect.Field fClans = ClanManager.class.getDeclaredField("clans");
            java.lang.reflect.Field fMem = ClanManager.class.getDeclaredField("membership");
            fClans.setAccessible(true); fMem.setAccessible(true);
            @SuppressWarnings("unchecked")
            Map<String, ClanManager.Clan> clansMap = (Map<String, ClanManager.Clan>) fClans.get(clans);
            @SuppressWarnings("unchecked")
            Map<UUID, String> membership = (Map<UUID, String>) fMem.get(clans);

            // The map key has to be built with clans.norm, the same normalisation ClanManager uses
            // for its keys, or the lookup misses and the clan stays.
            clansMap.remove(clans.norm(c.getName()));
            // Loops over a copy of the member set while clearing each member's membership entry.
            for (UUID u : new HashSet<>(c.getMembers())) {
                membership.remove(u);
            }
            // Attempt save through ClanManager
            clans.save();
        } catch (Exception ex) {
            // Any reflection or save failure is only logged here; the caller still sends its
            // success message.
            plugin.getLogger().warning("Failed to disband clan: " + ex.getMessage());
        }
    }
}
