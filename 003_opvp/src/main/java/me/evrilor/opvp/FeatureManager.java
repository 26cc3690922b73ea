/*
 * Installs, once per plugin instance, extensions over the plugin's existing commands and keeps a
 * ClanTagManager for later reload and shutdown. install wraps pvpclan, pvpdrops, rival and opvp by
 * passing each current executor and completer to an extension that then becomes both. clanchat is
 * replaced outright, and a ClanChatListener is registered. reload reloads tags only for an
 * installed plugin, and shutdown removes the entry and saves tags, so calls are expected in the
 * order install, any reloads, then shutdown.
 */
package me.evrilor.opvp;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import org.bukkit.command.CommandExecutor;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;

public final class FeatureManager {
    /**
     * Weak keys let a discarded plugin instance drop out of the map even without shutdown, and the
     * synchronized wrapper covers access from outside the synchronized methods.
     */
    public static final Map<OpvpPlugin, State> STATES = Collections.synchronizedMap(new WeakHashMap<OpvpPlugin, State>());
    private static final class State {
        final ClanTagManager tags;
        State(ClanTagManager tags) { this.tags = tags; }
    }
    public static synchronized void install(OpvpPlugin plugin) {
        // This guard makes a second install a no-op; without it, each command would be wrapped
        // again, nesting one extension inside another.
        if (STATES.containsKey(plugin)) return;
        FeatureConfig.ensure(plugin);
        ClanTagManager tags = new ClanTagManager(plugin, plugin.getClanManager());

        // Wrap the existing executors so the extensions can intercept before delegating
        PluginCommand pvpclan = plugin.getCommand("pvpclan");
        if (pvpclan != null) {
            CommandExecutor previous = pvpclan.getExecutor();
            // The completer is the command's own tab completer if set, otherwise the old executor
            // when it also implements TabCompleter, otherwise null.
            TabCompleter completer = pvpclan.getTabCompleter() != null ? pvpclan.getTabCompleter() : previous instanceof TabCompleter ? (TabCompleter) previous : null;
            ClanCommandExtension extension = new ClanCommandExtension(plugin, plugin.getClanManager(), previous, completer, tags);
            pvpclan.setExecutor(extension);
            pvpclan.setTabCompleter(extension);
        }

        PluginCommand globalDrops = plugin.getCommand("pvpdrops");
        if (globalDrops != null) {
            CommandExecutor previous = globalDrops.getExecutor();
            TabCompleter completer = globalDrops.getTabCompleter() != null ? globalDrops.getTabCompleter() : previous instanceof TabCompleter ? (TabCompleter) previous : null;
            GlobalDropsCommandExtension extension = new GlobalDropsCommandExtension(plugin, previous, completer);
            globalDrops.setExecutor(extension);
            globalDrops.setTabCompleter(extension);
        }

        PluginCommand rival = plugin.getCommand("rival");
        if (rival != null) {
            CommandExecutor previous = rival.getExecutor();
            TabCompleter completer = rival.getTabCompleter() != null ? rival.getTabCompleter() : previous instanceof TabCompleter ? (TabCompleter) previous : null;
            GlobalRivalCommandExtension extension = new GlobalRivalCommandExtension(plugin, previous, completer);
            rival.setExecutor(extension);
            rival.setTabCompleter(extension);
        }

        PluginCommand admin = plugin.getCommand("opvp");
        if (admin != null) {
            CommandExecutor previous = admin.getExecutor();
            TabCompleter completer = admin.getTabCompleter() != null ? admin.getTabCompleter() : previous instanceof TabCompleter ? (TabCompleter) previous : null;
            AdminCommandExtension extension = new AdminCommandExtension(plugin, previous, completer);
            admin.setExecutor(extension);
            admin.setTabCompleter(extension);
        }

        PluginCommand clanchat = plugin.getCommand("clanchat");
        if (clanchat != null) {
            // clanchat gets a fresh executor instead of a wrapper, so any executor it had before
            // is discarded.
            ClanChatCommand command = new ClanChatCommand(plugin, plugin.getClanManager());
            clanchat.setExecutor(command);
            clanchat.setTabCompleter(command);
        }
        plugin.getServer().getPluginManager().registerEvents(new ClanChatListener(plugin, plugin.getClanManager(), tags), plugin);
        // The state is recorded last, so only a run that reached the end counts as installed for
        // the guard, reload and shutdown.
        STATES.put(plugin, new State(tags));
    }
    public static synchronized void reload(OpvpPlugin plugin) { FeatureConfig.ensure(plugin); State state = STATES.get(plugin); if (state != null) state.tags.load(); }
    public static synchronized void shutdown(OpvpPlugin plugin) { State state = STATES.remove(plugin); if (state != null) state.tags.save(); }
}
