// Stand-in for the Bukkit API type org.bukkit.scheduler.BukkitScheduler: only the members opvp calls.
package org.bukkit.scheduler;

public interface BukkitScheduler {
}
