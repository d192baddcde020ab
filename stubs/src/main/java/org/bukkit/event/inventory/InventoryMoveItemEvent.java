// A stand-in for the Paper server: a hopper moves an item between inventories unless cancelled.
package org.bukkit.event.inventory;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public class InventoryMoveItemEvent extends Event implements Cancellable {
    private final Inventory source;
    private ItemStack item;
    private final Inventory destination;
    private final boolean sourceInitiated;
    private boolean cancelled;

    public InventoryMoveItemEvent(Inventory source, ItemStack item, Inventory destination, boolean sourceInitiated) {
        this.source = source;
        this.item = item;
        this.destination = destination;
        this.sourceInitiated = sourceInitiated;
    }

    public Inventory getSource() {
        return source;
    }

    public ItemStack getItem() {
        // Returns the stored stack, and setItem keeps its argument as given; Bukkit copies in both
        // directions and rejects a null item.
        return item;
    }

    public void setItem(ItemStack item) {
        this.item = item;
    }

    public Inventory getDestination() {
        return destination;
    }

    public Inventory getInitiator() {
        return sourceInitiated ? source : destination;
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
