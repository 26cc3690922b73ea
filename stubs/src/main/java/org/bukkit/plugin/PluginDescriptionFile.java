// Stand-in for the Bukkit API type org.bukkit.plugin.PluginDescriptionFile: only the members opvp calls.
package org.bukkit.plugin;

public class PluginDescriptionFile {
}
