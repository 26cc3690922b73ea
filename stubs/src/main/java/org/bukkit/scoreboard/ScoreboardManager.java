// Stand-in for the Bukkit API type org.bukkit.scoreboard.ScoreboardManager: only the members opvp calls.
package org.bukkit.scoreboard;

public interface ScoreboardManager {
    Scoreboard getMainScoreboard();
}
