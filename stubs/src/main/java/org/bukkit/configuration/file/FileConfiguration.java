// Stand-in for the Bukkit API type org.bukkit.configuration.file.FileConfiguration: only the members opvp calls.
package org.bukkit.configuration.file;

public abstract class FileConfiguration implements org.bukkit.configuration.ConfigurationSection {
}
