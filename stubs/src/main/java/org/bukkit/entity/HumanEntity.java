// A stand-in for the Paper server: an entity with an inventory and a cursor.
package org.bukkit.entity;

import org.bukkit.inventory.ItemStack;

public interface HumanEntity extends Entity {
    /** The stack on the cursor; an air stack when there is none. */
    ItemStack getItemOnCursor();

    void setItemOnCursor(ItemStack stack);
}
