// STAND-IN of the Bukkit API, not the real one: only the members the Minecraft plugin build uses.
package org.bukkit;

public enum Material {
    AIR, WATER, LAVA, FIRE;

    public boolean isAir() { return this == AIR; }
    public boolean isSolid() { return false; }
    public boolean isEdible() { return false; }
    public boolean isBlock() { return true; }
    public float getHardness() { return 0f; }
    public float getBlastResistance() { return 0f; }
}
