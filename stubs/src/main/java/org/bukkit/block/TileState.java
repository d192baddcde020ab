// A stand-in for the Paper server: a snapshot of a block with a block entity.
package org.bukkit.block;

import org.bukkit.World;
import org.bukkit.persistence.PersistentDataContainer;

public class TileState extends BlockState {
    private final PersistentDataContainer persistentData;

    public TileState(Block block, World.Cell cell) {
        super(block, cell);
        persistentData = cell.persistentData.copy();
    }

    /** This snapshot's copy of the block's persistent data. */
    public PersistentDataContainer getPersistentDataContainer() {
        return persistentData;
    }

    @Override
    protected void write(World.Cell cell) {
        cell.persistentData = persistentData.copy();
    }
}
