// A stand-in for the Paper server: the cursor's items spread over slots; applied unless cancelled.
package org.bukkit.event.inventory;

import java.util.Map;
import java.util.Set;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryDragEvent extends Event implements Cancellable {
    private final InventoryView view;
    private ItemStack cursor;
    private final ItemStack oldCursor;
    private final DragType type;
    private final Map<Integer, ItemStack> newItems;
    private boolean cancelled;

    /** {@code newItems} maps each raw slot to the stack it will hold. */
    public InventoryDragEvent(InventoryView view, ItemStack cursor, ItemStack oldCursor, boolean right,
            Map<Integer, ItemStack> newItems) {
        this.view = view;
        this.cursor = cursor;
        this.oldCursor = oldCursor;
        this.type = right ? DragType.SINGLE : DragType.EVEN;
        this.newItems = newItems;
    }

    public InventoryView getView() {
        return view;
    }

    public Inventory getInventory() {
        return view.getTopInventory();
    }

    public HumanEntity getWhoClicked() {
        return view.getPlayer();
    }

    public Set<Integer> getRawSlots() {
        return newItems.keySet();
    }

    public Map<Integer, ItemStack> getNewItems() {
        // Returns the live map that InventoryView.drag later applies, where Bukkit returns an
        // unmodifiable view.
        return newItems;
    }

    /** The cursor after the drag. */
    public ItemStack getCursor() {
        return cursor;
    }

    public void setCursor(ItemStack cursor) {
        this.cursor = cursor;
    }

    public ItemStack getOldCursor() {
        // Returns the stored stack itself, where Bukkit returns a copy.
        return oldCursor;
    }

    public DragType getType() {
        return type;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        cancelled = cancel;
    }
}
