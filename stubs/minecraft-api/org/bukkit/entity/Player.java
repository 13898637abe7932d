// STAND-IN of the Bukkit API, not the real one: only the members the Minecraft plugin build uses.
package org.bukkit.entity;

import java.net.InetSocketAddress;

import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.scoreboard.Scoreboard;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;

/**
 * Extends only HumanEntity, while Bukkit's Player also extends OfflinePlayer and more.
 */
public interface Player extends HumanEntity {
    String getDisplayName();
    void setDisplayName(String name);
    InetSocketAddress getAddress();
    boolean isOnline();
    int getFoodLevel();
    void setFoodLevel(int value);
    float getSaturation();
    void setSaturation(float value);
    int getLevel();
    void setLevel(int level);
    float getExp();
    void setExp(float exp);
    void giveExp(int amount);
    Spigot spigot();
    void sendActionBar(String message);
    void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut);
    void resetTitle();
    Location getBedSpawnLocation();
    void setWalkSpeed(float value);
    float getWalkSpeed();
    void setFlySpeed(float value);
    float getFlySpeed();
    void setAllowFlight(boolean flight);
    void setFlying(boolean value);
    boolean isFlying();
    boolean performCommand(String command);
    void chat(String msg);
    void kickPlayer(String message);
    boolean isSleeping();
    boolean isSneaking();
    void setSneaking(boolean sneak);
    boolean isSprinting();
    void setSprinting(boolean sprinting);
    void playSound(Location location, Sound sound, float volume, float pitch);
    void stopSound(Sound sound);
    void spawnParticle(Particle particle, Location location, int count);
    void setScoreboard(Scoreboard scoreboard);
    void updateInventory();

    /**
     * An interface here, while Bukkit's is a class whose sendMessage throws
     * UnsupportedOperationException unless the server overrides it.
     */
    interface Spigot {
        void sendMessage(ChatMessageType position, BaseComponent... components);
    }
}
