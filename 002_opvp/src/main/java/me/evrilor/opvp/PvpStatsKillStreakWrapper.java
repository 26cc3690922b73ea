/*
 * Intercepts the kill_streak subcommand of /pvpstats and answers it from KillStreakManager,
 * resolving names through the plugin's KillRegistry; every other call goes to the wrapped
 * executor. The wrapped executor runs first, so the kill_streak help line appears after its output
 * when there are no arguments or "help" is typed. Completion merges the wrapped completer's
 * suggestions with kill_streak and online names, keeping the first order seen and dropping
 * duplicates. The language comes from the plugin's "language" config key on each message.
 */
package me.evrilor.opvp;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import me.evrilor.opvp.classic.ConcatCompat;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * Wraps a /pvpstats executor and tab completer, adding the kill_streak subcommand.
 */
public final class PvpStatsKillStreakWrapper implements CommandExecutor, TabCompleter {

    public final OpvpPlugin plugin;
    public final CommandExecutor delegate;
    public final TabCompleter tabs;
    public final KillStreakManager streaks;

    public PvpStatsKillStreakWrapper(OpvpPlugin plugin, CommandExecutor delegate, TabCompleter tabs, KillStreakManager streaks) {
        this.plugin = plugin;
        this.delegate = delegate;
        this.tabs = tabs;
        this.streaks = streaks;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // The check is null-safe and case-insensitive, and it runs before delegation, so the
        // wrapped executor never sees kill_streak.
        if (args != null && args.length > 0 && args[0].equalsIgnoreCase("kill_streak")) {
            if (!(sender instanceof Player)) {
                sender.sendMessage("Players only.");
                return true;
            }
            Player player = (Player) sender;
            // A name is resolved only through the registry, with no lookup of online players
            // first. Arguments after the second are ignored.
            UUID target = args.length >= 2 ? plugin.getKillRegistry().resolvePlayer(args[1]) : player.getUniqueId();
            if (target == null) {
                player.sendMessage(msg("§c[SERVER]: 🔥 Nie znaleziono gracza.", "§c[SERVER]: 🔥 Player not found."));
                return true;
            }
            String name = plugin.getKillRegistry().getKnownName(target);
            // If the registry has no name for the player, the UUID string is shown instead.
            if (name == null) name = target.toString();
            int current = streaks.getCurrent(target);
            int best = streaks.getBest(target);
            player.sendMessage(msg(
                ConcatCompat.c215(name, current, best),
                ConcatCompat.c216(name, current, best)
            ));
            return true;
        }
        // If there is no delegate, the result is false. The delegate runs before the help line is
        // added so that line prints last.
        boolean handled = delegate != null && delegate.onCommand(sender, command, label, args);
        if (args == null || args.length == 0 || (args.length > 0 && args[0].equalsIgnoreCase("help"))) {
            sender.sendMessage(msg(
                "§6/pvpstats kill_streak [gracz] §7- pokazuje obecną i najlepszą serię zabójstw.",
                "§6/pvpstats kill_streak [player] §7- shows the current and best kill streak."
            ));
        }
        // The delegate's result is passed through, so a false from it still lets Bukkit print
        // usage.
        return handled;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        // A missing completer or a null result is treated as no suggestions.
        List<String> out = tabs == null ? new ArrayList<>() : tabs.onTabComplete(sender, command, label, args);
        // The LinkedHashSet removes duplicates while keeping the delegate's suggestions first, in
        // their own order.
        LinkedHashSet<String> merged = new LinkedHashSet<>();
        if (out != null) merged.addAll(out);
        // An empty first argument is a prefix of "kill_streak", so it is suggested before anything
        // is typed.
        if (args != null && args.length == 1 && "kill_streak".startsWith(args[0].toLowerCase(Locale.ROOT))) {
            merged.add("kill_streak");
        }
        if (args != null && args.length == 2 && args[0].equalsIgnoreCase("kill_streak")) {
            String token = args[1].toLowerCase(Locale.ROOT);
            for (Player p : Bukkit.getOnlinePlayers()) {
                if (p.getName().toLowerCase(Locale.ROOT).startsWith(token)) merged.add(p.getName());
            }
        }
        return new ArrayList<>(merged);
    }

    /**
     * The parameters are Polish first, then English, which is the reverse of PvpStatsCommand.msg.
     */
    public String msg(String pl, String en) {
        String code = plugin.getConfig().getString("language", "en");
        return "pl".equalsIgnoreCase(code) ? pl : en;
    }
}
