/*
 * Runs on the server scheduler every 100 ticks and saves player data and clan data, each only when
 * its manager's consumeDirty reports pending changes. shutdown cancels the timer and then runs the
 * check once more, so changes made since the last tick are written.
 */
package me.evrilor.opvp.features;

import me.evrilor.opvp.ClanManager;
import me.evrilor.opvp.OpvpPlugin;
import me.evrilor.opvp.PlayerDataManager;

import org.bukkit.scheduler.BukkitTask;

public final class PerformanceFeature implements Runnable {
    private final OpvpPlugin plugin;
    private BukkitTask task;

    private PerformanceFeature(OpvpPlugin plugin) {
        this.plugin = plugin;
    }

    public static PerformanceFeature install(OpvpPlugin plugin) {
        PerformanceFeature feature = new PerformanceFeature(plugin);
        // 100 ticks is five seconds at the usual 20 ticks per second, and the first run waits the
        // same delay.
        feature.task = plugin.getServer().getScheduler().runTaskTimer(plugin, feature, 100L, 100L);
        return feature;
    }

    @Override
    public void run() {
        PlayerDataManager dataManager = plugin.getDataManager();
        // The null check lets a run happen before a manager exists without failing.
        if (dataManager != null && dataManager.consumeDirty()) {
            dataManager.save();
        }

        ClanManager clanManager = plugin.getClanManager();
        if (clanManager != null && clanManager.consumeDirty()) {
            clanManager.save();
        }
    }

    public void shutdown() {
        if (task != null) {
            task.cancel();
            task = null;
        }
        // Flush any pending changes one last time
        run();
    }
}
