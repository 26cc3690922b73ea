// Stand-in for the Bukkit/Paper API type org.bukkit.entity.Player: only the members opvp calls.
package org.bukkit.entity;

import org.bukkit.OfflinePlayer;
import org.bukkit.Statistic;
import org.bukkit.inventory.Inventory;
import org.bukkit.projectiles.ProjectileSource;
import org.bukkit.scoreboard.Scoreboard;

/** A Paper player is an adventure Audience, so showDialog/sendMessage(Component) are there too. */
public interface Player extends Entity, OfflinePlayer, ProjectileSource {
    double getHealth();
    void setHealth(double health);
    Player getKiller();
    Inventory getInventory();
    Inventory getEnderChest();
    Scoreboard getScoreboard();
    int getStatistic(Statistic statistic);
    void sendActionBar(String message);
}
