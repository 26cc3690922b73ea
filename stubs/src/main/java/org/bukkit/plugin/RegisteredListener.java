// Stand-in for the Bukkit API type org.bukkit.plugin.RegisteredListener: only the members opvp calls.
package org.bukkit.plugin;

public class RegisteredListener {
}
