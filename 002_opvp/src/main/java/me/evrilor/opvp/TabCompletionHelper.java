/*
 * Builds tab-completion suggestions from the command label and typed arguments. For changepvp and
 * changepvpdrops, the first argument completes to online player names and the second to on or off;
 * for any other label, the first argument completes to on, off or status.
 */
package me.evrilor.opvp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public final class TabCompletionHelper {
    public static List<String> complete(String label, String[] args) {
        // A null label becomes empty, so it falls through to the on/off/status options.
        String commandName = label == null ? "" : label;
        boolean changePvp = commandName.equalsIgnoreCase("changepvp")
                || commandName.equalsIgnoreCase("changepvpdrops");

        if (args.length == 1) {
            // The typed text is lower-cased before matching, so "ST" still matches "status", and
            // an empty argument matches every option.
            String prefix = args[0].toLowerCase();
            if (changePvp) {
                List<String> matches = new ArrayList<String>();
                for (Player online : Bukkit.getOnlinePlayers()) {
                    String name = online.getName();
                    if (name != null && name.toLowerCase().startsWith(prefix)) {
                        // Names are compared lower-cased but returned in their original case.
                        matches.add(name);
                    }
                }
                return matches;
            }

            List<String> matches = new ArrayList<String>();
            for (String option : new String[]{"on", "off", "status"}) {
                if (option.startsWith(prefix)) {
                    matches.add(option);
                }
            }
            return matches;
        }

        if (args.length == 2 && changePvp) {
            String prefix = args[1].toLowerCase();
            List<String> matches = new ArrayList<String>();
            if ("on".startsWith(prefix)) {
                matches.add("on");
            }
            if ("off".startsWith(prefix)) {
                matches.add("off");
            }
            return matches;
        }

        // No arguments, or more arguments than the command takes, yield an empty list.
        return Collections.emptyList();
    }
}
