// STAND-IN of the Bukkit API, not the real one: only the members the Minecraft plugin build uses.
package org.bukkit.boss;

import org.bukkit.entity.Player;

public interface BossBar {
    void setProgress(double progress);
    void setColor(BarColor color);
    void addPlayer(Player player);
    void removePlayer(Player player);
    void removeAll();
}
