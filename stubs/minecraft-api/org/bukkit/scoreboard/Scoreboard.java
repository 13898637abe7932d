// STAND-IN of the Bukkit API, not the real one: only the members the Minecraft plugin build uses.
package org.bukkit.scoreboard;

public interface Scoreboard {
    Objective registerNewObjective(String name, String criteria, String displayName);
    void resetScores(String entry);
}
