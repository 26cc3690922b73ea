// Stand-in for the Bukkit API type org.bukkit.scoreboard.Objective: only the members opvp calls.
package org.bukkit.scoreboard;

public interface Objective {
    String getName();
    String getCriteria();
    String getDisplayName();
    void setDisplayName(String displayName);
    void setDisplaySlot(DisplaySlot slot);
    Score getScore(String entry);
    void unregister();
}
