// Stand-in for the Bukkit API type org.bukkit.configuration.file.YamlConfiguration: only the members opvp calls.
package org.bukkit.configuration.file;

public class YamlConfiguration extends FileConfiguration {
}
