// Stand-in server (not an API type): the scheduler; sync tasks run on the main thread at their tick,
// async tasks on a thread pool.
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

public final class StandInScheduler implements BukkitScheduler {
    private final StandInServer server;
    private final List<Task> tasks = new ArrayList<>();
    private final ExecutorService async = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "Stand-in async task");
        t.setDaemon(true);
        return t;
    });
    private int nextId = 1;
    private long currentTick;

    StandInScheduler(StandInServer server) { this.server = server; }

    @Override public BukkitTask runTask(Plugin plugin, Runnable task) { return add(plugin, task, 0, -1, true); }
    @Override public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) { return add(plugin, task, delay, -1, true); }
    /**
     * A period below 1 becomes 1, so a negative period repeats every tick, while Bukkit's
     * scheduler runs a task with a negative period only once.
     */
    @Override public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) { return add(plugin, task, delay, Math.max(1, period), true); }
    @Override public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) { return add(plugin, task, 0, -1, false); }
    @Override public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) { return add(plugin, task, delay, Math.max(1, period), false); }

    synchronized void cancelTasks(Plugin plugin) { for (Task t : tasks) if (t.plugin == plugin) t.cancelled = true; }

    private synchronized Task add(Plugin plugin, Runnable runnable, long delay, long period, boolean sync) {
        // A null plugin gives IllegalStateException here, where Bukkit throws
        // IllegalArgumentException, and a disabled one gets IllegalStateException where Bukkit
        // throws IllegalPluginAccessException.
        if (plugin == null || !plugin.isEnabled()) throw new IllegalStateException("Plugin attempted to register task while disabled");
        Task task = new Task(nextId++, plugin, runnable, sync, period);
        task.nextRun = currentTick + Math.max(1, delay);
        tasks.add(task);
        return task;
    }

    /** One tick, on the main thread: runs the sync tasks that are due and hands the due async ones to the pool. */
    void tick() {
        List<Task> due = new ArrayList<>();
        synchronized (this) {
            currentTick++;
            tasks.removeIf(t -> t.cancelled);
            for (Task t : tasks) if (t.nextRun <= currentTick) due.add(t);
            for (Task t : due) {
                if (t.period > 0) t.nextRun = currentTick + t.period;
                else tasks.remove(t);
            }
        }
        for (Task t : due) {
            if (t.cancelled) continue;
            if (t.sync) t.runLogged();
            else async.execute(t::runLogged);
        }
    }

    void shutdown() {
        synchronized (this) {
            for (Task t : tasks) t.cancelled = true;
            tasks.clear();
        }
        async.shutdown();
        try {
            async.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private final class Task implements BukkitTask {
        final int id;
        final Plugin plugin;
        final Runnable runnable;
        final boolean sync;
        final long period;
        long nextRun;
        volatile boolean cancelled;

        Task(int id, Plugin plugin, Runnable runnable, boolean sync, long period) {
            this.id = id;
            this.plugin = plugin;
            this.runnable = runnable;
            this.sync = sync;
            this.period = period;
        }

        void runLogged() {
            try {
                runnable.run();
            } catch (Throwable t) {
                server.log("WARNING", "Task #" + id + " for " + plugin.getDescription().getFullName() + " generated an exception", t);
            }
        }

        @Override public void cancel() { cancelled = true; }
    }
}
