// Stand-in for the Bukkit API type org.bukkit.scheduler.BukkitTask: only the members opvp calls.
package org.bukkit.scheduler;

public interface BukkitTask {
    void cancel();
}
