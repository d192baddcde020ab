// A stand-in for the Paper server: the registries of the running server.
package net.minecraft.core;

import java.util.Map;
import java.util.Optional;

import net.minecraft.world.item.Item;

/** The server's registries; here only items. */
public final class RegistryAccess implements HolderLookup.Provider {
    private final Map<String, Item> items;

    public RegistryAccess(Map<String, Item> items) {
        this.items = Map.copyOf(items);
    }

    @Override
    public HolderLookup<Item> items() {
        return id -> Optional.ofNullable(items.get(id));
    }
}
