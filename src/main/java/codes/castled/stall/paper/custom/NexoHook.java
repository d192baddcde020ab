/*
 * Reads the item id behind a Nexo custom block or furniture piece through reflection, so this code
 * runs without the Nexo API. The static initializer resolves the NexoBlocks and NexoFurniture
 * method pairs in separate try blocks, so one pair can be missing while the other still works.
 * customBlockId tries the block pair first, then the furniture pair, and returns the first
 * non-null getItemID result as a string. An exception in either branch is swallowed, and control
 * moves on to the next branch or to an empty result.
 */
package codes.castled.stall.paper.custom;

import java.lang.reflect.Method;
import java.util.Optional;

import org.bukkit.block.Block;

public final class NexoHook {
    private static final Method IS_BLOCK;
    private static final Method BLOCK_MECHANIC;
    /**
     * The furniture handles are resolved independently of the block handles, so either pair may be
     * null on its own.
     */
    private static final Method IS_FURNITURE;
    private static final Method FURNITURE_MECHANIC;

    static {
        Method isBlock = null;
        Method blockMech = null;
        Method isFurn = null;
        Method furnMech = null;
        try {
            Class<?> nexoBlocks = Class.forName("com.nexomc.nexo.api.NexoBlocks");
            isBlock = nexoBlocks.getMethod("isCustomBlock", Block.class);
            blockMech = nexoBlocks.getMethod("customBlockMechanic", Block.class);
        } catch (Throwable ignored) {
        }
        try {
            Class<?> nexoFurniture = Class.forName("com.nexomc.nexo.api.NexoFurniture");
            isFurn = nexoFurniture.getMethod("isFurniture", Block.class);
            furnMech = nexoFurniture.getMethod("furnitureMechanic", Block.class);
        } catch (Throwable ignored) {
        }
        IS_BLOCK = isBlock;
        BLOCK_MECHANIC = blockMech;
        IS_FURNITURE = isFurn;
        FURNITURE_MECHANIC = furnMech;
    }

    private NexoHook() {
    }

    /**
     * Reports true when either check method resolved, even if its matching mechanic method did
     * not. customBlockId still requires both methods of a pair.
     */
    public static boolean isAvailable() {
        return IS_BLOCK != null || IS_FURNITURE != null;
    }

    public static Optional<String> customBlockId(Block block) {
        if (block == null) {
            return Optional.empty();
        }
        if (IS_BLOCK != null && BLOCK_MECHANIC != null) {
            try {
                Object isCustom = IS_BLOCK.invoke(null, block);
                if (Boolean.TRUE.equals(isCustom)) {
                    Object mechanic = BLOCK_MECHANIC.invoke(null, block);
                    if (mechanic != null) {
                        // getItemID is looked up on the runtime class of each mechanic object.
                        Method getId = mechanic.getClass().getMethod("getItemID");
                        Object id = getId.invoke(mechanic);
                        if (id != null) {
                            return Optional.of(id.toString());
                        }
                    }
                }
            } catch (Throwable ignored) {
            }
        }
        // Reached when the block pair is missing, reports false, yields no id, or throws. A block
        // that matches both checks gets the block id.
        if (IS_FURNITURE != null && FURNITURE_MECHANIC != null) {
            try {
                Object isFurn = IS_FURNITURE.invoke(null, block);
                if (Boolean.TRUE.equals(isFurn)) {
                    Object mechanic = FURNITURE_MECHANIC.invoke(null, block);
                    if (mechanic != null) {
                        Method getId = mechanic.getClass().getMethod("getItemID");
                        Object id = getId.invoke(mechanic);
                        if (id != null) {
                            return Optional.of(id.toString());
                        }
                    }
                }
            } catch (Throwable ignored) {
            }
        }
        return Optional.empty();
    }
}
