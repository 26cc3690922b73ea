/*
 * Gates the pvpdrops command behind the global drops switch. When drops are off, it answers with
 * the disabled message and offers no tab suggestions. Otherwise it hands the call to the executor
 * and completer that were in place before wrapping.
 */
package me.evrilor.opvp;

import java.util.Collections;
import java.util.List;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;

public final class GlobalDropsCommandWrapper implements CommandExecutor, TabCompleter {
    private final OpvpPlugin plugin;
    private final CommandExecutor delegate;
    private final TabCompleter completer;

    public GlobalDropsCommandWrapper(OpvpPlugin plugin, CommandExecutor delegate, TabCompleter completer) {
        this.plugin = plugin;
        this.delegate = delegate;
        this.completer = completer;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!GlobalPvpDrops.isEnabled(plugin)) {
            sender.sendMessage(GlobalPvpDrops.disabledMessage(plugin));
            // Returning true tells Bukkit the command was handled, so no usage text is shown.
            return true;
        }
        // With no previous executor the result is false, which Bukkit treats as a failed command.
        return delegate != null && delegate.onCommand(sender, command, label, args);
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        if (!GlobalPvpDrops.isEnabled(plugin)) return Collections.emptyList();
        List<String> suggestions = completer == null ? null : completer.onTabComplete(sender, command, label, args);
        // A null from the old completer becomes an empty list.
        return suggestions == null ? Collections.emptyList() : suggestions;
    }
}
