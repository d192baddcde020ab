/*
 * Resolves the namespaced id of a block placed through CraftEngine, using reflection so this code
 * loads and runs without that API on the classpath. A static initializer looks up
 * CraftEngineBlocks.isCustomBlock and getCustomBlockState once. If either lookup fails,
 * customBlockId returns empty for every block. Otherwise each call checks the block, reads its
 * state's owner, and tries owner.key().location() before owner.value().id(). Every reflective
 * failure is swallowed and becomes an empty result.
 */
package codes.castled.stall.paper.custom;

import java.lang.reflect.Method;
import java.util.Optional;

import org.bukkit.block.Block;

public final class CraftEngineHook {
    /**
     * Null when its lookup failed; customBlockId checks both handles before it uses either one.
     */
    private static final Method IS_CUSTOM_BLOCK;
    private static final Method GET_CUSTOM_BLOCK_STATE;

    static {
        Method isBlock = null;
        Method getState = null;
        try {
            // Catching Throwable covers ClassNotFoundException and linkage errors when the API jar
            // is absent, so the class still initializes.
            Class<?> ceBlocks = Class.forName("net.momirealms.craftengine.bukkit.api.CraftEngineBlocks");
            isBlock = ceBlocks.getMethod("isCustomBlock", Block.class);
            getState = ceBlocks.getMethod("getCustomBlockState", Block.class);
        } catch (Throwable ignored) {
        }
        IS_CUSTOM_BLOCK = isBlock;
        GET_CUSTOM_BLOCK_STATE = getState;
    }

    private CraftEngineHook() {
    }

    /**
     * True only if both methods resolved, which is the same condition customBlockId needs before
     * it invokes anything.
     */
    public static boolean isAvailable() {
        return IS_CUSTOM_BLOCK != null && GET_CUSTOM_BLOCK_STATE != null;
    }

    public static Optional<String> customBlockId(Block block) {
        if (block == null || IS_CUSTOM_BLOCK == null || GET_CUSTOM_BLOCK_STATE == null) {
            return Optional.empty();
        }
        try {
            Object isCustom = IS_CUSTOM_BLOCK.invoke(null, block);
            if (Boolean.TRUE.equals(isCustom)) {
                Object state = GET_CUSTOM_BLOCK_STATE.invoke(null, block);
                if (state != null) {
                    // The state and its owner are handled as plain objects, so owner(), key(),
                    // location(), value() and id() are looked up on their runtime classes on every
                    // call.
                    Method ownerMethod = state.getClass().getMethod("owner");
                    Object owner = ownerMethod.invoke(state);
                    if (owner != null) {
                        // Try the owner's key location first
                        try {
                            Method keyMethod = owner.getClass().getMethod("key");
                            Object key = keyMethod.invoke(owner);
                            if (key != null) {
                                Method locMethod = key.getClass().getMethod("location");
                                Object loc = locMethod.invoke(key);
                                // The first non-null location wins, and its toString form becomes
                                // the id. The value() branch runs only when key() or location()
                                // throws or yields null.
                                if (loc != null) return Optional.of(loc.toString());
                            }
                        } catch (Throwable ignored) {}
                        // Otherwise fall back to the held value's id
                        try {
                            Method valueMethod = owner.getClass().getMethod("value");
                            Object value = valueMethod.invoke(owner);
                            if (value != null) {
                                Method idMethod = value.getClass().getMethod("id");
                                Object id = idMethod.invoke(value);
                                if (id != null) return Optional.of(id.toString());
                            }
                        } catch (Throwable ignored) {}
                    }
                }
            }
        } catch (Throwable ignored) {
        }
        return Optional.empty();
    }
}
