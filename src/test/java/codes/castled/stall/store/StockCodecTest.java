/*
 * Tests StockCodec, which turns a container's slots into text and back and keeps entries it cannot
 * decode. Strings is both the item codec and the stack rules. An item is "id*count"; encode stores
 * the id and "nbt:" + id, and decode rebuilds the item with count 1, so amounts must come from
 * StockCodec. The tests round-trip a stock at different sizes and with a codec that can read
 * future items, then check which texts are refused.
 */
package codes.castled.stall.store;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import codes.castled.stall.trade.StackRules;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Stock documents: amounts, empty slots, size, kept unreadable entries and refused text. */
class StockCodecTest {

    /** Items are "id*count" strings; an id starting with "future:" can't be read unless allowed. */
    static final class Strings implements ItemCodec<String>, StackRules<String> {
        final boolean readsFuture;

        Strings(boolean readsFuture) {
            this.readsFuture = readsFuture;
        }

        /**
         * Encode drops the count. Decode strips the four-character "nbt:" prefix and adds "*1", so
         * "stone*5" comes back as "stone*1" before StockCodec applies the amount.
         */
        @Override public StoredItem encode(String item) { return new StoredItem(id(item), "nbt:" + id(item)); }

        @Override
        public String decode(StoredItem stored) throws ItemDecodeException {
            // Refusal depends only on the id prefix, so the same stored entry decodes once
            // readsFuture is true.
            if (stored.id().startsWith("future:") && !readsFuture) throw new ItemDecodeException("too new");
            return stored.nbt().substring(4) + "*1";
        }

        /**
         * Items split at the first '*': "stone*5" has id stone and count 5, and any count below 1
         * makes the item empty.
         */
        static String id(String item) { return item.substring(0, item.indexOf('*')); }
        @Override public boolean isEmpty(String item) { return count(item) < 1; }
        @Override public boolean sameItem(String a, String b) { return id(a).equals(id(b)); }
        @Override public int count(String item) { return Integer.parseInt(item.substring(item.indexOf('*') + 1)); }
        @Override public int maxStackSize(String item) { return 64; }
        @Override public String withCount(String item, int amount) { return id(item) + "*" + amount; }
    }

    static StockCodec<String> codec(boolean readsFuture) {
        Strings strings = new Strings(readsFuture);
        return new StockCodec<>(strings, strings);
    }

    @Test
    void roundTripRestoresAmountsAndKeepsUnreadableEntries() throws ShopDataException {
        StockCodec<String> codec = codec(false);
        String text = codec.encode(new StockCodec.Stock<>(
                Arrays.asList("stone*5", null, "future:gem*3", "dirt*0"), List.of()));

        // At size 6, stone keeps 5 and the null slot stays empty. The future gem goes to
        // preserved, and dirt*0 comes back as an empty slot; the list is padded with nulls to 6.
        StockCodec.Stock<String> stock = codec.decode(text, 6);
        assertEquals(Arrays.asList("stone*5", null, null, null, null, null), stock.slots());
        assertEquals(1, stock.preserved().size());
        assertTrue(stock.preserved().get(0).contains("future:gem"));

        // Written back unchanged on the next encode, and still kept after another decode.
        StockCodec.Stock<String> again = codec.decode(codec.encode(stock), 6);
        // Stock equality covers both the slots and the preserved entries.
        assertEquals(stock, again);

        // Once readable, a kept entry returns to the first empty slot with its amount.
        StockCodec.Stock<String> readable = codec(true).decode(codec.encode(again), 2);
        assertEquals(List.of("stone*5", "future:gem*3"), readable.slots());
        assertTrue(readable.preserved().isEmpty());

        // An entry beyond the size with no room left is kept, not dropped.
        StockCodec.Stock<String> smaller = codec.decode(codec.encode(new StockCodec.Stock<>(
                List.of("stone*5", "dirt*7"), List.of())), 1);
        assertEquals(List.of("stone*5"), smaller.slots());
        assertTrue(smaller.preserved().get(0).contains("dirt"));
    }

    @Test
    void refusesOtherTextAndNewerSchemas() {
        StockCodec<String> codec = codec(false);
        // Each text is refused without the newer-version flag: empty text, broken JSON, an array,
        // a schema with no slots, a schema-3 shop document, slots with no schema, and a slot with
        // only an amount.
        for (String text : List.of("", "not json {", "[1]", "{\"schema\":1}",
                "{\"schema\":3,\"id\":\"a shop\",\"offers\":[]}", "{\"slots\":[]}",
                "{\"schema\":1,\"slots\":[{\"amount\":2}]}")) {
            ShopDataException refused = assertThrows(ShopDataException.class, () -> codec.decode(text, 3), text);
            assertFalse(refused.isFromNewerVersion(), text);
        }
        // Schema 2 with a slots array is refused as coming from a newer version, and the exception
        // carries no cause.
        ShopDataException newer = assertThrows(ShopDataException.class,
                () -> codec.decode("{\"schema\":2,\"slots\":[]}", 3));
        assertTrue(newer.isFromNewerVersion());
        assertNull(newer.getCause());
    }
}
