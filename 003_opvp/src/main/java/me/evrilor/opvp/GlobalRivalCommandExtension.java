/*
 * Wraps another command executor and tab completer and screens each call before passing it on. The
 * rivals feature switch is checked first. Then, while global PvP drops are off, any "rules <x>
 * forcepvpdrops" call is refused with the drops notice, and that option is removed from the
 * completer's suggestions.
 */
package me.evrilor.opvp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import me.evrilor.opvp.rewards.OpvpMessages;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;

public final class GlobalRivalCommandExtension implements CommandExecutor, TabCompleter
{
    public final OpvpPlugin plugin;
    public final CommandExecutor delegate;
    public final TabCompleter completer;

    public GlobalRivalCommandExtension(OpvpPlugin plugin, CommandExecutor delegate, TabCompleter completer)
    {
        this.plugin = plugin;
        this.delegate = delegate;
        this.completer = completer;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args)
    {
        if (!FeatureSwitches.rivalsEnabled())
        {
            FeatureSwitches.sendRivalsDisabled(sender);
            return true;
        }
        // The length check comes before indexing, so shorter argument arrays never reach args[2];
        // the middle argument may be anything.
        if (!GlobalPvpDrops.isEnabled(plugin) && args.length >= 3
                && eq(args[0], "rules") && eq(args[2], "forcepvpdrops"))
        {
            OpvpMessages.send(sender, GlobalPvpDrops.disabledMessage(plugin));
            return true;
        }

        // A null delegate returns false, which Bukkit treats as a usage failure.
        return delegate != null
                && delegate.onCommand(sender, command, label, args);
    }

    @Override
    public List<String> onTabComplete(CommandSender sender,
                                      Command command,
                                      String label,
                                      String[] args)
    {
        if (!FeatureSwitches.rivalsEnabled())
            return Collections.emptyList();

        List<String> suggestions =
                completer == null ? null : completer.onTabComplete(sender, command, label, args);

        if (suggestions == null)
            return Collections.emptyList();

        // Copying the list means the removal never changes, or fails on, the completer's own list,
        // which may be unmodifiable.
        List<String> adjusted = new ArrayList<>(suggestions);
        if (!GlobalPvpDrops.isEnabled(plugin))
            adjusted.removeIf(option -> eq(option, "forcepvpdrops"));

        return adjusted;
    }

    public static boolean eq(String value, String expected)
    {
        // Calling on expected means a null value never throws and just compares as unequal.
        return expected.equalsIgnoreCase(value);
    }
}
