// STAND-IN of the Bukkit API, not the real one: only the members the Minecraft plugin build uses.
package org.bukkit.entity;

import java.util.List;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.util.Vector;

/**
 * Extends only CommandSender, while Bukkit's Entity also extends Metadatable and Nameable, which
 * declare hasMetadata and the custom name getter and setter.
 */
public interface Entity extends CommandSender {
    int getEntityId();
    UUID getUniqueId();
    EntityType getType();
    boolean hasMetadata(String key);
    Location getLocation();
    World getWorld();
    boolean teleport(Location location);
    boolean teleport(Entity destination);
    void remove();
    boolean isDead();
    boolean isValid();
    Vector getVelocity();
    void setVelocity(Vector velocity);
    boolean isOnGround();
    int getFireTicks();
    void setFireTicks(int ticks);
    boolean addPassenger(Entity passenger);
    boolean removePassenger(Entity passenger);
    List<Entity> getPassengers();
    void setCustomName(String name);
    String getCustomName();
    void setCustomNameVisible(boolean flag);
    void setGravity(boolean gravity);
    boolean hasGravity();
    void setInvulnerable(boolean flag);
    boolean isInvulnerable();
    void setVisualFire(boolean fire);
    void setInvisible(boolean invisible);
    boolean isInvisible();
    EntityDamageEvent getLastDamageCause();
}
