// STAND-IN of the Bukkit API, not the real one: only the members the Minecraft plugin build uses.
package org.bukkit;

import java.util.Collection;
import java.util.List;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public interface World {
    String getName();
    List<Player> getPlayers();
    List<Entity> getEntities();
    List<LivingEntity> getLivingEntities();
    Chunk[] getLoadedChunks();
    Location getSpawnLocation();
    boolean setSpawnLocation(Location location);
    long getTime();
    void setTime(long time);
    void setStorm(boolean hasStorm);
    void setThundering(boolean thundering);
    boolean hasStorm();
    boolean isThundering();
    boolean createExplosion(Location loc, float power);
    Entity spawnEntity(Location loc, EntityType type);
    Entity dropItem(Location location, ItemStack item);
    void playSound(Location location, Sound sound, float volume, float pitch);
    void spawnParticle(Particle particle, Location location, int count);
    Block getBlockAt(int x, int y, int z);
    Collection<Entity> getNearbyEntities(Location location, double x, double y, double z);
}
