/*
 * Adds kill streaks, bounties and respawn protection to an OpvpPlugin once per plugin instance and
 * keeps the created managers so that later calls can save, reload and shut them down. install
 * registers three listeners, wraps the existing pvpstats and rival executors in extension objects
 * that receive the previous executor and tab completer, and hands the bounty command to the bounty
 * manager. forceSave, reloadData and shutdown act only on a plugin that install has recorded and
 * do nothing otherwise; shutdown also forgets the plugin, so a later install runs again.
 */
package me.evrilor.opvp;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import org.bukkit.command.CommandExecutor;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.plugin.PluginManager;

public final class OpvpExpansion {

    /**
     * Weak keys let a discarded plugin instance drop out of the map; the synchronized wrapper and
     * the synchronized static methods serialize installs and lifecycle calls.
     */
    private static final Map<OpvpPlugin, State> STATES =
            Collections.synchronizedMap(new WeakHashMap<OpvpPlugin, State>());

    private OpvpExpansion() {
    }

    public static synchronized void install(OpvpPlugin plugin) {
        // A second install for the same plugin is ignored, so listeners are not registered twice
        // and commands are not wrapped twice.
        if (STATES.containsKey(plugin)) return;
        ensureConfig(plugin);

        KillStreakManager streaks = new KillStreakManager(plugin);
        BountyManager bounties = new BountyManager(plugin);
        PluginManager pluginManager = plugin.getServer().getPluginManager();

        pluginManager.registerEvents(streaks, plugin);
        pluginManager.registerEvents(new RespawnProtectionListener(plugin), plugin);
        pluginManager.registerEvents(bounties, plugin);

        PluginCommand statsCommand = plugin.getCommand("pvpstats");
        if (statsCommand != null) {
            CommandExecutor delegate = statsCommand.getExecutor();
            // The wrapper keeps the command's own tab completer if one is set, otherwise the old
            // executor when it also completes tabs, and null when neither applies.
            TabCompleter completer = statsCommand.getTabCompleter() != null
                    ? statsCommand.getTabCompleter()
                    : delegate instanceof TabCompleter ? (TabCompleter) delegate : null;
            KillStreakStatsExtension extension =
                    new KillStreakStatsExtension(plugin, delegate, completer, streaks);
            // Both the executor and the completer are replaced with the extension, so the old pair
            // is reached only through it.
            statsCommand.setExecutor(extension);
            statsCommand.setTabCompleter(extension);
        }

        PluginCommand rivalCommand = plugin.getCommand("rival");
        if (rivalCommand != null) {
            CommandExecutor delegate = rivalCommand.getExecutor();
            TabCompleter completer = rivalCommand.getTabCompleter() != null
                    ? rivalCommand.getTabCompleter()
                    : delegate instanceof TabCompleter ? (TabCompleter) delegate : null;
            RivalKillStreakExtension extension =
                    new RivalKillStreakExtension(plugin, delegate, completer);
            rivalCommand.setExecutor(extension);
            rivalCommand.setTabCompleter(extension);
        }

        PluginCommand bountyCommand = plugin.getCommand("bounty");
        if (bountyCommand != null) {
            bountyCommand.setExecutor(bounties);
            bountyCommand.setTabCompleter(bounties);
        }

        // The state is recorded only after all of the registration steps above.
        STATES.put(plugin, new State(streaks, bounties));
    }

    public static synchronized void reload(OpvpPlugin plugin) {
        // Only config defaults are refreshed here; stored streak and bounty data are reloaded by
        // reloadData.
        ensureConfig(plugin);
    }

    public static synchronized void forceSave(OpvpPlugin plugin) {
        State state = STATES.get(plugin);
        if (state == null) return;
        state.streaks.saveNow();
        state.bounties.saveNow();
    }

    public static synchronized void reloadData(OpvpPlugin plugin) {
        State state = STATES.get(plugin);
        if (state == null) return;
        state.streaks.reloadFromDisk();
        state.bounties.reloadFromDisk();
    }

    public static synchronized void shutdown(OpvpPlugin plugin) {
        State state = STATES.remove(plugin);
        if (state == null) return;
        state.bounties.shutdown();
        state.streaks.shutdown();
    }

    /**
     * Writes a default only for each key that is absent, leaving existing values alone, and saves
     * the config file only when at least one key was added.
     */
    private static void ensureConfig(OpvpPlugin plugin) {
        boolean changed = false;
        if (!plugin.getConfig().contains("RespawnProtectionSeconds")) {
            plugin.getConfig().set("RespawnProtectionSeconds", 15);
            changed = true;
        }
        if (!plugin.getConfig().contains("commands.EnableBounties")) {
            plugin.getConfig().set("commands.EnableBounties", true);
            changed = true;
        }
        if (!plugin.getConfig().contains("commands.MaxBountiesSetPerPlayer")) {
            plugin.getConfig().set("commands.MaxBountiesSetPerPlayer", 3);
            changed = true;
        }
        if (!plugin.getConfig().contains("commands.MaxBountiesOnPlayer")) {
            plugin.getConfig().set("commands.MaxBountiesOnPlayer", 3);
            changed = true;
        }
        if (!plugin.getConfig().contains("commands.MaxRivalsPerPlayer")) {
            plugin.getConfig().set("commands.MaxRivalsPerPlayer", 5);
            changed = true;
        }
        if (changed) plugin.saveConfig();
    }

    private static final class State {
        final KillStreakManager streaks;
        final BountyManager bounties;

        State(KillStreakManager streaks, BountyManager bounties) {
            this.streaks = streaks;
            this.bounties = bounties;
        }
    }
}
