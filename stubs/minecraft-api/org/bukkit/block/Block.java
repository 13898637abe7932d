// STAND-IN of the Bukkit API, not the real one: only the members the Minecraft plugin build uses.
package org.bukkit.block;

import java.util.Collection;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.inventory.ItemStack;

public interface Block {
    Material getType();
    void setType(Material type);
    boolean isLiquid();
    boolean isEmpty();
    byte getLightLevel();
    byte getLightFromSky();
    byte getLightFromBlocks();
    BlockState getState();
    BlockData getBlockData();
    Location getLocation();
    World getWorld();
    Chunk getChunk();
    int getX();
    int getY();
    int getZ();
    boolean breakNaturally();
    Block getRelative(BlockFace face);
    boolean isBlockPowered();
    boolean isBlockIndirectlyPowered();
    Biome getBiome();
    Collection<ItemStack> getDrops();
}
