// Stand-in for the Bukkit API type org.bukkit.command.TabCompleter: only the members opvp calls.
package org.bukkit.command;

public interface TabCompleter {
}
