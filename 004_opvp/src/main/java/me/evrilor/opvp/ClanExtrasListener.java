/*
 * Blocks configured commands for players in combat, as reported by the plugin's combat listener.
 * The command name is normalized by removing a leading slash and any "namespace:" prefix, then
 * compared case-insensitively with each entry of commands.CombatModeBlockedCommands. A match
 * cancels the command and tells the player in English or Polish.
 */
package me.evrilor.opvp;

import java.util.List;
import java.util.Locale;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;

public final class ClanExtrasListener implements Listener {
    private final OpvpPlugin plugin;

    public ClanExtrasListener(OpvpPlugin plugin, ClanManager clans) {
        this.plugin = plugin;
    }

    /**
     * Without ignoreCancelled, this runs even if another listener already cancelled the command.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onCommand(PlayerCommandPreprocessEvent e) {
        Player p = e.getPlayer();
        if (p == null) return;
        // Players not in combat, or a missing combat listener, are never blocked.
        if (plugin.getCombatListener() == null || !plugin.getCombatListener().isInCombat(p)) return;
        String raw = e.getMessage();
        if (raw == null) return;
        // Splitting on whitespace keeps only the command word in parts[0], so "/Home bed" gives
        // cmd "home".
        String[] parts = raw.trim().split("\\s+");
        if (parts.length == 0) return;
        String cmd = parts[0].toLowerCase(Locale.ROOT);
        if (cmd.startsWith("/")) cmd = cmd.substring(1);
        // strip a namespace prefix such as "plugin:command"
        int colon = cmd.indexOf(':');
        // After this, "/essentials:home" and "/home" both reduce to "home" and match the same
        // blocked entry.
        if (colon >= 0) cmd = cmd.substring(colon + 1);
        List<String> blocked = plugin.getConfig().getStringList("commands.CombatModeBlockedCommands");
        for (String raw2 : blocked) {
            if (raw2 == null) continue;
            // Config entries may be written with or without a leading slash; only one slash is
            // removed.
            String b = raw2.trim().replaceFirst("^/", "");
            if (cmd.equalsIgnoreCase(b)) {
                e.setCancelled(true);
                // A null language falls back to English.
                boolean pl = plugin.getLanguage() != null && "pl".equalsIgnoreCase(plugin.getLanguage().getCode());
                p.sendMessage(pl ? ("§c[SERVER]: ⚔ Nie możesz użyć /" + cmd + " podczas Combat Mode.") : ("§c[SERVER]: ⚔ You cannot use /" + cmd + " during Combat Mode."));
                return;
            }
        }
    }

}
