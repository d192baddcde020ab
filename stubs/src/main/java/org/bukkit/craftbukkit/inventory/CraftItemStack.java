// A stand-in for the Paper server: converts between Bukkit item stacks and the game's own.
package org.bukkit.craftbukkit.inventory;

import net.minecraft.nbt.ByteTag;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.Item;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/**
 * Copies a Bukkit stack's material, amount and meta into a game stack and back. Persistent data
 * becomes the custom data compound: byte values as byte tags, strings as string tags.
 */
public final class CraftItemStack {
    private CraftItemStack() {
    }

    /**
     * A null stack throws a NullPointerException here, where the server's asNMSCopy returns the
     * empty game stack.
     */
    public static net.minecraft.world.item.ItemStack asNMSCopy(ItemStack original) {
        net.minecraft.world.item.ItemStack copy = new net.minecraft.world.item.ItemStack(
                new Item(original.getType().getKey().toString()), original.getAmount());
        if (!original.hasItemMeta()) {
            return copy;
        }
        ItemMeta meta = original.getItemMeta();
        copy.setCustomName(meta.getDisplayName());
        copy.setLore(meta.getLore());
        copy.setCustomModelData(meta.hasCustomModelData() ? meta.getCustomModelData() : null);
        copy.setEnchantmentGlintOverride(meta.getEnchantmentGlintOverride());
        PersistentDataContainer data = meta.getPersistentDataContainer();
        if (!data.isEmpty()) {
            CompoundTag custom = new CompoundTag();
            for (NamespacedKey key : data.getKeys()) {
                if (data.has(key, PersistentDataType.BYTE)) {
                    custom.put(key.toString(), new ByteTag(data.get(key, PersistentDataType.BYTE)));
                } else {
                    custom.put(key.toString(), new StringTag(data.get(key, PersistentDataType.STRING)));
                }
            }
            copy.setCustomData(custom);
        }
        if (meta instanceof SkullMeta skull) {
            copy.setProfile(skull.getGameProfile());
        }
        return copy;
    }

    /**
     * A Bukkit stack with the game stack's item, count and components. Components that Bukkit
     * meta cannot hold (custom data other than bytes and strings under valid keys, a profile on
     * anything but a player head) are an IllegalArgumentException.
     */
    public static ItemStack asBukkitMirror(net.minecraft.world.item.ItemStack original) {
        Material material = null;
        for (Material candidate : Material.values()) {
            if (candidate.getKey().toString().equals(original.getItem().id())) {
                material = candidate;
            }
        }
        if (material == null) {
            throw new IllegalArgumentException("No material for item " + original.getItem().id());
        }
        ItemStack stack = new ItemStack(material, original.getCount());
        ItemMeta meta = stack.getItemMeta();
        if (meta == null) {
            return stack;
        }
        meta.setDisplayName(original.getCustomName());
        meta.setLore(original.getLore());
        meta.setCustomModelData(original.getCustomModelData());
        meta.setEnchantmentGlintOverride(original.getEnchantmentGlintOverride());
        if (original.getCustomData() != null) {
            PersistentDataContainer data = meta.getPersistentDataContainer();
            for (String name : original.getCustomData().getAllKeys()) {
                NamespacedKey key = NamespacedKey.fromString(name);
                Tag value = original.getCustomData().get(name);
                if (key == null) {
                    throw new IllegalArgumentException("Not a persistent data key: " + name);
                } else if (value instanceof ByteTag b) {
                    data.set(key, PersistentDataType.BYTE, b.value());
                } else if (value instanceof StringTag s) {
                    data.set(key, PersistentDataType.STRING, s.value());
                } else {
                    throw new IllegalArgumentException("Unsupported persistent data under " + name + ": " + value);
                }
            }
        }
        if (original.getProfile() != null) {
            if (!(meta instanceof SkullMeta skull)) {
                throw new IllegalArgumentException("A profile on " + original.getItem().id());
            }
            skull.setGameProfile(original.getProfile());
        }
        stack.setItemMeta(meta);
        return stack;
    }
}
