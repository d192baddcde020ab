// A stand-in for the Paper server: looking up registered entries by id.
package net.minecraft.core;

import java.util.Optional;

import com.mojang.serialization.DynamicOps;
import net.minecraft.resources.RegistryOps;
import net.minecraft.world.item.Item;

/** The entries of one registry, by namespaced id. */
public interface HolderLookup<T> {
    Optional<T> get(String id);

    /** The registries of a running server. */
    interface Provider {
        HolderLookup<Item> items();

        /** Ops over {@code ops} that can resolve registry entries, as item codecs need. */
        default <V> RegistryOps<V> createSerializationContext(DynamicOps<V> ops) {
            return new RegistryOps<>(ops, this);
        }
    }
}
