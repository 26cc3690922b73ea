// Stand-in for the Bukkit API type org.bukkit.ChatColor: only the members opvp calls.
package org.bukkit;

public enum ChatColor {
    ;
}
