/*
 * Intercepts the /pvpclan executor and tab completer so that accept and decline exist under manage
 * battle, while every other call passes through unchanged. install puts this object in front of
 * the existing executor and completer, and shutdown puts them back. Accept and decline are checked
 * against the pending challenges kept by the wrapped executor, which are read by reflection
 * through its challenges field and its clanKey and pair methods. They are then rewritten to that
 * executor's own challenge and end subcommands. Tab completion starts from the wrapped completer's
 * list and adds to, filters or replaces it for the battle subcommands.
 */
package me.evrilor.opvp.features;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import me.evrilor.opvp.ClanManager;
import me.evrilor.opvp.CustomGoalIntegration;
import me.evrilor.opvp.FeatureSwitches;
import me.evrilor.opvp.OpvpPlugin;
import me.evrilor.opvp.extension.OutgoingTranslations;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * Wraps the /pvpclan command to add
 * /pvpclan manage battle accept|decline <clan>.
 */
public final class BattleCommandIntegration implements CommandExecutor, TabCompleter {
    private final OpvpPlugin plugin;
    private final ClanManager clans;
    private final PluginCommand command;
    /**
     * The executor registered before install. Every command this class does not answer itself goes
     * here, and its private challenge state is what hasIncoming reads.
     */
    private final CommandExecutor delegate;
    /**
     * The completer registered before install. It may be null, in which case callCompleter yields
     * an empty list.
     */
    private final TabCompleter completer;

    private BattleCommandIntegration(OpvpPlugin plugin, PluginCommand command, CommandExecutor delegate, TabCompleter completer) {
        this.plugin = plugin;
        this.clans = plugin.getClanManager();
        this.command = command;
        this.delegate = delegate;
        this.completer = completer;
    }

    /**
     * Returns null and changes nothing when the command is not declared or has no executor.
     * Otherwise it registers this wrapper for both execution and completion and returns it so that
     * shutdown can be called later.
     */
    public static BattleCommandIntegration install(OpvpPlugin plugin) {
        PluginCommand command = plugin.getCommand("pvpclan");
        if (command == null || command.getExecutor() == null) return null;
        BattleCommandIntegration integration = new BattleCommandIntegration(
                plugin,
                command,
                command.getExecutor(),
                command.getTabCompleter()
        );
        command.setExecutor(integration);
        command.setTabCompleter(integration);
        return integration;
    }

    public void shutdown() {
        // Each slot is restored only while it still holds this wrapper, so an executor or
        // completer set by someone else afterwards is left in place.
        if (command.getExecutor() == this) command.setExecutor(delegate);
        if (command.getTabCompleter() == this) command.setTabCompleter(completer);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Non-players, commands outside manage battle and calls without an action word go straight
        // to the wrapped executor untouched.
        if (!(sender instanceof Player) || !isBattlePrefix(args) || args.length < 3) {
            return callDelegate(sender, command, label, args);
        }

        Player player = (Player) sender;
        String action = lower(args[2]);
        if ("accept".equals(action) || "decline".equals(action)) {
            // The checks run in a fixed order: feature switch, then argument count, then a pending
            // challenge. Each failure answers the player and returns true, so Bukkit shows no
            // usage text on top.
            if (!battlesEnabled()) {
                message(player, "Clan battles are disabled on this server.",
                        "Bitwy klanów są wyłączone na tym serwerze.",
                        "Clankämpfe sind auf diesem Server deaktiviert.");
                return true;
            }
            if (args.length != 4) {
                message(player, "Usage: /pvpclan manage battle " + action + " <clan>",
                        "Użycie: /pvpclan manage battle " + action + " <klan>",
                        "Verwendung: /pvpclan manage battle " + action + " <Clan>");
                return true;
            }
            if (!hasIncoming(player, args[3])) {
                message(player, "There is no pending clan-battle challenge from that clan.",
                        "Nie ma oczekującego wyzwania do bitwy od tego klanu.",
                        "Von diesem Clan liegt keine offene Clankampf-Herausforderung vor.");
                return true;
            }
            // Works on a copy, so the caller's array is left as it was. For example, manage battle
            // accept Wolves is forwarded as manage battle challenge Wolves, and decline becomes
            // end.
            String[] delegated = args.clone();
            delegated[2] = "accept".equals(action) ? "challenge" : "end";
            return callDelegate(sender, command, label, delegated);
        }

        // Challenging a clan that already has a pending challenge against the player's clan is
        // stopped here, and the player is pointed to accept or decline instead.
        if ("challenge".equals(action) && args.length == 4 && hasIncoming(player, args[3])) {
            message(player,
                    "That clan already challenged you. Use /pvpclan manage battle accept " + args[3]
                            + " or decline " + args[3] + ".",
                    "Ten klan już was wyzwał. Użyj /pvpclan manage battle accept " + args[3]
                            + " albo decline " + args[3] + ".",
                    "Dieser Clan hat euch bereits herausgefordert. Nutze /pvpclan manage battle accept "
                            + args[3] + " oder decline " + args[3] + ".");
            return true;
        }

        return callDelegate(sender, command, label, args);
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        // The wrapped completer is always asked first. Its suggestions are the base for every
        // branch below and the whole answer for anything not matched.
        List<String> delegated = callCompleter(sender, command, label, args);
        if (!(sender instanceof Player) || !isBattlePrefix(args)) return delegated;
        Player player = (Player) sender;

        // For the third word, the wrapped suggestions and the six battle actions are merged
        // without case-insensitive duplicates, then narrowed to those starting with what was
        // typed.
        if (args.length == 3) {
            List<String> result = new ArrayList<String>();
            addAll(result, delegated);
            add(result, "challenge");
            add(result, "accept");
            add(result, "decline");
            add(result, "end");
            add(result, "get_goals");
            add(result, "set_goals");
            return partial(args[2], result);
        }

        // After accept or decline, only clans with a pending challenge against the player's clan
        // are offered.
        if (args.length == 4 && (eq(args[2], "accept") || eq(args[2], "decline"))) {
            return partial(args[3], incomingClanNames(player));
        }

        // After challenge, the wrapped suggestions are kept except clans that already challenged
        // the player's clan, matching the block in onCommand.
        if (args.length == 4 && eq(args[2], "challenge")) {
            List<String> result = new ArrayList<String>();
            for (String name : delegated) {
                if (!hasIncoming(player, name)) result.add(name);
            }
            return result;
        }

        // When no objective is eligible for custom goals, the custom goal names are removed from
        // the fifth-word suggestions.
        if (args.length == 5 && eq(args[2], "set_goals")
                && CustomGoalIntegration.eligibleObjectives(plugin).isEmpty()) {
            List<String> result = new ArrayList<String>();
            for (String name : delegated) {
                if (!eq(name, "custom_milestone") && !eq(name, "custom_timed") && !eq(name, "custom_time")) {
                    result.add(name);
                }
            }
            return result;
        }

        return delegated;
    }

    /**
     * Builds the lookup key with the wrapped executor's pair(own, target). A record under that key
     * counts as incoming only when its string form differs from the player's own clan key. Unknown
     * clans, a missing manager or any reflective failure give false.
     */
    private boolean hasIncoming(Player player, String rawTarget) {
        ClanManager.Clan own = clans == null ? null : clans.getClan(player);
        ClanManager.Clan target = clans == null ? null : clans.getClan(rawTarget);
        if (own == null || target == null) return false;
        try {
            String ownKey = clanKey(own);
            Object records = challenges().get(pair(ownKey, clanKey(target)));
            return records != null && !ownKey.equals(String.valueOf(records));
        } catch (ReflectiveOperationException ex) {
            return false;
        }
    }

    /**
     * Calls hasIncoming for every other clan, so each candidate costs one round of reflective
     * lookups on the wrapped executor.
     */
    private Collection<String> incomingClanNames(Player player) {
        ClanManager.Clan own = clans == null ? null : clans.getClan(player);
        if (own == null) return Collections.emptyList();
        List<String> result = new ArrayList<String>();
        for (ClanManager.Clan candidate : clans.all()) {
            if (candidate != own && hasIncoming(player, candidate.getName())) result.add(candidate.getName());
        }
        return result;
    }

    /**
     * getDeclaredField looks only at the wrapped executor's exact runtime class, not its
     * superclasses, and the lookup is repeated on every call.
     */
    private Map<?, ?> challenges() throws ReflectiveOperationException {
        Field field = delegate.getClass().getDeclaredField("challenges");
        field.setAccessible(true);
        return (Map<?, ?>) field.get(delegate);
    }

    private String clanKey(ClanManager.Clan clan) throws ReflectiveOperationException {
        Method method = delegate.getClass().getDeclaredMethod("clanKey", ClanManager.Clan.class);
        method.setAccessible(true);
        return String.valueOf(method.invoke(delegate, clan));
    }

    /**
     * Uses the wrapped executor's own key builders so that the keys match the ones it stores in
     * challenges.
     */
    private String pair(String left, String right) throws ReflectiveOperationException {
        Method method = delegate.getClass().getDeclaredMethod("pair", String.class, String.class);
        method.setAccessible(true);
        return String.valueOf(method.invoke(delegate, left, right));
    }

    private boolean callDelegate(CommandSender sender, Command command, String label, String[] args) {
        return delegate != null && delegate.onCommand(sender, command, label, args);
    }

    private List<String> callCompleter(CommandSender sender, Command command, String label, String[] args) {
        if (completer == null) return Collections.emptyList();
        List<String> result = completer.onTabComplete(sender, command, label, args);
        return result == null ? Collections.<String>emptyList() : result;
    }

    /**
     * Battles need both the global clan switch and clans.EnableClanBattles, which counts as true
     * when unset.
     */
    private boolean battlesEnabled() {
        return FeatureSwitches.clansEnabled()
                && plugin.getConfig().getBoolean("clans.EnableClanBattles", true);
    }

    /**
     * The first word must be manage, ignoring case. The second may be battle or any prefix of it,
     * so manage ba accept Wolves is handled here too.
     */
    private boolean isBattlePrefix(String[] args) {
        return args != null && args.length >= 2 && eq(args[0], "manage")
                && (eq(args[1], "battle") || "battle".startsWith(lower(args[1])));
    }

    /**
     * Picks the Polish or German text when the language setting is pl or de (ignoring case),
     * otherwise English, and adds the red server prefix before translation.
     */
    private void message(Player player, String en, String pl, String de) {
        String language = plugin.getConfig().getString("language", "en");
        String selected = "pl".equalsIgnoreCase(language) ? pl : "de".equalsIgnoreCase(language) ? de : en;
        player.sendMessage(OutgoingTranslations.translate("§c[SERVER]: §f" + selected));
    }

    private static void addAll(List<String> result, Collection<String> values) {
        if (values == null) return;
        for (String value : values) add(result, value);
    }

    /**
     * Keeps the list free of case-insensitive duplicates, and the first spelling seen wins.
     */
    private static void add(List<String> result, String value) {
        for (String existing : result) if (eq(existing, value)) return;
        result.add(value);
    }

    /**
     * A case-insensitive prefix filter. Null entries are dropped, and a null or empty prefix keeps
     * every other value.
     */
    private static List<String> partial(String prefix, Collection<String> values) {
        String lower = lower(prefix);
        List<String> result = new ArrayList<String>();
        for (String value : values) {
            if (value != null && lower(value).startsWith(lower)) result.add(value);
        }
        return result;
    }

    private static boolean eq(String left, String right) {
        return left != null && right != null && left.equalsIgnoreCase(right);
    }

    private static String lower(String value) {
        return value == null ? "" : value.toLowerCase(Locale.ROOT);
    }
}
