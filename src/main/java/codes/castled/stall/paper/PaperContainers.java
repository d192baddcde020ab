package codes.castled.stall.paper;

import codes.castled.stall.config.StallConfig;
import codes.castled.stall.paper.custom.CustomBlocks;
import codes.castled.stall.shop.ShopContainers;

import java.util.Optional;

import org.bukkit.Material;
import org.bukkit.Tag;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.Container;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.type.Chest;
import org.bukkit.inventory.Inventory;
import org.bukkit.loot.Lootable;

/** Supported container blocks and double-chest halves for stocking a shop. */
final class PaperContainers {

    private PaperContainers() {
    }

    /**
     * Vanilla container types a shop may be stocked from.
     */
    static boolean isSupported(Block block) {
        // Covers every shulker box colour through the tag.
        Material type = block.getType();
        return type == Material.BARREL
                || type == Material.CHEST
                || type == Material.TRAPPED_CHEST
                || Tag.SHULKER_BOXES.isTagged(type);
    }

    /** Vanilla supported types plus any supported custom block. */
    static boolean isSupported(Block block, StallConfig config) {
        // The custom check runs only when the block is not a vanilla container.
        return isSupported(block)
                || CustomBlocks.isSupportedCustomBlock(block, config);
    }

    static boolean isBarrel(Block block) {
        return block.getType() == Material.BARREL;
    }

    static boolean isShulkerBox(Block block) {
        return Tag.SHULKER_BOXES.isTagged(block.getType());
    }

    /**
     * Barrels and shulker boxes never form double chests.
     */
    static boolean isSingleBlockContainer(Block block) {
        return isBarrel(block) || isShulkerBox(block);
    }

    /**
     * The container id for a block: its custom block id if it has one, otherwise
     * its block type key.
     */
    static String id(Block block) {
        Optional<String> custom = CustomBlocks.findCustomBlockId(block);
        // A custom id wins. Otherwise this is the namespaced type key, e.g. "minecraft:chest".
        return custom.orElseGet(() -> block.getType().getKey().toString());
    }

    /**
     * Display text for the block's container id.
     */
    static String describe(Block block) {
        return ShopContainers.describe(id(block));
    }

    /**
     * The other half of a real double chest, if its chunk is loaded and owned by
     * the current thread.
     */
    static Optional<Block> partner(Block block) {
        // ">> 4" turns block coordinates into chunk coordinates, e.g. x = -17 gives chunk -2. Both
        // checks run before the other block's data is read.
        return connected(block)
                .filter(other -> other.getWorld().isChunkLoaded(other.getX() >> 4, other.getZ() >> 4)
                && FoliaSupport.owns(other.getWorld(), other.getX() >> 4, other.getZ() >> 4)).filter(other -> {
            // Types must match, so a chest never pairs with a trapped chest.
            if (other.getType() != block.getType()) {
                return false;
            }
            BlockData otherData = other.getBlockData();
            if (!(otherData instanceof Chest half)) {
                return false;
            }
            BlockData blockData = block.getBlockData();
            if (!(blockData instanceof Chest chest)) {
                return false;
            }
            // Both halves must face the same way. Here chest is never SINGLE, so the two types
            // differ only as LEFT and RIGHT.
            return half.getFacing() == chest.getFacing()
                    && half.getType() != Chest.Type.SINGLE
                    && half.getType() != chest.getType();
        });
    }

    /** The block that a chest's data names as its other half. */
    static Optional<Block> connected(Block block) {
        if (!(block.getBlockData() instanceof Chest chest)
                || chest.getType() == Chest.Type.SINGLE) {
            return Optional.empty();
        }
        BlockFace facing = chest.getFacing();
        // A LEFT half's partner lies clockwise from its facing, a RIGHT half's counter-clockwise.
        // Facing NORTH as LEFT, the partner is the EAST neighbour.
        Block other = block.getRelative(chest.getType() == Chest.Type.LEFT
                ? clockwise(facing) : counterClockwise(facing));
        return Optional.of(other);
    }

    /** The block's container inventory; empty for a chest whose named half is not a matching partner. */
    static Optional<Inventory> inventory(Block block) {
        // A chest that names another half but has no valid partner (wrong block, or chunk not
        // loaded or not owned) gives no inventory.
        if (connected(block).isPresent() && partner(block).isEmpty()) {
            return Optional.empty();
        }
        // Uses only the vanilla check, so custom blocks never get an inventory here.
        return isSupported(block) && block.getState() instanceof Container container
                ? Optional.of(container.getInventory()) : Optional.empty();
    }

    /** Whether the block or its double-chest partner still has a loot table. */
    static boolean hasUnopenedLoot(Block block) {
        // True if either half still carries a loot table.
        return hasLootTable(block) || partner(block).map(PaperContainers::hasLootTable).orElse(false);
    }

    private static boolean hasLootTable(Block block) {
        return block.getState() instanceof Lootable lootable
                && lootable.getLootTable() != null;
    }

    /** Clockwise rotation of a horizontal face. */
    private static BlockFace clockwise(BlockFace face) {
        return switch (face) {
            case NORTH -> BlockFace.EAST;
            case EAST -> BlockFace.SOUTH;
            case SOUTH -> BlockFace.WEST;
            // Covers WEST as well. Any non-horizontal face also maps to NORTH.
            default -> BlockFace.NORTH;
        };
    }

    private static BlockFace counterClockwise(BlockFace face) {
        return switch (face) {
            case NORTH -> BlockFace.WEST;
            case SOUTH -> BlockFace.EAST;
            case WEST -> BlockFace.SOUTH;
            // Covers EAST as well. Any non-horizontal face also maps to NORTH.
            default -> BlockFace.NORTH;
        };
    }
}
