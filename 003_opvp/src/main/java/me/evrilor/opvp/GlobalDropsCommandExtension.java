/*
 * Wraps the pvpdrops command so that it reaches the previous executor and completer only while
 * GlobalPvpDrops.isEnabled says so. Otherwise execution sends GlobalPvpDrops.disabledMessage and
 * completion returns an empty list.
 */
package me.evrilor.opvp;

import java.util.Collections;
import java.util.List;

import me.evrilor.opvp.rewards.OpvpMessages;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;

public final class GlobalDropsCommandExtension implements CommandExecutor, TabCompleter {
    public final OpvpPlugin plugin;
    public final CommandExecutor delegate;
    public final TabCompleter completer;
    public GlobalDropsCommandExtension(OpvpPlugin plugin, CommandExecutor delegate, TabCompleter completer) {
        this.plugin = plugin;
        this.delegate = delegate;
        this.completer = completer;
    }
    @Override public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!GlobalPvpDrops.isEnabled(plugin)) {
            OpvpMessages.send(sender, GlobalPvpDrops.disabledMessage(plugin));
            // Returning true here suppresses Bukkit's usage text after the disabled notice.
            return true;
        }
        // With no previous executor this returns false, which makes Bukkit show the command's
        // usage text.
        return delegate != null && delegate.onCommand(sender, command, label, args);
    }
    @Override public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (!GlobalPvpDrops.isEnabled(plugin)) return Collections.emptyList();
        // Both a missing completer and a null result from it become an empty list.
        List<String> values = completer == null ? null : completer.onTabComplete(sender, command, alias, args);
        return values == null ? Collections.<String>emptyList() : values;
    }
}
