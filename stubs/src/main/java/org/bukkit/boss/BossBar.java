// Stand-in for the Bukkit API type org.bukkit.boss.BossBar: only the members opvp calls.
package org.bukkit.boss;

public interface BossBar {
}
