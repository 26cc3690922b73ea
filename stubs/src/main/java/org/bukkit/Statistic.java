// Stand-in for the Bukkit API type org.bukkit.Statistic: only the members opvp calls.
package org.bukkit;

public enum Statistic {
    PLAYER_KILLS, DEATHS, DAMAGE_DEALT, DAMAGE_TAKEN
}
