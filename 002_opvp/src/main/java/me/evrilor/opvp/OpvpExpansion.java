/*
 * Attaches kill streaks, bounties and respawn protection to a running plugin and keeps one State
 * per plugin in a weak, synchronized map. install adds config defaults, builds the managers,
 * registers listeners, and wraps or replaces the pvpstats, rival and bounty commands. forceSave,
 * reloadData and shutdown later find the managers through that map. The lifecycle methods are
 * static synchronized so they never overlap, and install wraps whatever executors pvpstats and
 * rival already have.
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
     * Weak keys let a discarded plugin instance be collected together with its managers.
     */
    public static final Map<OpvpPlugin, State> STATES = Collections.synchronizedMap(new WeakHashMap<OpvpPlugin, State>());

    /**
     * Holds only the two managers that the lifecycle methods save, reload and shut down.
     */
    private static final class State {
        final KillStreakManager streaks;
        final BountyManager bounties;

        State(KillStreakManager streaks, BountyManager bounties) {
            this.streaks = streaks;
            this.bounties = bounties;
        }
    }

    public static synchronized void install(OpvpPlugin plugin) {
        // A second call for the same plugin does nothing, which avoids registering listeners twice
        // and wrapping commands twice.
        if (STATES.containsKey(plugin)) {
            return;
        }
        ensureConfig(plugin);

        KillStreakManager streaks = new KillStreakManager(plugin);
        BountyManager bounties = new BountyManager(plugin);

        PluginManager pm = plugin.getServer().getPluginManager();
        pm.registerEvents(streaks, plugin);
        pm.registerEvents(new RespawnProtectionListener(plugin), plugin);
        pm.registerEvents(bounties, plugin);

        PluginCommand pvpStats = plugin.getCommand("pvpstats");
        if (pvpStats != null) {
            CommandExecutor previousExecutor = pvpStats.getExecutor();
            // Uses the explicit completer if there is one, otherwise the executor when it
            // implements TabCompleter, otherwise null.
            TabCompleter previousCompleter = pvpStats.getTabCompleter() != null
                    ? pvpStats.getTabCompleter() : previousExecutor instanceof TabCompleter ? (TabCompleter) previousExecutor : null;
            // previousExecutor here is the pvpstats router that OpvpPlugin set just before calling
            // install.
            PvpStatsKillStreakWrapper wrapper = new PvpStatsKillStreakWrapper(plugin, previousExecutor, previousCompleter, streaks);
            pvpStats.setExecutor(wrapper);
            pvpStats.setTabCompleter(wrapper);
        }

        PluginCommand rival = plugin.getCommand("rival");
        if (rival != null) {
            CommandExecutor previousExecutor = rival.getExecutor();
            TabCompleter previousCompleter = rival.getTabCompleter() != null
                    ? rival.getTabCompleter() : previousExecutor instanceof TabCompleter ? (TabCompleter) previousExecutor : null;
            RivalKillStreakWrapper wrapper = new RivalKillStreakWrapper(plugin, previousExecutor, previousCompleter);
            rival.setExecutor(wrapper);
            rival.setTabCompleter(wrapper);
        }

        PluginCommand bountyCommand = plugin.getCommand("bounty");
        if (bountyCommand != null) {
            // The bounty command is replaced outright, and no earlier executor is kept.
            bountyCommand.setExecutor(bounties);
            bountyCommand.setTabCompleter(bounties);
        }

        STATES.put(plugin, new State(streaks, bounties));
    }

    /**
     * Only restores missing default keys after a config reload; reloadData rereads stored data.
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
        if (state != null) { state.streaks.reloadFromDisk(); state.bounties.reloadFromDisk(); }
    }

    public static synchronized void shutdown(OpvpPlugin plugin) {
        // Removing the state first makes repeat calls no-ops.
        State state = STATES.remove(plugin);
        if (state != null) {
            state.bounties.shutdown();
            state.streaks.shutdown();
        }
    }

    /**
     * Writes only keys that are absent and leaves existing values alone, saving the file once if
     * anything was added. For example, if only commands.MaxRivalsPerPlayer is missing, it is set
     * to 5 and saved once.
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
        if (changed) {
            plugin.saveConfig();
        }
    }
}
