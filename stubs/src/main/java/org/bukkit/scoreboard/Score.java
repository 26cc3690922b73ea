// Stand-in for the Bukkit API type org.bukkit.scoreboard.Score: only the members opvp calls.
package org.bukkit.scoreboard;

public interface Score {
    int getScore();
    void setScore(int score);
}
