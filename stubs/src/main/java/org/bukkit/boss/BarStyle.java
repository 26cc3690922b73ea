// Stand-in for the Bukkit API type org.bukkit.boss.BarStyle: only the members opvp calls.
package org.bukkit.boss;

public enum BarStyle {
    SOLID
}
