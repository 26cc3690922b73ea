// Stand-in for the Bukkit API type org.bukkit.event.Listener (marker interface).
package org.bukkit.event;

public interface Listener {
}
