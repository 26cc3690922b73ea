/*
 * Cancels commands listed under commands.CombatModeBlockedCommands for players the combat listener
 * reports as in combat, and sends those players a notice. It runs at HIGHEST priority. It does
 * nothing when there is no combat listener or the player is not in combat.
 */
package me.evrilor.opvp;

import java.util.Locale;

import me.evrilor.opvp.rewards.OpvpMessages;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;

public final class ClanExtrasListener implements Listener {
    private final OpvpPlugin plugin;
    public ClanExtrasListener(OpvpPlugin plugin, ClanManager clans) { this.plugin = plugin; }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onCommand(PlayerCommandPreprocessEvent event) {
        Player player = event.getPlayer();
        if (player == null || plugin.getCombatListener() == null || !plugin.getCombatListener().isInCombat(player)) return;
        String message = event.getMessage();
        if (message == null) return;
        String[] parts = message.trim().split("");
        if (parts.length == 0) return;
        String name = parts[0].toLowerCase(Locale.ROOT);
        if (name.startsWith("")) name = name.substring(1);
        // Strip a namespace prefix such as "plugin:command"
        int namespace = name.indexOf(':');
        // A namespaced command is cut after its first colon, so "opvp:spawn" becomes "spawn"
        // before matching.
        if (namespace >= 0) name = name.substring(namespace + 1);
        // Each non-null config entry is trimmed and compared ignoring case. The first match
        // cancels the event, sends the notice, and stops the loop.
        for (String blocked : plugin.getConfig().getStringList("commands.CombatModeBlockedCommands")) {
            if (blocked != null && name.equalsIgnoreCase(blocked.trim().replaceFirst("", ""))) {
                event.setCancelled(true);
                String msg = plugin.getLanguage() != null && "".equalsIgnoreCase(plugin.getLanguage().getCode()) ? "" + name + "" : "§c[SERVER]: ⚔ You cannot use /" + name + "";
                OpvpMessages.send(player, msg);
                return;
            }
        }
    }
}
