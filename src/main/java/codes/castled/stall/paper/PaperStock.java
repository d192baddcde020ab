package codes.castled.stall.paper;

import codes.castled.stall.trade.SlotChange;
import codes.castled.stall.trade.SlotInventory;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * One logical stock: a container and whatever it double-chests with, its slots running across
 * the parts in order.
 */
record PaperStock(List<Inventory> parts, boolean large) {

    /**
     * List.copyOf detaches the parts from the caller's list, so the slot-to-part mapping cannot
     * shift later.
     */
    PaperStock { parts = List.copyOf(parts); }

    static PaperStock of(Inventory inventory) { return new PaperStock(List.of(inventory), false); }

    /** A detached copy of all slots. */
    SlotInventory<ItemStack> slots() {
        List<ItemStack> copies = new ArrayList<>();
        // The smallest cap among the parts applies to the whole stock, so a planned stack fits in
        // whichever part holds its slot.
        int maxStackSize = Integer.MAX_VALUE;
        for (Inventory part : parts) {
            // Clones keep trade planning from mutating the live inventories.
            for (ItemStack stack : part.getContents()) copies.add(stack == null ? null : stack.clone());
            maxStackSize = Math.min(maxStackSize, part.getMaxStackSize());
        }
        return SlotInventory.of(copies, PaperStackRules.INSTANCE, maxStackSize);
    }

    /** Writes each change into the part that holds its slot. */
    void commit(List<SlotChange<ItemStack>> changes) {
        for (SlotChange<ItemStack> change : changes) {
            int slot = change.slot();
            for (Inventory part : parts) {
                // Global slots run through the parts in order. For example, with two 27-slot
                // parts, slot 30 maps to slot 3 of the second part.
                if (slot < part.getSize()) { part.setItem(slot, change.stack()); break; }
                slot -= part.getSize();
            }
        }
    }
}
