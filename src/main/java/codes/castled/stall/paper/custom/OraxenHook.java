/*
 * Reads the item id behind an Oraxen block or furniture piece by reflection, so this code loads
 * without the Oraxen API. The initializer resolves the OraxenBlocks and OraxenFurniture methods in
 * separate try blocks. It accepts an isOraxenBlock that takes either a Block or a Location,
 * whichever the loaded API exposes. customBlockId checks the block path first, then furniture, and
 * returns the first non-null getItemID result as a string. Every failure in a path is swallowed.
 */
package codes.castled.stall.paper.custom;

import java.lang.reflect.Method;
import java.util.Optional;

import org.bukkit.Location;
import org.bukkit.block.Block;

public final class OraxenHook {
    private static final Method IS_BLOCK;
    private static final Method GET_BLOCK_LOC;
    private static final Method IS_FURNITURE;
    private static final Method GET_FURNITURE_MECH;

    static {
        Method isBlock = null;
        Method getBlockLoc = null;
        Method isFurn = null;
        Method getFurnMech = null;
        try {
            Class<?> oraxenBlocks = Class.forName("io.th0rgal.oraxen.api.OraxenBlocks");
            try {
                // If neither overload exists, the second NoSuchMethodException reaches the outer
                // catch before getOraxenBlock is looked up, so both block handles stay null.
                isBlock = oraxenBlocks.getMethod("isOraxenBlock", Block.class);
            } catch (NoSuchMethodException e) {
                isBlock = oraxenBlocks.getMethod("isOraxenBlock", Location.class);
            }
            // getOraxenBlock is looked up only with a Location parameter, whichever isOraxenBlock
            // form was found.
            getBlockLoc = oraxenBlocks.getMethod("getOraxenBlock", Location.class);
        } catch (Throwable ignored) {
        }
        try {
            Class<?> oraxenFurniture = Class.forName("io.th0rgal.oraxen.api.OraxenFurniture");
            isFurn = oraxenFurniture.getMethod("isFurniture", Block.class);
            getFurnMech = oraxenFurniture.getMethod("getFurnitureMechanic", Block.class);
        } catch (Throwable ignored) {
        }
        IS_BLOCK = isBlock;
        GET_BLOCK_LOC = getBlockLoc;
        IS_FURNITURE = isFurn;
        GET_FURNITURE_MECH = getFurnMech;
    }

    private OraxenHook() {
    }

    public static boolean isAvailable() {
        return IS_BLOCK != null || IS_FURNITURE != null;
    }

    public static Optional<String> customBlockId(Block block) {
        if (block == null) {
            return Optional.empty();
        }
        if (IS_BLOCK != null && GET_BLOCK_LOC != null) {
            try {
                Object isCustom;
                // The parameter type recorded at load time picks the argument: the Block itself or
                // its Location.
                if (IS_BLOCK.getParameterTypes()[0].equals(Block.class)) {
                    isCustom = IS_BLOCK.invoke(null, block);
                } else {
                    isCustom = IS_BLOCK.invoke(null, block.getLocation());
                }
                if (Boolean.TRUE.equals(isCustom)) {
                    // The result of this handle is treated as a mechanic object, and its getItemID
                    // supplies the id.
                    Object mechanic = GET_BLOCK_LOC.invoke(null, block.getLocation());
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
        // Runs when the block path is unavailable, does not match, yields no id, or threw.
        if (IS_FURNITURE != null && GET_FURNITURE_MECH != null) {
            try {
                Object isFurn = IS_FURNITURE.invoke(null, block);
                if (Boolean.TRUE.equals(isFurn)) {
                    Object mechanic = GET_FURNITURE_MECH.invoke(null, block);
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
