// Stand-in for the Bukkit API type org.bukkit.plugin.PluginManager: only the members opvp calls.
package org.bukkit.plugin;

public interface PluginManager {
}
