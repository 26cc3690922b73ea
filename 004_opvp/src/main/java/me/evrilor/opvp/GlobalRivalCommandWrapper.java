/*
 * Gates the rival command. When rivals are switched off, every call gets the disabled message and
 * no suggestions. When only global drops are off, the "rules … forcepvpdrops" form is blocked with
 * the drops message and "forcepvpdrops" is removed from suggestions. Every other call goes to the
 * previous executor and completer.
 */
package me.evrilor.opvp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;

public final class GlobalRivalCommandWrapper implements CommandExecutor, TabCompleter {
    private final OpvpPlugin plugin;
    private final CommandExecutor delegate;
    private final TabCompleter completer;

    public GlobalRivalCommandWrapper(OpvpPlugin plugin, CommandExecutor delegate, TabCompleter completer) {
        this.plugin = plugin;
        this.delegate = delegate;
        this.completer = completer;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!FeatureSwitches.rivalsEnabled()) {
            FeatureSwitches.sendRivalsDisabled(sender);
            return true;
        }
        // Example: with drops off, ["rules","Bob","ForcePvPDrops"] is blocked. ["rules","Bob"] has
        // fewer than three arguments and is forwarded. With drops on, everything is forwarded.
        if (GlobalPvpDrops.isEnabled(plugin) || args.length < 3 || !eq(args[0], "rules") || !eq(args[2], "forcepvpdrops")) {
            return delegate != null && delegate.onCommand(sender, command, label, args);
        }
        sender.sendMessage(GlobalPvpDrops.disabledMessage(plugin));
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        if (!FeatureSwitches.rivalsEnabled()) return Collections.emptyList();
        List<String> suggestions = completer == null ? null : completer.onTabComplete(sender, command, label, args);
        if (suggestions == null) return Collections.emptyList();
        // Copied so that removeIf neither changes nor fails on the completer's own list.
        List<String> filtered = new ArrayList<>(suggestions);
        if (!GlobalPvpDrops.isEnabled(plugin)) filtered.removeIf(value -> eq(value, "forcepvpdrops"));
        return filtered;
    }

    private static boolean eq(String value, String wanted) {
        // Calling equalsIgnoreCase on the constant makes a null value simply compare unequal.
        return wanted.equalsIgnoreCase(value);
    }
}
