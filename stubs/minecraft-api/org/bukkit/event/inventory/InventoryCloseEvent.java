// STAND-IN of the Bukkit API, not the real one: only the members the Minecraft plugin build uses.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

public class InventoryCloseEvent {
    private final HumanEntity player;
    private final Inventory inventory;
    private final InventoryView view;

    public InventoryCloseEvent(HumanEntity player, Inventory inventory, InventoryView view) {
        this.player = player;
        this.inventory = inventory;
        this.view = view;
    }

    public HumanEntity getPlayer() { return player; }
    public Inventory getInventory() { return inventory; }
    public InventoryView getView() { return view; }
}
