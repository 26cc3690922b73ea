// Stand-in for the Bukkit API type org.bukkit.command.Command: only the members opvp calls.
package org.bukkit.command;

public abstract class Command {
}
