// Stand-in for the Bukkit API type org.bukkit.OfflinePlayer: only the members opvp calls.
package org.bukkit;

public interface OfflinePlayer {
}
