/*
 * Wraps an existing command executor and tab completer for the stats command to add a kill_streak
 * subcommand. The subcommand finds its target through the plugin's KillRegistry, reads the current
 * and best streaks from KillStreakManager, and replies in English, Polish or German. Every other
 * call goes to the delegate, and a help line for kill_streak is added after the delegate's output.
 * Tab completion merges the delegate's suggestions with the subcommand name and the names of
 * online players.
 */
package me.evrilor.opvp;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import me.evrilor.opvp.rewards.OpvpMessages;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public final class KillStreakStatsExtension implements CommandExecutor, TabCompleter {
    private final OpvpPlugin plugin;
    private final CommandExecutor delegate;
    private final TabCompleter tabs;
    private final KillStreakManager streaks;

    public KillStreakStatsExtension(OpvpPlugin plugin, CommandExecutor delegate, TabCompleter tabs, KillStreakManager streaks) {
        this.plugin = plugin;
        this.delegate = delegate;
        this.tabs = tabs;
        this.streaks = streaks;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Handled entirely here, so the delegate never sees kill_streak.
        if (args != null && args.length > 0 && "kill_streak".equalsIgnoreCase(args[0])) {
            if (!(sender instanceof Player)) {
                OpvpMessages.send(sender, this.local("Players only.", "Tylko dla graczy.", "Nur für Spieler."));
                return true;
            }
            Player player = (Player)sender;
            // With no name given, the sender's own streak is shown; a given name goes through
            // resolvePlayer, so online, cached and offline players all work.
            UUID target = args.length >= 2 ? this.plugin.getKillRegistry().resolvePlayer(args[1]) : player.getUniqueId();
            if (target == null) {
                OpvpMessages.send(player, "§c[SERVER]: §f" + this.local("Player not found.", "Nie znaleziono gracza.", "Spieler nicht gefunden."));
                return true;
            }

            String name = this.plugin.getKillRegistry().getKnownName(target);
            if (name == null) {
                name = target.toString();
            }

            int current = this.streaks.getCurrent(target);
            int best = this.streaks.getBest(target);
            OpvpMessages.send(player, "§b[SERVER]: §f" + this.local(name + " - current streak: " + current + ", best: " + best,
                name + " - obecna seria: " + current + ", najlepsza: " + best,
                name + " - aktuelle Serie: " + current + ", beste: " + best));
            return true;
        }
        // The delegate runs first and its result is what this method returns; a null delegate
        // counts as not handled.
        boolean handled = this.delegate != null && this.delegate.onCommand(sender, command, label, args);
        // The help line is added for a bare command or help, after whatever the delegate printed.
        if (args == null || args.length == 0 || "help".equalsIgnoreCase(args[0])) {
            OpvpMessages.send(sender, "§6/pvpstats kill_streak [" + this.local("player", "gracz", "Spieler") + "] §7- " + this.local("shows the current and best kill streak.", "pokazuje obecną i najlepszą serię zabójstw.", "zeigt die aktuelle und beste Tötungsserie."));
        }
        return handled;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        List<String> delegated = this.tabs == null ? null : this.tabs.onTabComplete(sender, command, label, args);
        // LinkedHashSet drops duplicate suggestions and keeps the delegate's suggestions first, in
        // their order.
        java.util.LinkedHashSet<String> result = new java.util.LinkedHashSet<String>();
        if (delegated != null) {
            result.addAll(delegated);
        }
        // Prefix match that ignores case, so typing KILL still suggests kill_streak.
        if (args != null && args.length == 1 && "kill_streak".startsWith(args[0].toLowerCase(Locale.ROOT))) {
            result.add("kill_streak");
        }
        if (args != null && args.length == 2 && "kill_streak".equalsIgnoreCase(args[0])) {
            String prefix = args[1].toLowerCase(Locale.ROOT);
            for (Player player : Bukkit.getOnlinePlayers()) {
                if (!player.getName().toLowerCase(Locale.ROOT).startsWith(prefix)) continue;
                result.add(player.getName());
            }
        }
        return new java.util.ArrayList<String>(result);
    }

    /**
     * Chooses by the plugin's language code, pl or de ignoring case; a null language or any other
     * code gives English.
     */
    private String local(String en, String pl, String de) {
        String code = this.plugin.getLanguage() == null ? "" : this.plugin.getLanguage().getCode();
        return "pl".equalsIgnoreCase(code) ? pl : "de".equalsIgnoreCase(code) ? de : en;
    }
}
