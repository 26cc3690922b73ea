// Stand-in for the Bukkit API type org.bukkit.configuration.ConfigurationSection: only the members opvp calls.
package org.bukkit.configuration;

public interface ConfigurationSection {
}
