package me.evrilor.opvp;

import java.util.Collections;
import java.util.List;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;

/** Thin wrapper around an existing admin command executor. After every
 *  {@code reload} or {@code backup load} subcommand it re-runs the feature
 *  bootstrap so listeners and services pick up the fresh config. */
public final class AdminReloadAwareWrapper implements CommandExecutor, TabCompleter {
    public final OpvpPlugin plugin;
    public final CommandExecutor delegate;
    public final TabCompleter completer;

    public AdminReloadAwareWrapper(OpvpPlugin plugin, CommandExecutor delegate, TabCompleter completer) {
        this.plugin = plugin;
        this.delegate = delegate;
        this.completer = completer;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        boolean result = delegate != null && delegate.onCommand(sender, command, label, args);
        if ((args.length == 1 && "reload".equalsIgnoreCase(args[0])) || (args.length >= 2 && "backup".equalsIgnoreCase(args[0]) && "load".equalsIgnoreCase(args[1]))) {
            FeatureBootstrap.reload(plugin);
        }
        return result;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        List<String> list = completer == null ? null : completer.onTabComplete(sender, command, label, args);
        return list == null ? Collections.emptyList() : list;
    }
}
