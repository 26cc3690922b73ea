// Stand-in for the Bukkit API type org.bukkit.boss.BossBar: only the members opvp calls.
package org.bukkit.boss;

import org.bukkit.entity.Player;

public interface BossBar {
    void setTitle(String title);
    void setProgress(double progress);
    void setVisible(boolean visible);
    void addPlayer(Player player);
    void removeAll();
}
