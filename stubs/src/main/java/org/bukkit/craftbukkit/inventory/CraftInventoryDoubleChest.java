// A stand-in for the Paper server: a double chest's inventory, reading and writing both halves.
package org.bukkit.craftbukkit.inventory;

import net.minecraft.world.CompoundContainer;

public class CraftInventoryDoubleChest extends CraftInventory {
    public CraftInventoryDoubleChest(CompoundContainer container) {
        super(container, null, "Large Chest");
    }
}
