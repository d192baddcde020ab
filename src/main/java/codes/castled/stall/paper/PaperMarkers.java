package codes.castled.stall.paper;

import codes.castled.stall.shop.Shop;

import java.util.Objects;

import org.bukkit.NamespacedKey;
import org.bukkit.block.Block;
import org.bukkit.block.TileState;
import org.bukkit.persistence.PersistentDataType;

/** Persistent identity markers that recognise a shop's own block. */
final class PaperMarkers {

    /**
     * Stores the shop's id as a string in the tile's persistent data.
     */
    private static final NamespacedKey SHOP = Objects.requireNonNull(NamespacedKey.fromString("stall:shop"));

    private PaperMarkers() {
    }

    static void stamp(Block block, Shop<?> shop) {
        if (block.getState() instanceof TileState tile) {
            tile.getPersistentDataContainer().set(SHOP, PersistentDataType.STRING, shop.id().toString());
            // getState is a snapshot, so update writes the change back to the block.
            tile.update();
        }
    }

    /** Removes any shop marker from the block. */
    static void clear(Block block) {
        if (block.getState() instanceof TileState tile) {
            tile.getPersistentDataContainer().remove(SHOP);
            tile.update();
        }
    }

    static boolean carries(Block block, Shop<?> shop) {
        String marked = marker(block);
        if (marked != null) {
            // A marker for another shop refuses the block.
            return shop.id().toString().equals(marked);
        }
        // A tile-backed block without a marker is refused.
        if (block.getState() instanceof TileState) {
            return false;
        }
        // A non-tile block is accepted for custom or non-minecraft containers.
        return shop.container() != null
                && (shop.container().startsWith("custom:") || !shop.container().startsWith("minecraft:"));
    }

    static String marker(Block block) {
        // Null for a non-tile block or a tile without a marker.
        return block.getState() instanceof TileState tile
                ? tile.getPersistentDataContainer().get(SHOP, PersistentDataType.STRING) : null;
    }
}
