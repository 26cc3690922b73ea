/*
 * Wraps the admin command. A lone "info" argument shows the update-checker page directly, and
 * every other call goes to the wrapped executor. After that executor runs for "reload" or "backup
 * load", feature settings and the optional modern config are also reloaded, so those subcommands
 * refresh state the delegate does not own. Tab completion copies the delegate's suggestions and
 * adds "info" when it matches the typed prefix.
 */
package me.evrilor.opvp;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;

/**
 * Adds the info page to the admin command and delegates everything else to the original OPVP admin command.
 */
public final class AdminCommandExtension implements CommandExecutor, TabCompleter {
    private final OpvpPlugin plugin;
    private final CommandExecutor delegate;
    private final TabCompleter completer;

    public AdminCommandExtension(OpvpPlugin plugin, CommandExecutor delegate, TabCompleter completer) {
        this.plugin = plugin;
        this.delegate = delegate;
        this.completer = completer;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length == 1 && "info".equalsIgnoreCase(args[0])) {
            UpdateChecker.show(plugin, sender);
            return true;
        }
        // The delegate runs first so the feature reload below sees whatever it has just reloaded
        // or restored. Its result is returned even when it is false, and the extra reload still
        // runs in that case.
        boolean handled = delegate != null && delegate.onCommand(sender, command, label, args);
        if ((args.length == 1 && "reload".equalsIgnoreCase(args[0]))
                || (args.length >= 2 && "backup".equalsIgnoreCase(args[0]) && "load".equalsIgnoreCase(args[1]))) {
            FeatureManager.reload(plugin);
            reloadModern();
        }
        return handled;
    }

    /**
     * Looks the class up by name through the plugin's class loader without initialising it, so the
     * command still works when that class is absent. Any failure, including a missing class or
     * method, is swallowed.
     */
    private void reloadModern() {
        try {
            Class.forName("me.evrilor.opvp.features.ModernAdditionalConfig", false, plugin.getClass().getClassLoader())
                    .getMethod("reload", OpvpPlugin.class)
                    .invoke(null, plugin);
        } catch (Throwable ignored) {
            // ModernAdditionalConfig is optional; failures to reload it are ignored.
        }
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        // The suggestions are copied into a new list so one can be appended even if the delegate's
        // list is unmodifiable. A null from the delegate becomes an empty list.
        List<String> suggestions = completer != null ? completer.onTabComplete(sender, command, label, args) : null;
        List<String> result = suggestions == null ? new ArrayList<String>() : new ArrayList<String>(suggestions);
        // Example: args ["in"] gives "info".startsWith("in") true, so "info" is appended unless
        // the delegate already offered it. An empty first argument matches as well.
        if (args.length == 1 && "info".startsWith(args[0].toLowerCase(Locale.ROOT)) && !result.contains("info")) {
            result.add("info");
        }
        return result;
    }
}
