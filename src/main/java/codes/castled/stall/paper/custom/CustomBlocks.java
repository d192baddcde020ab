/*
 * Maps a block to a configured custom-block spec. Each hook is asked in turn for an id, Nexo
 * first, then Oraxen, then CraftEngine, and that id is looked up in the config. The first hook to
 * return an id decides, even if a later hook would give an id that the config contains.
 */
package codes.castled.stall.paper.custom;

import codes.castled.stall.config.CustomBlockSpec;
import codes.castled.stall.config.StallConfig;

import java.util.Optional;

import org.bukkit.block.Block;

public final class CustomBlocks {
    private CustomBlocks() {
    }

    public static Optional<String> findCustomBlockId(Block block) {
        if (block == null) {
            return Optional.empty();
        }
        Optional<String> nexo = NexoHook.customBlockId(block);
        if (nexo.isPresent()) {
            return nexo;
        }
        Optional<String> oraxen = OraxenHook.customBlockId(block);
        if (oraxen.isPresent()) {
            return oraxen;
        }
        return CraftEngineHook.customBlockId(block);
    }

    public static Optional<CustomBlockSpec> findSpec(Block block, StallConfig config) {
        // An empty customBlocks set skips the reflective hook calls entirely.
        if (block == null || config == null || config.customBlocks().isEmpty()) {
            return Optional.empty();
        }
        return findCustomBlockId(block).flatMap(config::customBlock);
    }

    public static boolean isSupportedCustomBlock(Block block, StallConfig config) {
        return findSpec(block, config).isPresent();
    }
}
