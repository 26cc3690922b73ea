// Stand-in for the Bukkit API type org.bukkit.plugin.Plugin: only the members opvp calls.
package org.bukkit.plugin;

public interface Plugin {
}
