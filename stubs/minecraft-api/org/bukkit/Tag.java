// STAND-IN of the Bukkit API, not the real one: only the members the Minecraft plugin build uses.
package org.bukkit;

public interface Tag<T> {
    /**
     * Membership is decided by the material name suffix here, while Bukkit's tags are sets defined
     * by the server.
     */
    Tag<Material> DOORS = m -> m.name().endsWith("_DOOR");
    Tag<Material> LEAVES = m -> m.name().endsWith("_LEAVES");

    boolean isTagged(T item);
}
