/*
 * Gates the heirs command behind HeirsFeature.enabled: while it is disabled, commands get a notice
 * in Polish or English and tab completion gets nothing; while it is enabled, both go to a
 * HeirsCommand built over the same HeirManager.
 */
package me.evrilor.opvp;

import java.util.Collections;
import java.util.List;

import me.evrilor.opvp.rewards.OpvpMessages;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;

public final class ConfigurableHeirsCommand implements CommandExecutor, TabCompleter {
    public final HeirManager manager;
    public final HeirsCommand delegate;

    public ConfigurableHeirsCommand(HeirManager manager) {
        this.manager = manager;
        this.delegate = new HeirsCommand(manager);
    }

    @Override public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!HeirsFeature.enabled(manager)) {
            OpvpMessages.send(sender, HeirsFeature.polish(manager) ? "\u00a7c[SERVER]: System spadkobierc\u00F3w jest wy\u0142\u0105czony w konfiguracji." : "\u00a7c[SERVER]: The heirs system is disabled in the configuration.");
            // Returning true even when refusing keeps Bukkit from also printing the command's
            // usage text.
            return true;
        }
        return delegate.onCommand(sender, command, label, args);
    }

    @Override public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (!HeirsFeature.enabled(manager)) return Collections.<String>emptyList();
        List<String> values = delegate.onTabComplete(sender, command, alias, args);
        // A null from the delegate becomes an empty list, so callers never receive null from this
        // method.
        return values == null ? Collections.<String>emptyList() : values;
    }
}
