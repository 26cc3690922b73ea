// Stand-in for the Bukkit API type org.bukkit.Server: only the members opvp calls.
package org.bukkit;

public interface Server {
}
