// A stand-in for the Paper server: the game server behind the Bukkit server.
package net.minecraft.server;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.RegistryAccess;
import net.minecraft.world.item.Item;
import org.bukkit.Material;

/** Holds the registries; the item registry has every Material that is an item. */
public class MinecraftServer {
    private RegistryAccess registries;

    public MinecraftServer() {
    }

    public RegistryAccess registryAccess() {
        if (registries == null) {
            Map<String, Item> items = new HashMap<>();
            for (Material material : Material.values()) {
                if (material.isItem()) {
                    String id = material.getKey().toString();
                    items.put(id, new Item(id));
                }
            }
            registries = new RegistryAccess(items);
        }
        return registries;
    }
}
