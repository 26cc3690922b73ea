/*
 * Installs the plugin's extra features once per plugin instance. It fills in config defaults,
 * builds a ClanTagManager, and replaces the executor and tab completer of pvpclan, pvpdrops, rival
 * and opvpadmin with wrappers that hold the previous handlers. It gives clanchat its own handler
 * and registers the clan chat listener. The resulting State is stored per plugin, so reload and
 * shutdown act on the tag manager only after install has run. Shutdown removes the entry, so a
 * later install would build and wrap everything again.
 */
package me.evrilor.opvp;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import org.bukkit.command.CommandExecutor;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;

public final class FeatureBootstrap {
    /**
     * Weak keys mean this table does not keep an unloaded plugin instance reachable. All access
     * also goes through synchronized methods.
     */
    private static final Map<OpvpPlugin, State> STATES = Collections.synchronizedMap(new WeakHashMap<OpvpPlugin, State>());

    private FeatureBootstrap() {
    }

    private static final class State {
        final ClanTagManager tags;

        State(ClanTagManager tags) {
            this.tags = tags;
        }
    }

    public static synchronized void install(OpvpPlugin plugin) {
        // A repeated install returns here, which keeps the wrappers from being wrapped a second
        // time.
        if (STATES.containsKey(plugin)) {
            return;
        }
        FeatureConfig.ensure(plugin);
        ClanTagManager tags = new ClanTagManager(plugin, plugin.getClanManager());

        // getCommand yields null for a command the plugin does not declare, and that command is
        // then skipped.
        PluginCommand pvpclan = plugin.getCommand("pvpclan");
        if (pvpclan != null) {
            CommandExecutor old = pvpclan.getExecutor();
            // Uses the explicitly set tab completer if there is one, else the old executor when it
            // also implements TabCompleter, else null. The wrapper then suggests nothing.
            TabCompleter oldTab = pvpclan.getTabCompleter() != null ? pvpclan.getTabCompleter() : (old instanceof TabCompleter ? (TabCompleter) old : null);
            ClanCommandWrapper wrapper = new ClanCommandWrapper(plugin, plugin.getClanManager(), old, oldTab, tags);
            pvpclan.setExecutor(wrapper);
            pvpclan.setTabCompleter(wrapper);
        }

        PluginCommand pvpdrops = plugin.getCommand("pvpdrops");
        if (pvpdrops != null) {
            CommandExecutor old = pvpdrops.getExecutor();
            TabCompleter oldTab = pvpdrops.getTabCompleter() != null ? pvpdrops.getTabCompleter() : (old instanceof TabCompleter ? (TabCompleter) old : null);
            GlobalDropsCommandWrapper wrapper = new GlobalDropsCommandWrapper(plugin, old, oldTab);
            pvpdrops.setExecutor(wrapper);
            pvpdrops.setTabCompleter(wrapper);
        }

        PluginCommand rival = plugin.getCommand("rival");
        if (rival != null) {
            CommandExecutor old = rival.getExecutor();
            TabCompleter oldTab = rival.getTabCompleter() != null ? rival.getTabCompleter() : (old instanceof TabCompleter ? (TabCompleter) old : null);
            GlobalRivalCommandWrapper wrapper = new GlobalRivalCommandWrapper(plugin, old, oldTab);
            rival.setExecutor(wrapper);
            rival.setTabCompleter(wrapper);
        }

        PluginCommand admin = plugin.getCommand("opvpadmin");
        if (admin != null) {
            CommandExecutor old = admin.getExecutor();
            TabCompleter oldTab = admin.getTabCompleter() != null ? admin.getTabCompleter() : (old instanceof TabCompleter ? (TabCompleter) old : null);
            AdminReloadAwareWrapper wrapper = new AdminReloadAwareWrapper(plugin, old, oldTab);
            admin.setExecutor(wrapper);
            admin.setTabCompleter(wrapper);
        }

        PluginCommand clanChatCommand = plugin.getCommand("clanchat");
        if (clanChatCommand != null) {
            // Unlike the other commands, clanchat does not keep its previous executor; the new
            // handler replaces it outright.
            ClanChatCommand chatCommand = new ClanChatCommand(plugin, plugin.getClanManager());
            clanChatCommand.setExecutor(chatCommand);
            clanChatCommand.setTabCompleter(chatCommand);
        }

        plugin.getServer().getPluginManager().registerEvents(new ClanChatListener(plugin, plugin.getClanManager(), tags), plugin);
        // State is recorded only after every registration above has finished.
        STATES.put(plugin, new State(tags));
    }

    public static synchronized void reload(OpvpPlugin plugin) {
        // Runs even before install, so reload alone still restores missing config keys.
        FeatureConfig.ensure(plugin);
        State state = STATES.get(plugin);
        if (state != null) {
            state.tags.load();
        }
    }

    public static synchronized void shutdown(OpvpPlugin plugin) {
        // Removing first means a later reload finds no state and skips the tag reload.
        State state = STATES.remove(plugin);
        if (state != null) {
            state.tags.save();
        }
    }
}
