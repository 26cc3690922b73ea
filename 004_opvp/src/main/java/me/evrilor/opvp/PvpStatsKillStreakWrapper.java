/*
 * Wraps another /pvpstats executor and tab completer to add a kill_streak subcommand, which
 * reports a player's current and best streak from the streak manager. A first argument of
 * kill_streak is handled entirely here. Every other call goes to the delegate, and a kill_streak
 * help line is appended afterwards when the arguments are empty or start with help. Tab completion
 * merges the delegate's suggestions with kill_streak and online player names, without duplicates.
 */
package me.evrilor.opvp;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public final class PvpStatsKillStreakWrapper implements CommandExecutor, TabCompleter {
    private final OpvpPlugin plugin;
    private final CommandExecutor delegate;
    private final TabCompleter tabs;
    private final KillStreakManager streaks;

    public PvpStatsKillStreakWrapper(OpvpPlugin plugin, CommandExecutor delegate, TabCompleter tabs, KillStreakManager streaks) {
        this.plugin = plugin; this.delegate = delegate; this.tabs = tabs; this.streaks = streaks;
    }

    /**
     * Reads the language on every call, so a config change applies without rebuilding the wrapper.
     */
    private String msg(String pl, String en) {
        boolean isPl = "pl".equalsIgnoreCase(plugin.getConfig().getString("language", "en"));
        return isPl ? pl : en;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Obsługa: /pvpstats kill_streak [player]
        if (args != null && args.length > 0 && args[0].equalsIgnoreCase("kill_streak")) {
            if (!(sender instanceof Player p)) { sender.sendMessage("Players only."); return true; }
            UUID target;
            // A second argument is resolved only through the registry's name lookup; any arguments
            // after it are ignored.
            if (args.length >= 2) {
                KillRegistry reg = plugin.getKillRegistry();
                target = reg.resolvePlayer(args[1]);
                if (target == null) { p.sendMessage(msg("§c[SERVER]: 🔥 Nie znaleziono gracza.", "§c[SERVER]: 🔥 Player not found.")); return true; }
            } else {
                target = p.getUniqueId();
            }
            String name = plugin.getKillRegistry().getKnownName(target);
            // A target the registry has no name for is shown by their full UUID.
            if (name == null) name = target.toString();
            int cur = streaks.getCurrent(target);
            int best = streaks.getBest(target);
            p.sendMessage(msg("§6[SERVER]: 🔥 Seria zabójstw gracza " + name + ": " + cur + " (najlepsza: " + best + ").",
                              "§6[SERVER]: 🔥 " + name + "'s kill streak: " + cur + " (best: " + best + ")."));
            return true;
        }

        // Domyślnie - delegacja + dopisanie nowej pozycji do help
        boolean handled = (delegate != null) && delegate.onCommand(sender, command, label, args);
        // Runs after the delegate, so the extra line appears below the delegate's help or usage
        // output; it is sent to any sender, player or not.
        if (args == null || args.length == 0 || (args.length > 0 && args[0].equalsIgnoreCase("help"))) {
            sender.sendMessage(msg("§6/pvpstats kill_streak [gracz] §7- pokazuje obecną i najlepszą serię zabójstw.",
                                   "§6/pvpstats kill_streak [player] §7- shows the current and best kill streak."));
        }
        return handled;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        List<String> base = (tabs != null) ? tabs.onTabComplete(sender, command, label, args) : new ArrayList<>();
        // LinkedHashSet keeps the delegate's order and drops any suggestion that is already
        // present.
        LinkedHashSet<String> res = new LinkedHashSet<>();
        if (base != null) res.addAll(base);

        if (args != null) {
            if (args.length == 1 && "kill_streak".startsWith(args[0].toLowerCase(Locale.ROOT))) {
                res.add("kill_streak");
            }
            if (args.length == 2 && args[0].equalsIgnoreCase("kill_streak")) {
                String p = args[1].toLowerCase(Locale.ROOT);
                for (Player pl : Bukkit.getOnlinePlayers()) {
                    String n = pl.getName();
                    if (n.toLowerCase(Locale.ROOT).startsWith(p)) res.add(n);
                }
            }
        }
        return new ArrayList<>(res);
    }
}
