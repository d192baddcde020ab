// A stand-in for the Paper server: a snapshot of a container block (chest, barrel, shulker box, hopper).
package org.bukkit.block;

import org.bukkit.World;
import org.bukkit.inventory.Inventory;
import org.bukkit.loot.LootTable;
import org.bukkit.loot.Lootable;

public class Container extends TileState implements Lootable {
    private LootTable lootTable;

    public Container(Block block, World.Cell cell) {
        super(block, cell);
        lootTable = cell.lootTable;
    }

    /** The block's live inventory; both halves of a paired chest. */
    public Inventory getInventory() {
        return getWorld().inventoryAt(getBlock());
    }

    @Override
    public LootTable getLootTable() {
        return lootTable;
    }

    @Override
    public void setLootTable(LootTable table) {
        lootTable = table;
    }

    @Override
    protected void write(World.Cell cell) {
        super.write(cell);
        cell.lootTable = lootTable;
    }
}
