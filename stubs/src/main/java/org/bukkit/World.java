// Stand-in for the Bukkit API type org.bukkit.World: only the members opvp calls.
package org.bukkit;

public interface World {
}
