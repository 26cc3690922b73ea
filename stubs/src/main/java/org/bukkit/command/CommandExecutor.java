// Stand-in for the Bukkit API type org.bukkit.command.CommandExecutor: only the members opvp calls.
package org.bukkit.command;

public interface CommandExecutor {
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
