// STAND-IN of the Bukkit API, not the real one: only the members the Minecraft plugin build uses.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

/**
 * Bukkit's class derives the player and inventory from its one view argument, while this stub
 * takes all three separately.
 */
public class InventoryOpenEvent implements Cancellable {
    private final HumanEntity player;
    private final Inventory inventory;
    private final InventoryView view;
    private boolean cancelled;

    public InventoryOpenEvent(HumanEntity player, Inventory inventory, InventoryView view) {
        this.player = player;
        this.inventory = inventory;
        this.view = view;
    }

    public HumanEntity getPlayer() { return player; }
    public Inventory getInventory() { return inventory; }
    public InventoryView getView() { return view; }

    @Override
    public boolean isCancelled() { return cancelled; }
    @Override
    public void setCancelled(boolean cancel) { cancelled = cancel; }
}
