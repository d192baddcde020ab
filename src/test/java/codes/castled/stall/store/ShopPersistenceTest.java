/*
 * Tests how ShopPersistence loads shop files from a temporary folder into a ShopRegistry and
 * TokenReturns, using the string codec from StockCodecTest. Helpers save shops through a
 * persistence that is closed at once, and the log keeps each warning message so tests can match
 * its start. The cases are a corrupt file, two files for one block, a file with a higher schema
 * number, an offer whose item the codec refuses, and a refunded shop whose file is still on disk.
 */
package codes.castled.stall.store;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import codes.castled.stall.offer.Offer;
import codes.castled.stall.offer.OfferItem;
import codes.castled.stall.offer.OfferSlots;
import codes.castled.stall.shop.Shop;
import codes.castled.stall.shop.ShopLocation;
import codes.castled.stall.shop.ShopRegistry;
import codes.castled.stall.shop.TokenReturns;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Loading shop files: broken and newer files, offers with unreadable items, unfinished archives. */
class ShopPersistenceTest {

    @TempDir
    Path dir;

    final List<String> warnings = new ArrayList<>();
    final StoreLog log = new StoreLog() {
        @Override public void info(String message) { }
        @Override public void warn(String message, Throwable error) { warnings.add(message); }
    };
    final UUID ann = UUID.randomUUID();

    @Test
    void brokenFilesMoveAsideAndNewerOnesStay() throws IOException {
        // good and sameSpot share x 1. The one whose path sorts later is expected to be moved
        // aside, so it is computed by comparing the two paths.
        Shop<String> good = shop(1);
        Shop<String> sameSpot = shop(1);
        save(good, sameSpot);
        Path later = file(file(good).compareTo(file(sameSpot)) < 0 ? sameSpot : good);
        Path broken = dir.resolve("shops/" + UUID.randomUUID() + ".json");
        Files.writeString(broken, "{ not json");
        Shop<String> newer = shop(2);
        save(newer);
        // Sets the schema number to 9; the regex assumes the saved text has "schema": followed by
        // one digit.
        Files.writeString(file(newer), Files.readString(file(newer)).replaceFirst("\"schema\": \\d", "\"schema\": 9"));
        Files.writeString(dir.resolve("returns.json"), "[]");

        ShopRegistry<String> registry = new ShopRegistry<>();
        ShopPersistence.LoadReport report = persistence(false).load(registry, new TokenReturns());

        // The file sorting second at the same block is quarantined too, and so is returns.json.
        assertEquals(new ShopPersistence.LoadReport(1, 2, 1, 0), report);
        // Only the earlier of good and sameSpot loads, so the registry holds one shop.
        assertEquals(1, registry.all().size());
        // Each quarantined file keeps its name under shops/_broken, and nothing is left at its old
        // path.
        for (Path moved : List.of(broken, later, dir.resolve("returns.json"))) {
            assertFalse(Files.exists(moved));
            assertTrue(Files.isRegularFile(dir.resolve("shops/_broken").resolve(moved.getFileName())), moved.toString());
        }
        // The file with the higher schema number stays in place and gets a warning starting with
        // "Left ... alone".
        assertTrue(Files.isRegularFile(file(newer)));
        assertTrue(warnings.stream().anyMatch(line -> line.startsWith("Left " + file(newer) + " alone")));
        assertTrue(warnings.stream().anyMatch(line -> line.startsWith("Could not load " + broken)));
    }

    @Test
    void offerWithUnreadableItemIsKeptHiddenAndWrittenBackUnchanged() throws IOException {
        Shop<String> shop = shop(1);
        shop.addOffer(offer("stone*1", "dirt*1"));
        // This reward is a future: item, which the codec refuses unless readsFuture is true.
        shop.addOffer(offer("stone*1", "future:gem*1"));
        save(shop);
        // The raw JSON of the second offer is captured before loading, to compare with what is
        // written back.
        JsonObject unreadable = json(file(shop)).getAsJsonArray("offers").get(1).getAsJsonObject();

        ShopRegistry<String> registry = new ShopRegistry<>();
        // The same instance is used for saveShop and close, so the write-back is on disk before
        // the file is read.
        ShopPersistence<String> persistence = persistence(false);
        assertEquals(1, persistence.load(registry, new TokenReturns()).unreadableOffers());
        Shop<String> loaded = registry.all().iterator().next();
        assertEquals(1, loaded.offers().size());
        // The only warning is the one for the skipped offer.
        assertEquals(1, warnings.size());

        persistence.saveShop(loaded);
        persistence.close();
        // The hidden offer goes under preservedOffers as JSON equal to the original entry.
        assertEquals(unreadable, json(file(shop)).getAsJsonArray("preservedOffers").get(0));

        // A server that reads the item again gets the offer back.
        ShopRegistry<String> reread = new ShopRegistry<>();
        // With readsFuture true, the preserved entry decodes again and rejoins offers, giving 2.
        persistence(true).load(reread, new TokenReturns());
        assertEquals(2, reread.all().iterator().next().offers().size());
    }

    @Test
    void refundedShopStillOnDiskIsArchivedAtLoad() throws IOException {
        Shop<String> shop = shop(1);
        TokenReturns returns = new TokenReturns();
        // The refund is saved alongside a shop file that still exists, which is the state left by
        // a removal that stopped partway.
        returns.refund(shop);
        try (ShopPersistence<String> persistence = persistence(false)) {
            persistence.saveShop(shop);
            persistence.saveReturns(returns);
        }

        ShopRegistry<String> registry = new ShopRegistry<>();
        TokenReturns restored = new TokenReturns();
        try (ShopPersistence<String> persistence = persistence(false)) {
            // The load counts 0 shops, archives the file to _orphaned with the recovery reason,
            // and keeps the refund, so Ann is owed 1.
            assertEquals(0, persistence.load(registry, restored).shops());
        }
        assertTrue(registry.all().isEmpty());
        assertFalse(Files.exists(file(shop)));
        assertEquals("recovered interrupted orphan removal",
                json(dir.resolve("shops/_orphaned/" + shop.id() + ".json")).get("archive_reason").getAsString());
        assertEquals(1, restored.owed(ann));
    }

    private ShopPersistence<String> persistence(boolean readsFuture) {
        // readsFuture decides whether future: items decode.
        return new ShopPersistence<>(dir, new StockCodecTest.Strings(readsFuture), log);
    }

    /**
     * Each call uses its own persistence and closes it, so the files are written by the time it
     * returns.
     */
    @SafeVarargs
    private void save(Shop<String>... shops) {
        try (ShopPersistence<String> persistence = persistence(false)) {
            for (Shop<String> shop : shops) {
                persistence.saveShop(shop);
            }
        }
    }

    /**
     * Every call draws a new random id, so two shops at the same x differ only in id and file
     * name.
     */
    private Shop<String> shop(int x) {
        return new Shop<>(UUID.randomUUID(), ann, "Ann", new ShopLocation("minecraft:overworld", x, 64, 0), true);
    }

    /**
     * Puts an amount of 2 of cost in the first cost slot and an amount of 1 of reward in the first
     * reward slot.
     */
    private static Offer<String> offer(String cost, String reward) {
        return new Offer<>(UUID.randomUUID(), OfferSlots.<String>empty(true).with(0, new OfferItem<>(cost, 2)),
                OfferSlots.<String>empty(false).with(0, new OfferItem<>(reward, 1)));
    }

    private Path file(Shop<String> shop) {
        return dir.resolve("shops/" + shop.id() + ".json");
    }

    private static JsonObject json(Path file) throws IOException {
        return JsonParser.parseString(Files.readString(file)).getAsJsonObject();
    }
}
