// A stand-in for the Paper server: a snapshot of a block.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;

/** Taken by Block.getState; changes reach the block only through {@link #update}. */
public class BlockState {
    private final Block block;
    private final World.Cell cell;
    private final BlockData data;

    public BlockState(Block block, World.Cell cell) {
        this.block = block;
        this.cell = cell;
        this.data = cell == null ? Material.AIR.createBlockData() : cell.data.clone();
    }

    public Block getBlock() {
        return block;
    }

    public Material getType() {
        return data.getMaterial();
    }

    public BlockData getBlockData() {
        return data.clone();
    }

    public Location getLocation() {
        return block.getLocation();
    }

    public World getWorld() {
        return block.getWorld();
    }

    /** Writes the snapshot back; false when the block no longer holds the block entity it was taken from. */
    public boolean update() {
        if (block.getWorld().cell(block) != cell) {
            return false;
        }
        if (cell != null) {
            write(cell);
        }
        return true;
    }

    /** Copies this snapshot's block entity fields into the block's. */
    protected void write(World.Cell cell) {
    }
}
