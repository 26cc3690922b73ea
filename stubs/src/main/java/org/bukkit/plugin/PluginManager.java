// Stand-in for the Bukkit API type org.bukkit.plugin.PluginManager: only the members opvp calls.
package org.bukkit.plugin;

import org.bukkit.event.Listener;

public interface PluginManager {
    void registerEvents(Listener listener, Plugin plugin);
    Plugin getPlugin(String name);
    Plugin[] getPlugins();
}
