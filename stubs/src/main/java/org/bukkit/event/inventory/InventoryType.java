// A stand-in for the Paper server: kinds of inventory, with their default titles.
package org.bukkit.event.inventory;

public enum InventoryType {
    CHEST("Chest"), BARREL("Barrel"), SHULKER_BOX("Shulker Box"), HOPPER("Item Hopper"), PLAYER("Player"),
    CRAFTING("Crafting");

    private final String title;

    InventoryType(String title) {
        this.title = title;
    }

    public String getDefaultTitle() {
        return title;
    }
}
