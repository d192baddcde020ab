// A stand-in for the Paper server: a set of item slots (implemented by CraftInventory).
package org.bukkit.inventory;

import java.util.HashMap;

import org.bukkit.Location;
import org.bukkit.event.inventory.InventoryType;

/**
 * Stacks read from an inventory are the stored ones, so changing one changes the inventory; stacks
 * put in are copied.
 */
public interface Inventory {
    int getSize();

    /** The stored stack, or null for an empty slot. */
    ItemStack getItem(int slot);

    /** Stores a copy; null, air or an amount below one empties the slot. */
    void setItem(int slot, ItemStack stack);

    /** Every slot, null where empty. */
    ItemStack[] getContents();

    void setContents(ItemStack[] contents);

    /** Adds to similar stacks first, then to empty slots; returns what did not fit, by argument index. */
    HashMap<Integer, ItemStack> addItem(ItemStack... stacks);

    void clear();

    int getMaxStackSize();

    InventoryType getType();

    /** Where the block holding this inventory is, or null for one that no block holds. */
    Location getLocation();

    InventoryHolder getHolder();
}
