// STAND-IN of the Bukkit API, not the real one: only the members the Minecraft plugin build uses.
package org.bukkit;

public interface Chunk {
    boolean isLoaded();
    boolean load();
    boolean unload();
}
