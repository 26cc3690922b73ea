// Stand-in for the Bukkit API type org.bukkit.scoreboard.Scoreboard: only the members opvp calls.
package org.bukkit.scoreboard;

public interface Scoreboard {
    Objective getObjective(String name);
    Objective getObjective(DisplaySlot slot);
    Objective registerNewObjective(String name, String criteria);
    java.util.Set<Objective> getObjectives();
}
