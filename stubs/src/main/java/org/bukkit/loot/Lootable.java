// A stand-in for the Paper server: a container filled from a loot table when first opened.
package org.bukkit.loot;

public interface Lootable {
    /** The table not rolled yet, or null. */
    LootTable getLootTable();

    void setLootTable(LootTable table);
}
