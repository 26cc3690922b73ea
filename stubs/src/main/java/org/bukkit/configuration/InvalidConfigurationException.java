// Stand-in for the Bukkit API type org.bukkit.configuration.InvalidConfigurationException: thrown for unreadable YAML.
package org.bukkit.configuration;

public class InvalidConfigurationException extends Exception {
    public InvalidConfigurationException(String message, Throwable cause) { super(message, cause); }
}
