/*
 * Registers the kill-streak, respawn-protection and bounty listeners and wraps the /pvpstats,
 * /rival and /bounty commands, keeping one State per plugin instance in a synchronized weak map.
 * install must run first; forceSave, reloadData and shutdown look the State up and do nothing when
 * none exists. shutdown removes the entry, so a later install builds fresh managers. ensureConfig
 * runs on both install and reload and writes default settings only for keys that are missing.
 */
package me.evrilor.opvp;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import org.bukkit.command.CommandExecutor;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.plugin.PluginManager;

/**
 * Wires the kill streak, respawn protection and bounty systems into the plugin.
 * {@link #install(OpvpPlugin)} registers listeners and wraps commands once per plugin instance.
 */
public final class OpvpExpansion {

    /**
     * Holds the two managers that later save, reload and shutdown calls need. The respawn listener
     * is not stored because nothing calls it after registration.
     */
    private static final class State {
        final KillStreakManager streaks;
        final BountyManager bounties;

        State(KillStreakManager streaks, BountyManager bounties) {
            this.streaks = streaks;
            this.bounties = bounties;
        }
    }

    /**
     * Weak keys let a discarded plugin instance drop out of the map. The synchronized wrapper
     * guards single map calls, and the synchronized static methods also make check-then-put
     * sequences atomic.
     */
    public static final Map<OpvpPlugin, State> STATES = Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * Returns at once if this plugin already has a State, so a repeated call registers no
     * duplicate listeners and wraps no command twice.
     */
    public static synchronized void install(OpvpPlugin plugin) {
        if (STATES.containsKey(plugin)) {
            return;
        }

        // Fills in missing settings before the managers are constructed.
        ensureConfig(plugin);

        KillStreakManager streaks = new KillStreakManager(plugin);
        BountyManager bounties = new BountyManager(plugin);

        PluginManager pm = plugin.getServer().getPluginManager();
        pm.registerEvents(streaks, plugin);
        pm.registerEvents(new RespawnProtectionListener(plugin), plugin);
        pm.registerEvents(bounties, plugin);

        // Wrap /pvpstats with kill-streak stats, keeping the previous executor and completer.
        PluginCommand pvpStatsCmd = plugin.getCommand("pvpstats");
        if (pvpStatsCmd != null) {
            CommandExecutor previous = pvpStatsCmd.getExecutor();
            // Uses the command's explicit completer if it has one, else the old executor when it
            // also implements TabCompleter, else null. In OpvpPlugin the router is set as both
            // before this runs, so it becomes the previous executor and completer.
            TabCompleter previousCompleter = pvpStatsCmd.getTabCompleter() != null
                    ? pvpStatsCmd.getTabCompleter()
                    : (previous instanceof TabCompleter ? (TabCompleter) previous : null);
            // The extension receives the old executor and completer so it can hand them the calls
            // it does not handle itself.
            KillStreakStatsExtension ext = new KillStreakStatsExtension(plugin, previous, previousCompleter, streaks);
            pvpStatsCmd.setExecutor(ext);
            pvpStatsCmd.setTabCompleter(ext);
        }

        // Wrap /rival, keeping the previous executor and completer.
        PluginCommand rivalCmd = plugin.getCommand("rival");
        if (rivalCmd != null) {
            CommandExecutor previous = rivalCmd.getExecutor();
            TabCompleter previousCompleter = rivalCmd.getTabCompleter() != null
                    ? rivalCmd.getTabCompleter()
                    : (previous instanceof TabCompleter ? (TabCompleter) previous : null);
            RivalKillStreakExtension ext = new RivalKillStreakExtension(plugin, previous, previousCompleter);
            rivalCmd.setExecutor(ext);
            rivalCmd.setTabCompleter(ext);
        }

        // /bounty is not wrapped; the bounty manager replaces whatever executor and completer were
        // there.
        PluginCommand bountyCmd = plugin.getCommand("bounty");
        if (bountyCmd != null) {
            bountyCmd.setExecutor(bounties);
            bountyCmd.setTabCompleter(bounties);
        }

        // Stored last, so an exception earlier in setup leaves no State behind and forceSave or
        // reloadData stay no-ops.
        STATES.put(plugin, new State(streaks, bounties));
    }

    /**
     * Only re-applies config defaults. The managers and listeners are neither rebuilt nor
     * re-registered.
     */
    public static synchronized void reload(OpvpPlugin plugin) {
        ensureConfig(plugin);
    }

    public static synchronized void forceSave(OpvpPlugin plugin) {
        State state = STATES.get(plugin);
        if (state != null) {
            state.streaks.saveNow();
            state.bounties.saveNow();
        }
    }

    public static synchronized void reloadData(OpvpPlugin plugin) {
        State state = STATES.get(plugin);
        if (state != null) {
            state.streaks.reloadFromDisk();
            state.bounties.reloadFromDisk();
        }
    }

    /**
     * Removing the entry first means later forceSave and reloadData calls find nothing. Bounties
     * are shut down before streaks.
     */
    public static synchronized void shutdown(OpvpPlugin plugin) {
        State state = STATES.remove(plugin);
        if (state != null) {
            state.bounties.shutdown();
            state.streaks.shutdown();
        }
    }

    /**
     * Each key gets its default only when absent, so values the admin set are never overwritten.
     * For example, if only commands.MaxRivalsPerPlayer is missing, it becomes 5 and the file is
     * saved once.
     */
    public static void ensureConfig(OpvpPlugin plugin) {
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
        // Saves only when at least one key was added, so an unchanged config is not rewritten.
        if (changed) {
            plugin.saveConfig();
        }
    }
}
