// A stand-in for the Paper server: the server's data fixer.
package net.minecraft.util.datafix;

import java.util.LinkedHashMap;
import java.util.Map;

import com.mojang.datafixers.DSL;
import com.mojang.datafixers.DataFixer;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.Dynamic;
import net.minecraft.util.datafix.fixes.References;

/**
 * The data fixer. The stand-in's saved item stacks had one change: up to data version 1 an item
 * id could lack its namespace; from version 2 it is namespaced, so fixing an item across version
 * 2 puts {@code minecraft:} before a bare id.
 */
public final class DataFixers {
    private static final int NAMESPACED_ITEM_IDS = 2;
    private static final DataFixer FIXER = new DataFixer() {
        @Override
        public <T> Dynamic<T> update(DSL.TypeReference type, Dynamic<T> input, int version, int newVersion) {
            if (type.typeName().equals(References.ITEM_STACK.typeName())
                    && version < NAMESPACED_ITEM_IDS && newVersion >= NAMESPACED_ITEM_IDS) {
                return namespaceItemId(input);
            }
            return input;
        }
    };

    private DataFixers() {
    }

    public static DataFixer getDataFixer() {
        return FIXER;
    }

    private static <T> Dynamic<T> namespaceItemId(Dynamic<T> item) {
        DynamicOps<T> ops = item.getOps();
        Map<String, T> entries = ops.getMap(item.getValue()).result().orElse(null);
        String id = entries == null || !entries.containsKey("id") ? null
                : ops.getStringValue(entries.get("id")).result().orElse(null);
        if (id == null || id.contains(":")) {
            // Nothing to fix; anything malformed is left for the item codec to refuse.
            return item;
        }
        Map<String, T> fixed = new LinkedHashMap<>(entries);
        fixed.put("id", ops.createString("minecraft:" + id));
        return new Dynamic<>(ops, ops.createMap(fixed));
    }
}
