// A stand-in for the Paper server: Minecraft's item container, the slots behind a CraftInventory.
package net.minecraft.world;

import org.bukkit.Location;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.ItemStack;

/** Slots holding stacks (null when empty), with the kind of inventory and the block they belong to. */
public class Container {
    private final ItemStack[] items;
    private final InventoryType type;
    private final Location location;

    public Container(int size, InventoryType type, Location location) {
        this.items = new ItemStack[size];
        this.type = type;
        this.location = location;
    }

    public int getContainerSize() {
        return items.length;
    }

    public ItemStack getItem(int slot) {
        return items[slot];
    }

    public void setItem(int slot, ItemStack stack) {
        items[slot] = stack;
    }

    public int getMaxStackSize() {
        return 99;
    }

    public InventoryType getType() {
        return type;
    }

    /** The block holding these slots, or null. */
    public Location getLocation() {
        return location == null ? null : location.clone();
    }
}
