// STAND-IN of the Bukkit API, not the real one: only the members the Minecraft plugin build uses.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.inventory.ItemStack;

/**
 * Extends no Event class, and its constructor lacks Bukkit's replaced block state, build flag and
 * hand.
 */
public class BlockPlaceEvent implements Cancellable {
    private final Block block;
    private final Block blockAgainst;
    private final ItemStack itemInHand;
    private final Player player;
    private boolean cancelled;

    public BlockPlaceEvent(Block block, Block blockAgainst, ItemStack itemInHand, Player player) {
        this.block = block;
        this.blockAgainst = blockAgainst;
        this.itemInHand = itemInHand;
        this.player = player;
    }

    public Block getBlock() { return block; }
    public Block getBlockAgainst() { return blockAgainst; }
    public ItemStack getItemInHand() { return itemInHand; }
    public Player getPlayer() { return player; }

    @Override
    public boolean isCancelled() { return cancelled; }
    @Override
    public void setCancelled(boolean cancel) { cancelled = cancel; }
}
