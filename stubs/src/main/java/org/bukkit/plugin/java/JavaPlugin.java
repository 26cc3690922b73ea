// Stand-in for the Bukkit API type org.bukkit.plugin.java.JavaPlugin: only the members opvp calls.
package org.bukkit.plugin.java;

public abstract class JavaPlugin implements org.bukkit.plugin.Plugin {
}
