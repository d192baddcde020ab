// A stand-in for the Paper server: a loot table, known by its key.
package org.bukkit.loot;

import org.bukkit.NamespacedKey;

public final class LootTable {
    private final NamespacedKey key;

    public LootTable(NamespacedKey key) {
        this.key = key;
    }

    public NamespacedKey getKey() {
        return key;
    }
}
