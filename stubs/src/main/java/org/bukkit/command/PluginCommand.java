// Stand-in for the Bukkit API type org.bukkit.command.PluginCommand: only the members opvp calls.
package org.bukkit.command;

public class PluginCommand extends Command {
}
