// Stand-in for the Bukkit API type org.bukkit.boss.BarColor: only the members opvp calls.
package org.bukkit.boss;

public enum BarColor {
    RED
}
