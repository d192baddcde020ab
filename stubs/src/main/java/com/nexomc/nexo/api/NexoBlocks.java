// A stand-in for the Nexo plugin: its custom block API, over blocks a test makes custom blocks.
package com.nexomc.nexo.api;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.World;
import org.bukkit.block.Block;

/**
 * Custom blocks by position. A custom block lasts while the block it was made on stays in place:
 * broken or changed to another type, it is a plain block again.
 */
public final class NexoBlocks {
    private record Placed(World.Cell cell, Mechanic mechanic) {}

    private static final Map<Block, Placed> PLACED = new ConcurrentHashMap<>();

    private NexoBlocks() {
    }

    /** Stand-in: makes the (non-air) block there the custom block of the item {@code itemId}. */
    public static void place(Block block, String itemId) {
        PLACED.put(block, new Placed(block.getWorld().cell(block), new Mechanic(itemId)));
    }

    public static boolean isCustomBlock(Block block) {
        return customBlockMechanic(block) != null;
    }

    /** The custom block's mechanic, or null for a plain block. */
    public static Mechanic customBlockMechanic(Block block) {
        Placed placed = PLACED.get(block);
        return placed != null && placed.cell() != null && block.getWorld().cell(block) == placed.cell()
                ? placed.mechanic() : null;
    }

    /** What a custom block is: the id of the item it is placed from. */
    public static final class Mechanic {
        private final String itemId;

        Mechanic(String itemId) {
            this.itemId = itemId;
        }

        public String getItemID() {
            return itemId;
        }
    }
}
