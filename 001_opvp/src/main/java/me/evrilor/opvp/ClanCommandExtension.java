/*
 * Wraps the clan command to add the "manage modify clan_tag" subcommand and to refuse the
 * pvp-drops modifiers while global PvP drops are off; everything else passes to the wrapped
 * executor and completer. The clan-admin check reuses a ClanAccessManager read once, by
 * reflection, from the delegate's "access" field. ClanTagManager stores and validates tags, while
 * this class checks permissions and config flags and maps results to messages. Tab completion
 * merges its own options with the delegate's under the same flags.
 */
package me.evrilor.opvp;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import me.evrilor.opvp.rewards.OpvpMessages;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public final class ClanCommandExtension implements CommandExecutor, TabCompleter {
    private final OpvpPlugin plugin;
    private final ClanManager clans;
    private final CommandExecutor delegate;
    private final TabCompleter completer;
    private final ClanTagManager tags;
    private final ClanAccessManager access;

    public ClanCommandExtension(OpvpPlugin plugin, ClanManager clans, CommandExecutor delegate, TabCompleter completer, ClanTagManager tags) {
        this.plugin = plugin;
        this.clans = clans;
        this.delegate = delegate;
        this.completer = completer;
        this.tags = tags;
        // This is null when no class in the delegate's hierarchy holds a matching field. In that
        // case only the clan owner passes the tag permission check.
        this.access = findAccess(delegate);
    }

    /**
     * Walks from the runtime class up through its superclasses and returns the first field named
     * "access" that holds a ClanAccessManager. A missing field or a value of another type moves
     * the search to the superclass. A null source, or reaching the top of the hierarchy, gives
     * null.
     */
    private static ClanAccessManager findAccess(Object source) {
        Class<?> type = source == null ? null : source.getClass();
        while (type != null) {
            try {
                Field field = type.getDeclaredField("access");
                field.setAccessible(true);
                Object value = field.get(source);
                if (value instanceof ClanAccessManager) return (ClanAccessManager) value;
            } catch (ReflectiveOperationException ignored) {
            }
            type = type.getSuperclass();
        }
        return null;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!FeatureSwitches.clansEnabled()) {
            FeatureSwitches.sendClansDisabled(sender);
            return true;
        }
        // Tag handling is tested before the drops guard and never reaches the delegate, so the
        // delegate never sees clan_tag arguments.
        if (isClanTag(args)) return clanTag(sender, args);
        // Only "manage modify pvpdrops" and "pvpdrops_cooldown" are refused, and only while drops
        // are disabled. All other arguments fall through to the delegate.
        if (!GlobalPvpDrops.isEnabled(plugin) && isDropsModifier(args)) {
            OpvpMessages.send(sender, GlobalPvpDrops.disabledMessage(plugin));
            return true;
        }
        // With no delegate, an unhandled command returns false.
        return delegate != null && delegate.onCommand(sender, command, label, args);
    }

    /**
     * The gates run in order: a player sender, the EnableClanTags config (default true), clan
     * membership, owner or clan admin, then at least four args so that args[3] exists. Example:
     * "/pvpclan manage modify clan_tag" has three args and gets the usage text.
     */
    private boolean clanTag(CommandSender sender, String[] args) {
        if (!(sender instanceof Player)) {
            OpvpMessages.send(sender, "[SERVER]: This command can only be used by a player.");
            return true;
        }
        Player player = (Player) sender;
        if (!plugin.getConfig().getBoolean("clans.EnableClanTags", true)) {
            msg(player, "Clan tags are disabled by the server administrator.", "Tagi klanowe są wyłączone przez administratora serwera.");
            return true;
        }
        ClanManager.Clan clan = clans.getClan(player);
        if (clan == null) {
            msg(player, "You are not in a clan.", "Nie jesteś w klanie."); return true;
        }
        boolean allowed = clan.isOwner(player) || (access != null && access.isAdmin(clan, player.getUniqueId()));
        if (!allowed) {
            msg(player, "Only the clan owner or a clan admin can change the clan tag.", "Tylko właściciel klanu lub administrator klanu może zmienić tag klanu."); return true;
        }
        if (args.length < 4) { usage(player); return true; }
        String option = args[3].toLowerCase(Locale.ROOT);
        if ("view".equals(option)) {
            ClanTagManager.TagData data = tags.get(clan);
            if (data == null) msg(player, "This clan does not have a tag yet.", "Ten klan nie ma jeszcze tagu.");
            else {
                // With colored tags switched off, the preview shows the plain tag, but the stored
                // color name is still listed after it.
                String preview = plugin.getConfig().getBoolean("clans.EnableColoredTags", true) ? data.color + data.tag + ChatColor.RESET : data.tag;
                msg(player, "Current clan tag: " + preview + " §7(color: " + data.color.name().toLowerCase(Locale.ROOT) + ")",
                        "Aktualny tag klanu: " + preview + " §7(kolor: " + data.color.name().toLowerCase(Locale.ROOT) + ")");
            }
            return true;
        }
        if ("tag".equals(option)) {
            // Exactly five args are required, so the tag must be a single word. "tag My Tag" gives
            // six args and gets the usage text.
            if (args.length != 5) { msg(player, "Usage: /pvpclan manage modify clan_tag tag <tag>", "Użycie: /pvpclan manage modify clan_tag tag <tag>"); return true; }
            ClanTagManager.SetResult result = tags.setTag(clan, args[4]);
            // Any result other than OK, DUPLICATE or TOO_LONG falls through to the general
            // invalid-tag message.
            switch (result) {
                case OK: msg(player, "Clan tag changed to " + args[4] + ".", "Tag klanu został zmieniony na " + args[4] + "."); break;
                case DUPLICATE: msg(player, "Another clan already uses this tag.", "Inny klan już używa tego tagu."); break;
                case TOO_LONG: msg(player, "A clan tag cannot be longer than 5 characters.", "Tag klanu nie może mieć więcej niż 5 znaków."); break;
                default: msg(player, "The tag must contain 1–5 non-space characters and cannot contain color codes.", "Tag musi mieć 1–5 znaków bez spacji i nie może zawierać kodów kolorów."); break;
            }
            return true;
        }
        if ("color".equals(option)) {
            if (!plugin.getConfig().getBoolean("clans.EnableColoredTags", true)) {
                msg(player, "Colored clan tags are disabled by the server administrator.", "Kolorowe tagi klanowe są wyłączone przez administratora serwera."); return true;
            }
            if (args.length != 5) { msg(player, "Usage: /pvpclan manage modify clan_tag color <color>", "Użycie: /pvpclan manage modify clan_tag color <kolor>"); return true; }
            ChatColor color = ClanTagManager.parseColor(args[4]);
            if (color == null) { msg(player, "Unknown color. Use autocomplete to see the available colors.", "Nieznany kolor. Użyj autouzupełniania, aby zobaczyć dostępne kolory."); return true; }
            // A false result from setColor is reported as the clan having no tag yet.
            if (!tags.setColor(clan, color)) { msg(player, "Set the clan tag before choosing its color.", "Najpierw ustaw tag klanu, a potem wybierz jego kolor."); return true; }
            // The player's own text args[4] is echoed in the new color, rather than a canonical
            // color name.
            msg(player, "Clan tag color changed to " + color + args[4] + ChatColor.RESET + ".", "Kolor tagu klanu został zmieniony na " + color + args[4] + ChatColor.RESET + ".");
            return true;
        }
        usage(player); return true;
    }

    private void usage(Player player) { msg(player, "Usage: /pvpclan manage modify clan_tag <tag|color|view>", "Użycie: /pvpclan manage modify clan_tag <tag|color|view>"); }
    private void msg(Player player, String en, String pl) { OpvpMessages.send(player, "§b[SERVER]: 🛡 " + (GlobalPvpDrops.isPolish(plugin) ? pl : en)); }
    /**
     * Matching ignores case. Because eq calls equalsIgnoreCase on the literal, a null argument
     * gives false instead of throwing.
     */
    private static boolean isClanTag(String[] args) { return args.length >= 3 && eq(args[0], "manage") && eq(args[1], "modify") && eq(args[2], "clan_tag"); }

    private static boolean isDropsModifier(String[] args) {
        return args.length >= 3 && eq(args[0], "manage") && eq(args[1], "modify")
                && (eq(args[2], "pvpdrops") || eq(args[2], "pvpdrops_cooldown"));
    }
    private static boolean eq(String value, String expected) { return expected.equalsIgnoreCase(value); }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        if (!FeatureSwitches.clansEnabled()) {
            return Collections.emptyList();
        }

        if (isClanTag(args)) {
            // Example: args ["manage","modify","clan_tag","c"] yields ["color"].
            if (args.length == 4) return partial(args[3], Arrays.asList("tag", "color", "view"));
            // Color names are offered only at the fifth argument after "color", and only when
            // colored tags are enabled. Any other position under clan_tag gets no suggestions, and
            // the delegate is not asked.
            if (args.length == 5 && eq(args[3], "color") && plugin.getConfig().getBoolean("clans.EnableColoredTags", true)) return partial(args[4], ClanTagManager.colorNames());
            return Collections.emptyList();
        }

        List<String> result = completer == null ? Collections.emptyList() : completer.onTabComplete(sender, command, label, args);
        // The suggestions are copied into a mutable list because entries are added and removed
        // below.
        List<String> completed = result == null ? new ArrayList<String>() : new ArrayList<String>(result);
        if (args.length == 3 && eq(args[0], "manage") && eq(args[1], "modify")) {
            // "clan_tag" is added only at the third argument, only when tags are enabled and the
            // typed prefix matches. It is not added if the delegate already offered it in any
            // letter case.
            if (plugin.getConfig().getBoolean("clans.EnableClanTags", true) && starts("clan_tag", args[2]) && !containsIgnoreCase(completed, "clan_tag")) {
                completed.add("clan_tag");
            }

            // The drops options are removed here so completion does not offer subcommands that
            // onCommand would refuse.
            if (!GlobalPvpDrops.isEnabled(plugin)) {
                completed.removeIf(value -> eq(value, "pvpdrops")
                        || eq(value, "pvpdrops_cooldown"));
            }
        }
        return completed;
    }

    private static List<String> partial(String input, Collection<String> values) {
        List<String> result = new ArrayList<String>();
        for (String value : values) if (starts(value, input)) result.add(value);
        return result;
    }
    /**
     * Both strings are lowercased with Locale.ROOT, so matching ignores case, and an empty input
     * matches every value.
     */
    private static boolean starts(String value, String input) { return value.toLowerCase(Locale.ROOT).startsWith(input.toLowerCase(Locale.ROOT)); }
    private static boolean containsIgnoreCase(Collection<String> values, String expected) {
        for (String value : values) if (eq(value, expected)) return true;
        return false;
    }
}
