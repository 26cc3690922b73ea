/*
 * Builds tab-completion suggestions for the clan command from the argument position and the first
 * subcommand. A single argument gets the subcommands. After "modify", the next argument gets a
 * setting name, and the one after that gets true/false for the boolean settings. "join" and "info"
 * get existing clan names read from the command's ClanManager. All other input, and any input
 * while clans are switched off, gets an empty list, with partial() doing the prefix filtering in
 * each case.
 */
package me.evrilor.opvp;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;

public final class PvpClanAutocomplete {

    public static List<String> complete(PvpClanCommand cmd, CommandSender sender, Command command, String alias, String[] args) {
        if (!FeatureSwitches.clansEnabled()) return Collections.emptyList();
        if (args == null) return Collections.emptyList();

        if (args.length == 1) {
            return partial(args[0], Arrays.asList(
                    "create",
                    "join",
                    "leave",
                    "modify",
                    "info",
                    "list",
                    "disband",
                    "help"
            ));
        }

        // Past this check only second and third arguments get suggestions; four or more get none.
        if (args.length != 2 && args.length != 3) return Collections.emptyList();

        String sub = args[0].toLowerCase(Locale.ROOT);

        if (args.length == 2 && sub.equals("modify")) {
            return partial(args[1], Arrays.asList(
                    "pvp",
                    "pvpdrops",
                    "autonomy",
                    "pvp_cooldown",
                    "pvpdrops_cooldown",
                    "friendly_fire"
            ));
        }

        if (args.length == 3 && sub.equals("modify")) {
            String col = args[1].toLowerCase(Locale.ROOT);
            // pvp_cooldown and pvpdrops_cooldown are left out here, so their third argument gets
            // no suggestions.
            if (col.equals("pvp") || col.equals("pvpdrops") || col.equals("autonomy") || col.equals("friendly_fire")) {
                return partial(args[2], Arrays.asList("true", "false"));
            }
            return Collections.emptyList();
        }

        if (args.length == 2 && (sub.equals("join") || sub.equals("info"))) {
            try {
                // The ClanManager is read from the command's private "clans" field by reflection.
                // A missing field, a wrong type or a null manager lands in the catch and yields no
                // suggestions.
                Field f = PvpClanCommand.class.getDeclaredField("clans");
                f.setAccessible(true);
                ClanManager cm = (ClanManager) f.get(cmd);

                List<String> names = new ArrayList<String>();
                for (ClanManager.Clan c : cm.all()) {
                    names.add(c.getName());
                }
                return partial(args[1], names);
            } catch (Exception ignored) {
                return Collections.emptyList();
            }
        }

        return Collections.emptyList();
    }

    /**
     * Does a case-insensitive prefix match that keeps each option's own casing and order. A null
     * or empty raw matches every option; for example "MO" keeps "modify", while "x" keeps nothing.
     */
    public static List<String> partial(String raw, List<String> options) {
        String p = raw == null ? "" : raw.toLowerCase(Locale.ROOT);
        List<String> out = new ArrayList<String>();
        for (String s : options) {
            if (s.toLowerCase(Locale.ROOT).startsWith(p)) out.add(s);
        }
        return out;
    }
}
