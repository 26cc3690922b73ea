// Stand-in for the Bukkit API type org.bukkit.command.CommandSender: only the members opvp calls.
package org.bukkit.command;

public interface CommandSender {
}
