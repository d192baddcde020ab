/*
 * Converts a block's stock, a fixed number of slots, to and from a JSON string through GSON,
 * passing each item to the ItemCodec given at construction. Amounts are stored beside the item,
 * since the item codec keeps no stack amount, and restored with the StackRules. An entry whose
 * item can't be decoded is kept as raw JSON in the preserved list and written back on every
 * encode, the way ShopCodec keeps offers; every decode retries those entries, so one kept earlier
 * returns to an empty slot once its item decodes. Text that is not a stock document, or one with
 * a schema above SCHEMA, is a ShopDataException.
 */
package codes.castled.stall.store;

import codes.castled.stall.trade.StackRules;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * The stored form of a stock inventory.
 *
 * <pre>
 * {"schema": 1,
 *  "slots": [null, {"amount": 12, "item": {"id": ..., "nbt": ...}}, ...],
 *  "preserved": [{"amount": 3, "item": {...}}, ...]}
 * </pre>
 */
public final class StockCodec<I> {

    /** The newest schema this build writes and reads. */
    public static final int SCHEMA = 1;

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private final ItemCodec<I> items;
    private final StackRules<I> rules;

    public StockCodec(ItemCodec<I> items, StackRules<I> rules) {
        this.items = Objects.requireNonNull(items, "items");
        this.rules = Objects.requireNonNull(rules, "rules");
    }

    /**
     * A stock: its slots, null where empty, and the entries this server couldn't read, as raw JSON.
     */
    public record Stock<I>(List<I> slots, List<String> preserved) { }

    public String encode(Stock<I> stock) {
        JsonObject root = new JsonObject();
        root.addProperty("schema", SCHEMA);
        JsonArray slots = new JsonArray();
        for (I item : stock.slots()) {
            // An empty slot keeps its position as null.
            if (item == null || rules.isEmpty(item)) {
                slots.add(JsonNull.INSTANCE);
                continue;
            }
            StoredItem stored = items.encode(item);
            JsonObject json = new JsonObject();
            json.addProperty("id", stored.id());
            json.addProperty("nbt", stored.nbt());
            JsonObject entry = new JsonObject();
            entry.addProperty("amount", rules.count(item));
            entry.add("item", json);
            slots.add(entry);
        }
        root.add("slots", slots);
        // Written back exactly as found, nested as JSON rather than as escaped strings.
        JsonArray preserved = new JsonArray();
        for (String raw : stock.preserved()) {
            preserved.add(JsonParser.parseString(raw));
        }
        root.add("preserved", preserved);
        return GSON.toJson(root);
    }

    /**
     * Exactly {@code size} slots, null where empty. Entries stored beyond {@code size} and
     * preserved entries go to the first empty slots once they decode; what has no room or doesn't
     * decode is preserved, so nothing stored is dropped.
     *
     * @throws ShopDataException when the text is not a stock document or comes from a newer
     *         version
     */
    public Stock<I> decode(String text, int size) throws ShopDataException {
        try {
            JsonObject root = JsonParser.parseString(text).getAsJsonObject();
            // Slots are required before the schema is looked at, so another kind of document
            // (a shop, whose schema is higher) is refused as malformed, not as newer.
            JsonArray stored = Objects.requireNonNull(root.getAsJsonArray("slots"), "no slots");
            int schema = root.get("schema").getAsInt();
            if (schema > SCHEMA) {
                throw ShopDataException.fromNewerVersion(schema);
            }
            List<I> slots = new ArrayList<>(size);
            List<JsonObject> leftover = new ArrayList<>();
            List<String> preserved = new ArrayList<>();
            for (int slot = 0; slot < size; slot++) {
                JsonElement element = slot < stored.size() ? stored.get(slot) : null;
                I item = null;
                if (element != null && !element.isJsonNull()) {
                    try {
                        item = decodeEntry(element.getAsJsonObject());
                    } catch (ItemDecodeException undecodable) {
                        preserved.add(element.toString());
                    }
                }
                slots.add(item);
            }
            for (int slot = size; slot < stored.size(); slot++) {
                if (!stored.get(slot).isJsonNull()) {
                    leftover.add(stored.get(slot).getAsJsonObject());
                }
            }
            JsonArray alreadyPreserved = root.getAsJsonArray("preserved");
            if (alreadyPreserved != null) {
                alreadyPreserved.forEach(element -> leftover.add(element.getAsJsonObject()));
            }
            for (JsonObject entry : leftover) {
                int free = slots.indexOf(null);
                if (free >= 0) {
                    try {
                        slots.set(free, decodeEntry(entry));
                        continue;
                    } catch (ItemDecodeException stillUnreadable) {
                        // preserved below
                    }
                }
                preserved.add(entry.toString());
            }
            return new Stock<>(slots, preserved);
        } catch (RuntimeException e) {
            // Not JSON, not an object, a missing schema or slots, or an entry of the wrong shape.
            throw new ShopDataException("not a valid stock document: " + e.getMessage(), e);
        }
    }

    private I decodeEntry(JsonObject entry) throws ItemDecodeException {
        JsonObject item = entry.getAsJsonObject("item");
        I decoded = items.decode(new StoredItem(item.get("id").getAsString(), item.get("nbt").getAsString()));
        return rules.withCount(decoded, entry.get("amount").getAsInt());
    }
}
