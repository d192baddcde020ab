/*
 * Keeps one decoded Inventory per custom-block shop, keyed by shop id and created lazily on first
 * access. Reading prefers the custom_stock/<shop id>.json file and falls back to a string in the
 * block tile's persistent data. markDirty flags an entry; flush and flushAll encode dirty entries,
 * keeping any preserved strings from decoding, and write them through a temp file and an atomic
 * move, while flush also mirrors the text to the tile. dropContents spills the items and removes
 * both stores, and forget evicts an entry without writing it.
 */
package codes.castled.stall.paper;

import codes.castled.stall.config.CustomBlockSpec;
import codes.castled.stall.shop.Shop;
import codes.castled.stall.store.ItemCodec;
import codes.castled.stall.store.StockCodec;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.NamespacedKey;
import org.bukkit.block.Block;
import org.bukkit.block.TileState;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;

/**
 * Stock of custom-block shops. Decoded inventories are kept in memory, flushed to
 * {@code custom_stock/<shop>.json} when dirty (mirrored into the block tile's
 * persistent data as a fallback), and released when dropped or forgotten.
 */
public final class PaperCustomStock {

    /**
     * A single key is used by flush, read and dropContents, so the tile mirror is written, read
     * and cleared under the same name.
     */
    private static final NamespacedKey KEY = Objects.requireNonNull(NamespacedKey.fromString("stall:custom_stock"));

    private final Plugin plugin;
    private final Path directory;
    private final StockCodec<ItemStack> codec;
    /**
     * A concurrent map, so computeIfAbsent runs read at most once for a shop while its entry stays
     * resident.
     */
    private final Map<UUID, Entry> loaded = new ConcurrentHashMap<>();

    /**
     * The inventory is fixed for the entry's life, so edits made to it are what the next flush
     * encodes.
     */
    private static final class Entry {
        final Inventory inventory;
        /**
         * Filled from the decoded stock and written back unchanged on every save.
         */
        List<String> preserved = List.of();
        boolean dirty;

        Entry(Inventory inventory) {
            this.inventory = inventory;
        }
    }

    public PaperCustomStock(Plugin plugin, Path directory, ItemCodec<ItemStack> items) {
        this.plugin = plugin;
        this.directory = directory.resolve("custom_stock");
        this.codec = new StockCodec<>(items, PaperStackRules.INSTANCE);
        try {
            Files.createDirectories(this.directory);
        } catch (IOException ignored) { }
    }

    /** The resident inventory, decoded on first access. */
    public Inventory inventory(Shop<ItemStack> shop, Block block, CustomBlockSpec spec) {
        // The first access builds the entry through read. Later calls return the same Inventory
        // object until dropContents or forget removes the entry.
        Entry entry = loaded.computeIfAbsent(shop.id(), id -> read(shop, block, spec));
        return entry.inventory;
    }

    /**
     * Returns true only on the clean-to-dirty change. It returns false when the shop is not
     * resident or is already dirty, so a caller can react once per batch of edits.
     */
    public boolean markDirty(Shop<ItemStack> shop) {
        var entry = loaded.get(shop.id());
        if (entry == null || entry.dirty) {
            return false;
        }
        entry.dirty = true;
        return true;
    }

    public void flush(Shop<ItemStack> shop, Block block) {
        var entry = loaded.get(shop.id());
        if (entry == null || !entry.dirty) {
            return;
        }
        // The flag is cleared before writing. A failed write is logged, and the entry stays clean
        // until it is marked again.
        entry.dirty = false;
        List<ItemStack> slots = new ArrayList<>(entry.inventory.getSize());
        for (ItemStack stack : entry.inventory.getContents()) {
            // Empty stacks become null slots. Other stacks are cloned, so the encoded snapshot
            // does not share objects with the live inventory.
            slots.add(BukkitItems.isEmpty(stack) ? null : stack.clone());
        }
        String encoded = codec.encode(new StockCodec.Stock<>(slots, entry.preserved));
        try {
            Path file = directory.resolve(shop.id() + ".json");
            Path temp = directory.resolve(shop.id() + ".tmp");
            Files.writeString(temp, encoded);
            // The text goes to a .tmp file first and then replaces the .json in one atomic move,
            // so a reader sees either the old or the new file.
            Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException ex) {
            plugin.getLogger().log(Level.WARNING, "Could not save custom stock for shop " + shop.id(), ex);
        }
        // Mirror the encoded stock into the block's persistent data.
        if (block != null && block.getState() instanceof TileState tile) {
            tile.getPersistentDataContainer().set(KEY, PersistentDataType.STRING, encoded);
            tile.update();
        }
    }

    /** Drops everything at the block, then releases the stock and deletes its file. */
    public void dropContents(Shop<ItemStack> shop, Block block, CustomBlockSpec spec) {
        // Removed first, so the shop has no resident stock afterwards. An unloaded shop is read
        // from file or tile so its items still drop.
        Entry entry = loaded.remove(shop.id());
        if (entry == null) {
            entry = read(shop, block, spec);
        }
        for (ItemStack stack : entry.inventory.getContents()) {
            if (!BukkitItems.isEmpty(stack)) {
                // The offset puts the drop at the block's centre.
                block.getWorld().dropItemNaturally(block.getLocation().add(0.5, 0.5, 0.5), stack);
            }
        }
        try {
            Files.deleteIfExists(directory.resolve(shop.id() + ".json"));
        } catch (IOException ignored) { }
        // The tile mirror goes too, so a later shop on a block that stays reads no dropped stock.
        if (block.getState() instanceof TileState tile) {
            tile.getPersistentDataContainer().remove(KEY);
            tile.update();
        }
    }

    public void forget(UUID shopId) {
        // Unflushed changes in the entry are discarded; a caller that wants them kept must flush
        // first.
        loaded.remove(shopId);
    }

    public void flushAll() {
        // Same encoding and file write as flush for every dirty entry. No Block is at hand here,
        // so the tile mirror is not updated.
        for (var entry : loaded.entrySet()) {
            if (entry.getValue().dirty) {
                entry.getValue().dirty = false;
                List<ItemStack> slots = new ArrayList<>(entry.getValue().inventory.getSize());
                for (ItemStack stack : entry.getValue().inventory.getContents()) {
                    slots.add(BukkitItems.isEmpty(stack) ? null : stack.clone());
                }
                String encoded = codec.encode(new StockCodec.Stock<>(slots, entry.getValue().preserved));
                try {
                    Path file = directory.resolve(entry.getKey() + ".json");
                    Path temp = directory.resolve(entry.getKey() + ".tmp");
                    Files.writeString(temp, encoded);
                    Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING,
                            StandardCopyOption.ATOMIC_MOVE);
                } catch (IOException ex) {
                    plugin.getLogger().log(Level.WARNING, "Could not save custom stock for shop " + entry.getKey(), ex);
                }
            }
        }
    }

    private Entry read(Shop<ItemStack> shop, Block block, CustomBlockSpec spec) {
        // The spec decides the size: decoding is told the size, and at most that many slots are
        // copied. Example: stored 54 slots with a size-27 spec keep slots 0 to 26.
        int size = spec.size();
        Inventory inv = Bukkit.createInventory(null, size, spec.title());
        Entry entry = new Entry(inv);
        String text = null;
        Path file = directory.resolve(shop.id() + ".json");
        if (Files.exists(file)) {
            try {
                text = Files.readString(file);
            } catch (IOException ignored) { }
        }
        // The tile text is used only when the file is missing or could not be read, so the file
        // always wins over the mirror.
        if (text == null && block != null && block.getState() instanceof TileState tile) {
            text = tile.getPersistentDataContainer().get(KEY, PersistentDataType.STRING);
        }
        // Missing or blank text leaves an empty inventory with no preserved strings.
        if (text != null && !text.isBlank()) {
            try {
                StockCodec.Stock<ItemStack> stock = codec.decode(text, size);
                for (int slot = 0; slot < Math.min(size, stock.slots().size()); slot++) {
                    inv.setItem(slot, stock.slots().get(slot));
                }
                entry.preserved = stock.preserved();
            } catch (Exception ex) {
                plugin.getLogger().log(Level.WARNING, "Could not decode stock for custom shop " + shop.id(), ex);
            }
        }
        return entry;
    }
}
