/*
 * Stores each shop as its own JSON file under shops/ and the token-return records in returns.json.
 * Shop documents go through ShopCodec, and queued writes, deletes and combined archives go through
 * a FileStore. load must run first: it restores the return records, then decodes each shop file,
 * finishes archiving shops that were already refunded, and registers the rest, moving any failing
 * file into shops/_broken. Writes that touch returns.json lock the TokenReturns object before this
 * one, and flush and close drain the FileStore queue.
 */
package codes.castled.stall.store;

import codes.castled.stall.shop.Shop;
import codes.castled.stall.shop.ShopRegistry;
import codes.castled.stall.shop.TokenReturns;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.Stream;

/**
 * Saves and loads shops and the unreturned-token records.
 *
 * <h2>File layout</h2>
 * <pre>
 * returns.json                  // unreturned tokens, keyed by player, and refunded shops
 * shops/
 *   &lt;shopUUID&gt;.json            // one file per shop (see ShopCodec for the layout)
 *   _orphaned/&lt;shopUUID&gt;.json  // archived shops
 *   _broken/                   // files that couldn't be loaded, moved aside
 * </pre>
 */
public final class ShopPersistence<I> implements AutoCloseable {

    private static final String SHOPS = "shops";
    private static final String BROKEN = "_broken";
    private static final String RETURNS = "returns.json";

    /** {@code returns.json} schema. */
    private static final int RETURNS_SCHEMA = 2;

    private final Path directory;
    private final ShopCodec<I> codec;
    /**
     * Does the actual disk work; every save, delete and archive below is handed to it.
     */
    private final FileStore files;
    private final StoreLog log;
    /**
     * Pretty-printed without HTML escaping, so characters such as < and = appear literally in the
     * files.
     */
    private final Gson gson = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    public ShopPersistence(Path directory, ItemCodec<I> items, StoreLog log) {
        this.directory = Objects.requireNonNull(directory, "directory");
        // Created here, so shop encoding and decoding always use the item codec passed to this
        // constructor.
        this.codec = new ShopCodec<>(items);
        this.log = Objects.requireNonNull(log, "log");
        this.files = new FileStore(log);
    }

    public Path directory() {
        return directory;
    }

    /** What a load found, so the caller can report it. */
    public record LoadReport(int shops, int quarantined, int fromNewerVersion, int unreadableOffers) { }

    /** Loads every shop, and the unreturned-token records. */
    public LoadReport load(ShopRegistry<I> registry, TokenReturns returns) {
        // Return records are loaded first because the loop below asks them which shops were
        // already refunded.
        loadReturns(returns);

        int loaded = 0;
        int quarantined = 0;
        int newer = 0;
        int unreadable = 0;
        // Files arrive sorted by name. When two shops claim the same block or sign, the one whose
        // file sorts first is registered and the later one is quarantined.
        for (Path file : shopFiles()) {
            try {
                ShopCodec.Decoded<I> decoded = codec.decode(readJson(file));
                Shop<I> shop = decoded.shop();
                // The id inside must match the file name, because saves, deletes and archives
                // address the file by shop id; a mismatch is treated as malformed and quarantined.
                if (!file.getFileName().toString().equals(shop.id() + ".json")) {
                    throw new ShopDataException(
                            "its file name doesn't match its shop id " + shop.id(), null);
                }
                if (returns.wasRefunded(shop.id())) {
                    // Already refunded but not yet archived: finish the archive.
                    archiveShop(shop, returns, "recovered interrupted orphan removal");
                    continue;
                }
                if (registry.at(shop.location()).isPresent()) {
                    throw new ShopDataException(
                            "another shop is already at " + shop.location(), null);
                }
                if (shop.sign().flatMap(registry::atSign).isPresent()) {
                    throw new ShopDataException(
                            "another shop already uses the sign at " + shop.sign().orElseThrow(), null);
                }
                registry.add(shop);
                loaded++;
                // Only shops that were actually registered add to the unreadable-offer total.
                unreadable += decoded.unreadableOffers();
                if (decoded.unreadableOffers() > 0) {
                    log.warn("Shop " + shop.id() + " at " + shop.location()
                            + " has " + decoded.unreadableOffers()
                            + " offer(s) with items this server can't read. They are kept, but hidden.", null);
                }
            } catch (ShopDataException wholeFile) {
                if (wholeFile.isFromNewerVersion()) {
                    // Intact, just newer than this build: left where it is.
                    newer++;
                    log.warn("Left " + file + " alone: " + wholeFile.getMessage() + ".", null);
                } else {
                    quarantine(file, wholeFile);
                    quarantined++;
                }
            } catch (IOException | RuntimeException broken) {
                quarantine(file, broken);
                quarantined++;
            }
        }
        return new LoadReport(loaded, quarantined, newer, unreadable);
    }

    /** Queues a save of one shop. */
    public synchronized void saveShop(Shop<I> shop) {
        // The shop is encoded while this lock is held, so saves, deletes and archives are handed
        // to the FileStore one at a time.
        files.write(shopFile(shop.id()), gson.toJson(codec.encode(shop)));
    }

    /** Queues removal of a deleted shop's file. */
    public synchronized void deleteShop(Shop<I> shop) {
        files.delete(shopFile(shop.id()));
    }

    /** Queues a save of the unreturned-token records. */
    public void saveReturns(TokenReturns returns) {
        // Locked on the returns first, then on this, in the same order as archiveShop.
        synchronized (returns) {
            synchronized (this) {
                // Holding both locks keeps this write from interleaving with archiveShop, which
                // writes returns.json too.
                files.writeOrdered(directory.resolve(RETURNS), returnsJson(returns));
            }
        }
    }

    /**
     * Writes the returns records together with an archived copy of the shop
     * under {@code _orphaned}, and hands over the shop's own file.
     */
    public void archiveShop(Shop<I> shop, TokenReturns returns, String reason) {
        synchronized (returns) {
            synchronized (this) {
                // The archived copy is the normal shop document plus archive_reason and
                // archived_at; decode ignores those extra fields, so ShopCodec can still read it.
                JsonObject archived = codec.encode(shop);
                archived.addProperty("archive_reason", reason);
                archived.addProperty("archived_at", Instant.now().toString());
                // The returns record, the orphan copy and the shop file to hand over are passed to
                // FileStore in a single call, so the refund record and the archive are queued
                // together.
                files.archive(
                        directory.resolve(RETURNS), returnsJson(returns),
                        directory.resolve(SHOPS).resolve("_orphaned").resolve(shop.id() + ".json"),
                        gson.toJson(archived),
                        shopFile(shop.id()));
            }
        }
    }

    /** The {@code returns.json} document for the given records. */
    private String returnsJson(TokenReturns returns) {
        JsonObject owed = new JsonObject();
        // Player UUIDs become object keys with their owed counts as values; loadReturns parses
        // them back with UUID.fromString.
        returns.snapshot().forEach((player, count) -> owed.addProperty(player.toString(), count));
        JsonObject root = new JsonObject();
        root.addProperty("schema", RETURNS_SCHEMA);
        root.add("owed", owed);
        // Sorted, so the output doesn't depend on set order.
        JsonArray refunded = new JsonArray();
        returns.refundedShops().stream().sorted().forEach(id -> refunded.add(id.toString()));
        root.add("refunded_shops", refunded);
        return gson.toJson(root);
    }

    /** Flushes queued writes. */
    public void flush() {
        files.flush();
    }

    @Override
    public void close() {
        files.close();
    }

    private Path shopFile(UUID id) {
        return directory.resolve(SHOPS).resolve(id + ".json");
    }

    /** Regular {@code .json} files directly in {@code shops/}, sorted. */
    private List<Path> shopFiles() {
        Path shopsDir = directory.resolve(SHOPS);
        // A missing shops directory means there are no shops yet, not an error.
        if (!Files.isDirectory(shopsDir)) {
            return List.of();
        }
        try (Stream<Path> children = Files.list(shopsDir)) {
            // Only direct children are listed, and isRegularFile excludes the _orphaned and
            // _broken directories, so archived and quarantined files are never reloaded.
            return children
                    .filter(p -> p.getFileName().toString().endsWith(".json"))
                    .filter(Files::isRegularFile)
                    .sorted()
                    .toList();
        } catch (IOException onStart) {
            log.warn("Could not list " + shopsDir + "; no shops were loaded.", onStart);
            return List.of();
        }
    }

    private void loadReturns(TokenReturns returns) {
        Path file = directory.resolve(RETURNS);
        if (!Files.isRegularFile(file)) {
            return;
        }
        // A malformed returns.json is moved into shops/_broken like a bad shop file, and loading
        // continues with no records restored.
        try {
            JsonObject root = readJson(file);
            // owed is required: if it is absent, the resulting exception quarantines the whole
            // file.
            JsonObject owed = root.getAsJsonObject("owed");
            var balances = new HashMap<UUID, Integer>();
            owed.entrySet().forEach(entry ->
                    balances.put(UUID.fromString(entry.getKey()), entry.getValue().getAsInt()));
            // The refunded-shop list is optional.
            var refunded = new HashSet<UUID>();
            if (root.has("refunded_shops")) {
                root.getAsJsonArray("refunded_shops")
                        .forEach(e -> refunded.add(UUID.fromString(e.getAsString())));
            }
            // Both sets are restored only after the whole file has parsed, so a bad entry never
            // leaves the returns partly restored.
            returns.restore(balances);
            returns.restoreRefunded(refunded);
        } catch (IOException | RuntimeException broken) {
            // Moved aside, not deleted.
            quarantine(file, broken);
        }
    }

    /** Reads a whole file as a JSON object. */
    private static JsonObject readJson(Path file) throws IOException {
        // Throws a runtime exception if the content isn't JSON or isn't an object; every caller
        // catches it together with IOException.
        return JsonParser.parseString(Files.readString(file)).getAsJsonObject();
    }

    /**
     * Moves an unreadable file aside so startup can continue and the file
     * isn't overwritten later.
     */
    private void quarantine(Path file, Exception reason) {
        Path brokenDir = directory.resolve(SHOPS).resolve(BROKEN);
        try {
            Files.createDirectories(brokenDir);
            Path target = brokenDir.resolve(file.getFileName());
            // Example: if shops/_broken already holds a file with this name, the new one gets the
            // name plus a dot and the current time in milliseconds, so earlier quarantined files
            // are never replaced.
            if (Files.exists(target)) {
                target = brokenDir.resolve(file.getFileName() + "." + System.currentTimeMillis());
            }
            Files.move(file, target);
            log.warn("Could not load " + file + " (" + describe(reason) + "). Moved it to " + target + ".", null);
        } catch (IOException moveFailed) {
            // When the move fails, the file stays where it was, so the next load will try it
            // again.
            log.warn("Could not load " + file + " (" + describe(reason)
                    + "), and could not move it aside.", moveFailed);
        }
    }

    private static String describe(Exception reason) {
        String message = reason.getMessage();
        // Only the first line of the message is logged; a null message falls back to the
        // exception's simple class name.
        return message == null ? reason.getClass().getSimpleName() : message.lines().findFirst().orElse(message);
    }
}
