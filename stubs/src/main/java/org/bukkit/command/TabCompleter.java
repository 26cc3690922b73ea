// Stand-in for the Bukkit API type org.bukkit.command.TabCompleter: only the members opvp calls.
package org.bukkit.command;

import java.util.List;

public interface TabCompleter {
    List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args);
}
