// STAND-IN of the Bukkit API, not the real one: only the members the Minecraft plugin build uses.
package org.bukkit.event.inventory;

public enum ClickType {
    DOUBLE_CLICK, NUMBER_KEY;

    public boolean isLeftClick() { return this == DOUBLE_CLICK; }
    public boolean isRightClick() { return false; }
    public boolean isShiftClick() { return false; }
}
