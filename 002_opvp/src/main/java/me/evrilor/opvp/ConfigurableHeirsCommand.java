/*
 * Wraps HeirsCommand so the heirs command and its tab completion run only while
 * HeirsFeature.enabled reports the feature on for the given HeirManager. Otherwise the command
 * replies with a disabled notice and completion offers nothing.
 */
package me.evrilor.opvp;

import java.util.Collections;
import java.util.List;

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

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // The notice language is picked by HeirsFeature.polish; returning true marks the command
        // as handled, so Bukkit shows no usage text.
        if (!HeirsFeature.enabled(manager)) {
            sender.sendMessage(HeirsFeature.polish(manager)
                    ? "§c[SERVER]: 🛡 System spadkobierców jest wyłączony w konfiguracji."
                    : "§c[SERVER]: 🛡 The heirs system is disabled in the configuration.");
            return true;
        }
        return delegate.onCommand(sender, command, label, args);
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        if (!HeirsFeature.enabled(manager)) return Collections.emptyList();
        List<String> results = delegate.onTabComplete(sender, command, label, args);
        // A null from the delegate becomes an empty list, so callers always get a list.
        return results == null ? Collections.emptyList() : results;
    }
}
