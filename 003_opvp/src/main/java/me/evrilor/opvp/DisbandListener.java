/*
 * Handles "/pvpclan disband" ahead of normal command dispatch and makes the clan owner send it
 * twice within 15 seconds before the clan is removed. The pending map holds, per player UUID, the
 * millisecond time at which that player's window closes. An entry is removed only on confirmation
 * and otherwise stays until the next request overwrites it. Removal writes into ClanManager's
 * private clans and membership maps, then calls save.
 */
package me.evrilor.opvp;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.UUID;

import me.evrilor.opvp.classic.ConcatCompat;
import me.evrilor.opvp.rewards.OpvpMessages;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;

public final class DisbandListener implements Listener {
    public final OpvpPlugin plugin;
    public final ClanManager clans;
    public final Map<UUID, Long> pending = new HashMap<UUID, Long>();

    public DisbandListener(OpvpPlugin plugin, ClanManager clans) {
        this.plugin = plugin;
        this.clans = clans;
    }

    /**
     * Picks the Polish text when the plugin language code is pl in any letter case, otherwise the
     * English one, and passes it through ConcatCompat.c120 before sending.
     */
    public void msg(Player player, String en, String pl) { OpvpMessages.send(player, ConcatCompat.c120((plugin.getLanguage().getCode().equalsIgnoreCase("pl") ? pl : en))); }

    /**
     * With ignoreCancelled false this runs even when another listener has already cancelled the
     * command.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    public void onCommand(PlayerCommandPreprocessEvent event) {
        if (!FeatureSwitches.clansEnabled()) return;
        String plain = event.getMessage().trim();
        String[] parts = plain.split("\\s+");
        // Splitting on any whitespace after trimming means "  /PVPCLAN   Disband extra" still
        // matches, since only the first two tokens are compared, case-insensitively.
        if (parts.length < 2 || !parts[0].equalsIgnoreCase("/pvpclan") || !parts[1].equalsIgnoreCase("disband")) return;
        // Cancelling the event stops the server from dispatching the command to its registered
        // executor, so this listener fully handles disband.
        event.setCancelled(true);
        Player player = event.getPlayer();
        ClanManager.Clan clan = clans.getClan(player);
        if (clan == null) { msg(player, "\ue100You are not in a clan.\ue101", "Nie jeste\u015B w klanie."); return; }
        if (!clan.isOwner(player)) { msg(player, "\ue100Only the clan owner can disband the clan.\ue101", "Tylko w\u0142a\u015Bciciel klanu mo\u017Ce rozwi\u0105za\u0107 klan."); return; }
        long now = System.currentTimeMillis();
        Long until = pending.get(player.getUniqueId());
        // First request arms a 15 second confirmation window
        if (until == null || until.longValue() < now) {
            pending.put(player.getUniqueId(), Long.valueOf(now + 15_000L));
            msg(player, "\ue100Are you sure you want to disband your clan?\ue101 \ue100Type /pvpclan disband again within 15 seconds to confirm.\ue101", "Czy na pewno chcesz rozwi\u0105za\u0107 sw\u00F3j klan? Wpisz ponownie /pvpclan disband w ci\u0105gu 15 sekund, aby potwierdzi\u0107.");
            return;
        }
        pending.remove(player.getUniqueId());
        disband(clan);
        msg(player, "\ue100Your clan has been disbanded.\ue101", "Tw\u00F3j klan zosta\u0142 rozwi\u0105zany.");
    }

    // Removes the clan through ClanManager's private maps, then persists
    @SuppressWarnings("unchecked")
    public void disband(ClanManager.Clan clan) {
        try {
            Field f1 = ClanManager.class.getDeclaredField("clans");
            Field f2 = ClanManager.class.getDeclaredField("membership");
            f1.setAccessible(true);
            f2.setAccessible(true);
            Map<String, ClanManager.Clan> clanMap = (Map<String, ClanManager.Clan>)f1.get(clans);
            Map<UUID, String> membership = (Map<UUID, String>)f2.get(clans);
            clanMap.remove(clans.norm(clan.getName()));
            for (UUID uuid : new HashSet<UUID>(clan.getMembers())) membership.remove(uuid);
            clans.save();
        } catch (Exception e) {
            plugin.getLogger().warning(ConcatCompat.c121(e.getMessage()));
        }
    }
}
