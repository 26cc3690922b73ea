/*
 * Builds tab-completion suggestions for the plugin's commands from the command name and the
 * arguments typed so far. For changepvp and changepvpdrops, the first argument completes to online
 * player names and the second to on or off. For every other command, the first argument completes
 * to on, off or status, and any other position gets an empty list.
 */
package me.evrilor.opvp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public final class TabCompletionHelper {

    private TabCompletionHelper() {
    }

    public static List<String> complete(String command, String[] args) {
        String name = command == null ? "" : command;
        boolean hasPlayerArgument = name.equalsIgnoreCase("changepvp") || name.equalsIgnoreCase("changepvpdrops");
        // Prefix matching is case-insensitive, and player names are returned in their own case. An
        // empty argument matches every candidate, so "" lists all options. args must not be null.
        if (args.length == 1) {
            String input = args[0].toLowerCase();
            if (hasPlayerArgument) {
                List<String> players = new ArrayList<>();
                for (Player player : Bukkit.getOnlinePlayers()) {
                    String playerName = player.getName();
                    if (playerName != null && playerName.toLowerCase().startsWith(input)) {
                        players.add(playerName);
                    }
                }
                return players;
            }
            List<String> result = new ArrayList<>();
            for (String option : new String[]{"on", "off", "status"}) {
                if (option.startsWith(input)) {
                    result.add(option);
                }
            }
            return result;
        }
        if (args.length == 2 && hasPlayerArgument) {
            String input = args[1].toLowerCase();
            List<String> result = new ArrayList<>();
            if ("on".startsWith(input)) {
                result.add("on");
            }
            if ("off".startsWith(input)) {
                result.add("off");
            }
            return result;
        }
        return Collections.emptyList();
    }
}
