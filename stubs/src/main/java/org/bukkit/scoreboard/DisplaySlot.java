// Stand-in for the Bukkit API type org.bukkit.scoreboard.DisplaySlot: only the members opvp calls.
package org.bukkit.scoreboard;

public enum DisplaySlot {
    BELOW_NAME
}
