// A stand-in for the Paper server: two containers seen as one, as a double chest is.
package net.minecraft.world;

import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.ItemStack;

/** The first container's slots, then the second's; reads and writes go to the half holding the slot. */
public class CompoundContainer extends Container {
    private final Container first;
    private final Container second;

    public CompoundContainer(Container first, Container second) {
        super(0, InventoryType.CHEST, first.getLocation());
        this.first = first;
        this.second = second;
    }

    @Override
    public int getContainerSize() {
        return first.getContainerSize() + second.getContainerSize();
    }

    @Override
    public ItemStack getItem(int slot) {
        return slot < first.getContainerSize() ? first.getItem(slot) : second.getItem(slot - first.getContainerSize());
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        if (slot < first.getContainerSize()) {
            first.setItem(slot, stack);
        } else {
            second.setItem(slot - first.getContainerSize(), stack);
        }
    }

    @Override
    public int getMaxStackSize() {
        return Math.min(first.getMaxStackSize(), second.getMaxStackSize());
    }
}
