package codes.castled.stall.paper;

import codes.castled.stall.shop.Shop;
import codes.castled.stall.store.ItemCodec;
import codes.castled.stall.store.ShopDataException;
import codes.castled.stall.store.StockCodec;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.NamespacedKey;
import org.bukkit.block.Block;
import org.bukkit.block.Container;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;

/**
 * The extra items of a shop's large barrel, held in a real, openable {@link Inventory} and saved
 * into the barrel's persistent data.
 */
final class PaperExtraStock {

    /** Slots of the extra stock inventory. */
    static final int SIZE = 27;

    /**
     * The encoded overflow lives as one string under this key in the barrel's persistent data.
     */
    private static final NamespacedKey KEY = Objects.requireNonNull(
            NamespacedKey.fromString("stall:stock"));

    private final Plugin plugin;
    private final StockCodec<ItemStack> codec;
    /**
     * computeIfAbsent runs read at most once per absent shop id, so a barrel is decoded once and
     * then served from memory until its entry is removed.
     */
    private final Map<UUID, Entry> loaded = new ConcurrentHashMap<>();

    /**
     * preserved is written back unchanged with the slots on every flush. A non-null unreadable
     * holds the raw string, and such an entry is never flushed, so the block keeps its data.
     */
    private static final class Entry {
        final Inventory inventory = Bukkit.createInventory(null, SIZE);
        List<String> preserved = List.of();
        String unreadable;
        boolean dirty;
    }

    PaperExtraStock(Plugin plugin, ItemCodec<ItemStack> items) {
        this.plugin = plugin;
        codec = new StockCodec<>(items, PaperStackRules.INSTANCE);
    }

    /** The live overflow inventory, or {@code null} if the block holds stock we refuse to touch. */
    Inventory inventory(Shop<ItemStack> shop, Block barrel) {
        // The entry stays cached even when unreadable, so later calls keep returning null without
        // decoding again.
        var entry = loaded.computeIfAbsent(shop.id(), id -> read(shop, barrel));
        return entry.unreadable == null ? entry.inventory : null;
    }

    /**
     * True when the overflow holds no items and nothing preserved; false for a block stamped with
     * data this version can't read.
     */
    boolean isEmpty(Shop<ItemStack> shop, Block barrel) {
        var entry = loaded.computeIfAbsent(shop.id(), id -> read(shop, barrel));
        if (entry.unreadable != null || !entry.preserved.isEmpty()) return false;
        for (ItemStack stack : entry.inventory.getContents()) if (!BukkitItems.isEmpty(stack)) return false;
        return true;
    }

    /** Marks the overflow as needing a flush; {@code true} the first time since the last one. */
    boolean markDirty(Shop<ItemStack> shop) {
        var entry = loaded.get(shop.id());
        // Only a loaded entry can be marked. The true result comes once per flush cycle, so a
        // caller schedules one flush, not one per change.
        if (entry == null || entry.dirty) return false;
        entry.dirty = true;
        return true;
    }

    /** Writes a changed overflow into the barrel's persistent data. */
    void flush(Shop<ItemStack> shop, Block barrel) {
        var entry = loaded.get(shop.id());
        if (entry == null || !entry.dirty || entry.unreadable != null) return;
        // Cleared before the block check, so a stale entry is dropped here and not retried.
        entry.dirty = false;
        if (!(barrel.getState() instanceof Container container) || !PaperMarkers.carries(barrel, shop)) {
            // The block is no longer this shop's container: forget the stale entry.
            loaded.remove(shop.id());
            return;
        }
        List<ItemStack> slots = new ArrayList<>(SIZE);
        // Empty slots become null and the rest are cloned, so the encoded snapshot shares no
        // stacks with the live inventory.
        for (ItemStack stack : entry.inventory.getContents()) slots.add(BukkitItems.isEmpty(stack) ? null : stack.clone());
        container.getPersistentDataContainer().set(KEY, PersistentDataType.STRING, codec.encode(new StockCodec.Stock<>(slots, entry.preserved)));
        // Without update() the new persistent data stays on the detached state copy and never
        // reaches the block.
        container.update();
    }

    /**
     * Flushes the overflows of the given shops whose block {@code blocks} resolves, and forgets
     * them.
     */
    void unload(Collection<Shop<ItemStack>> shops, Function<Shop<ItemStack>, Optional<Block>> blocks) {
        for (var shop : shops) if (loaded.containsKey(shop.id())) {
            blocks.apply(shop).ifPresent(barrel -> flush(shop, barrel));
            // Removed even when no block resolves, in which case changes made since the last flush
            // are discarded.
            loaded.remove(shop.id());
        }
    }

    /** Spills an overflow to the ground (and forgets it) before its barrel is destroyed. */
    void dropContents(Shop<ItemStack> shop, Block barrel) {
        var entry = loaded.remove(shop.id());
        // An overflow that was never loaded is read from the block, so its items drop as well.
        if (entry == null) entry = read(shop, barrel);
        for (ItemStack stack : entry.inventory.getContents()) if (!BukkitItems.isEmpty(stack)) {
            // The offset centres the drop on the block rather than its corner.
            barrel.getWorld().dropItemNaturally(barrel.getLocation().add(0.5, 0.5, 0.5), stack);
        }
        if (entry.unreadable != null || !entry.preserved.isEmpty()) {
            plugin.getLogger().warning("The large barrel of shop " + shop.id() + " at " + shop.location()
                    + " was broken while holding items this server can't read; they were lost with it.");
        }
    }

    void forget(UUID shop) { loaded.remove(shop); }

    Collection<UUID> loadedShops() { return List.copyOf(loaded.keySet()); }

    private Entry read(Shop<ItemStack> shop, Block barrel) {
        var entry = new Entry();
        String encoded = barrel.getState() instanceof Container container
                ? container.getPersistentDataContainer().get(KEY, PersistentDataType.STRING) : null;
        // A non-container block or a missing key gives an empty, writable overflow.
        if (encoded == null) return entry;
        try {
            var stock = codec.decode(encoded, SIZE);
            // Relies on decode returning exactly SIZE slots, with null for empty ones.
            for (int i = 0; i < SIZE; i++) entry.inventory.setItem(i, stock.slots().get(i));
            entry.preserved = stock.preserved();
        } catch (ShopDataException unreadable) {
            // Unreadable stock is kept untouched and never flushed.
            entry.unreadable = encoded;
            plugin.getLogger().log(Level.WARNING, "The large barrel of shop " + shop.id() + " at " + shop.location()
                    + " holds extra stock this version can't read; it is left untouched.", unreadable);
        }
        return entry;
    }
}
