/*
 * Converts a Shop to and from a GSON JsonObject, passing each item to the ItemCodec given at
 * construction. encode writes the shop's fields, its offers through encodeOffer and encodeSide,
 * and its preserved offers verbatim, stamping the lowest schema that schemaFor finds sufficient.
 * decode reverses this and rejects schemas above SCHEMA. It also reports how many offers could not
 * be decoded; those are kept as raw JSON strings rather than dropped. Every decode retries the
 * preserved offers, so an offer kept earlier becomes a normal offer once its items decode.
 */
package codes.castled.stall.store;

import codes.castled.stall.offer.Offer;
import codes.castled.stall.offer.OfferItem;
import codes.castled.stall.offer.OfferSlots;
import codes.castled.stall.shop.Shop;
import codes.castled.stall.shop.ShopContainers;
import codes.castled.stall.shop.ShopLocation;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

/**
 * The on-disk representation of a {@link Shop}. It depends on nothing but
 * GSON; items are converted by the supplied {@link ItemCodec}.
 *
 * <h2>Schemas</h2>
 * Files are written in the lowest schema that can represent the shop.
 * <ul>
 *   <li><b>1</b> — barrel container, two reward slots.</li>
 *   <li><b>2</b> — another container, large stock, or a third reward.</li>
 *   <li><b>3</b> — a linked sign.</li>
 * </ul>
 */
public final class ShopCodec<I> {

    /** The newest schema this build writes and reads. */
    public static final int SCHEMA = 3;

    /** Needed for a non-barrel container, large stock or a third reward. */
    private static final int CONTAINER_SCHEMA = 2;

    /** The original layout. */
    static final int FIRST_SCHEMA = 1;

    /**
     * Used by encodeSide and decodeSide for every occupied slot; never null, since the constructor
     * rejects null.
     */
    private final ItemCodec<I> items;

    public ShopCodec(ItemCodec<I> items) {
        this.items = Objects.requireNonNull(items, "items");
    }

    public JsonObject encode(Shop<I> shop) {
        JsonObject root = new JsonObject();
        // The schema is computed from the whole shop, including preserved offers, so a shop with a
        // sign is stamped 3 even when everything else would fit schema 1.
        root.addProperty("schema", schemaFor(shop));
        root.addProperty("id", shop.id().toString());
        root.addProperty("owner", shop.owner().toString());
        root.addProperty("ownerName", shop.ownerName());

        ShopLocation loc = shop.location();
        JsonObject location = new JsonObject();
        location.addProperty("world", loc.world());
        location.addProperty("x", loc.x());
        location.addProperty("y", loc.y());
        location.addProperty("z", loc.z());
        root.add("location", location);
        // Only the sign's coordinates are stored; decode gives the sign the world of the shop's
        // own location.
        shop.sign().ifPresent(sign -> {
            JsonObject s = new JsonObject();
            s.addProperty("x", sign.x());
            s.addProperty("y", sign.y());
            s.addProperty("z", sign.z());
            root.add("sign", s);
        });
        root.addProperty("container", shop.container());
        // largeStock is left out when false, and decode treats a missing value as false, so older
        // files stay readable.
        if (shop.largeStock()) {
            root.addProperty("largeStock", true);
        }
        root.addProperty("tokenConsumed", shop.tokenConsumed());
        root.addProperty("created", shop.created().toString());

        JsonArray offers = new JsonArray();
        for (Offer<I> offer : shop.offers()) {
            offers.add(encodeOffer(offer));
        }
        root.add("offers", offers);

        // Offers whose items couldn't be decoded, written back exactly as found.
        JsonArray preserved = new JsonArray();
        for (String raw : shop.preservedOffers()) {
            // Each preserved string is reparsed into a JSON tree, so it is nested as an object
            // rather than as an escaped string; a string that fails to parse throws out of encode.
            preserved.add(JsonParser.parseString(raw));
        }
        root.add("preservedOffers", preserved);
        return root;
    }

    /**
     * The oldest schema that can represent this shop.
     */
    static int schemaFor(Shop<?> shop) {
        // Example: a barrel shop with no sign whose offers use only reward slots 0 and 1 gets
        // schema 1; changing the container, enabling large stock or filling reward slot 2 gets
        // schema 2. Preserved offers are checked separately because their rewards can't be reached
        // through Offer.
        boolean needsContainers = !ShopContainers.BARREL.equals(shop.container())
                || shop.largeStock()
                || shop.offers().stream().anyMatch(offer -> offer.rewards().get(2) != null)
                || shop.preservedOffers().stream().anyMatch(ShopCodec::hasThirdReward);
        // A sign outranks every other condition, so schema 3 is returned whatever needsContainers
        // is.
        if (shop.sign().isPresent()) {
            return SCHEMA;
        }
        return needsContainers ? CONTAINER_SCHEMA : FIRST_SCHEMA;
    }

    /**
     * Whether a preserved offer holds a third reward. If it doesn't parse,
     * it is assumed to.
     */
    private static boolean hasThirdReward(String rawOffer) {
        try {
            // A missing reward array, or one with at most two entries, counts as no third reward;
            // any parse or cast failure falls through to the catch.
            JsonArray reward = JsonParser.parseString(rawOffer).getAsJsonObject().getAsJsonArray("reward");
            return reward != null && reward.size() > 2;
        } catch (RuntimeException unreadable) {
            // Answering true can only raise the schema, so an unreadable offer is never written
            // under a schema too small to hold it.
            return true;
        }
    }

    /** A decoded shop and how many of its offers couldn't be read. */
    public record Decoded<I>(Shop<I> shop, int unreadableOffers) { }

    /**
     * @throws ShopDataException when the data is malformed or comes from a
     *         newer version.
     */
    public Decoded<I> decode(JsonObject root) throws ShopDataException {
        try {
            // A missing or non-numeric schema field throws inside this try and surfaces as a
            // ShopDataException.
            int schema = root.get("schema").getAsInt();
            if (schema > SCHEMA) {
                throw ShopDataException.fromNewerVersion(schema);
            }

            JsonObject loc = root.getAsJsonObject("location");
            ShopLocation location = new ShopLocation(
                    loc.get("world").getAsString(),
                    loc.get("x").getAsInt(),
                    loc.get("y").getAsInt(),
                    loc.get("z").getAsInt());

            Shop<I> shop = new Shop<>(
                    UUID.fromString(root.get("id").getAsString()),
                    UUID.fromString(root.get("owner").getAsString()),
                    root.get("ownerName").getAsString(),
                    location,
                    root.get("tokenConsumed").getAsBoolean(),
                    Instant.parse(root.get("created").getAsString()));
            // The sign is only read from schema 3 on; the container is optional.
            JsonObject signJson = schema >= 3 ? root.getAsJsonObject("sign") : null;
            if (signJson != null) {
                shop.setSign(new ShopLocation(location.world(),
                        signJson.get("x").getAsInt(),
                        signJson.get("y").getAsInt(),
                        signJson.get("z").getAsInt()));
            }
            JsonElement containerJson = root.get("container");
            if (containerJson != null && !containerJson.isJsonNull()) {
                shop.setContainer(containerJson.getAsString());
            }
            // Only written when enabled.
            JsonElement largeStockJson = root.get("largeStock");
            // Only an explicit true enables large stock; false, null or an absent field leave the
            // shop's default.
            if (largeStockJson != null && !largeStockJson.isJsonNull() && largeStockJson.getAsBoolean()) {
                shop.enableLargeStock();
            }

            List<Offer<I>> offers = new ArrayList<>();
            List<String> preserved = new ArrayList<>();
            for (JsonElement element : root.getAsJsonArray("offers")) {
                JsonObject offerJson = element.getAsJsonObject();
                try {
                    // Only ItemDecodeException is caught per offer. A structural error, such as a
                    // missing id or an oversized side, propagates and fails the whole shop.
                    offers.add(decodeOffer(offerJson));
                } catch (ItemDecodeException undecodable) {
                    // Keep the offer as found instead of dropping it.
                    preserved.add(offerJson.toString());
                }
            }
            // Counts the offers that failed this time; the loop below adds the preserved ones that
            // still fail. Example: three offers with one failing, plus two preserved offers with
            // one still failing, gives 2.
            int unreadable = preserved.size();
            JsonArray alreadyPreserved = root.getAsJsonArray("preservedOffers");
            if (alreadyPreserved != null) {
                for (JsonElement element : alreadyPreserved) {
                    try {
                        // Its items may have become readable since.
                        offers.add(decodeOffer(element.getAsJsonObject()));
                    } catch (ItemDecodeException stillUnreadable) {
                        preserved.add(element.toString());
                        unreadable++;
                    }
                }
            }
            // Offers recovered from the preserved list are placed after the offers that decoded
            // normally.
            shop.restore(offers, preserved);
            return new Decoded<>(shop, unreadable);
        } catch (RuntimeException e) {
            // Any runtime failure, such as a missing field, a bad UUID or timestamp, or an
            // unexpected JSON type, is reported as malformed data with the cause attached.
            throw new ShopDataException("not a valid shop: " + e.getMessage(), e);
        }
    }

    private JsonObject encodeOffer(Offer<I> offer) {
        JsonObject json = new JsonObject();
        json.addProperty("id", offer.id().toString());
        json.add("cost", encodeSide(offer.costs()));
        json.add("reward", encodeSide(offer.rewards()));
        return json;
    }

    private JsonArray encodeSide(OfferSlots<I> slots) {
        // Always at least the first two slots; beyond that, only up to the
        // last one that holds something.
        int written = 2;
        // Example: a side of size 4 with items in slots 0 and 3 gives written = 4 and [item, null,
        // null, item]. With only slot 0 filled, written stays 2 and the result is [item, null].
        for (int slot = 2; slot < slots.size(); slot++) {
            if (slots.get(slot) != null) {
                written = slot + 1;
            }
        }

        JsonArray array = new JsonArray();
        for (int slot = 0; slot < written; slot++) {
            OfferItem<I> slotted = slots.get(slot);
            if (slotted == null) {
                // Keep the position of an empty slot.
                array.add(JsonNull.INSTANCE);
                continue;
            }
            // The item codec's result is flattened into id and nbt strings, which decodeSide reads
            // back into a StoredItem.
            StoredItem stored = items.encode(slotted.item());
            JsonObject item = new JsonObject();
            item.addProperty("id", stored.id());
            item.addProperty("nbt", stored.nbt());
            JsonObject json = new JsonObject();
            json.addProperty("amount", slotted.amount());
            json.add("item", item);
            array.add(json);
        }
        return array;
    }

    private Offer<I> decodeOffer(JsonObject json) throws ItemDecodeException {
        return new Offer<>(
                UUID.fromString(json.get("id").getAsString()),
                decodeSide(json.getAsJsonArray("cost"), true),
                decodeSide(json.getAsJsonArray("reward"), false));
    }

    private OfferSlots<I> decodeSide(JsonArray array, boolean costs) throws ItemDecodeException {
        // The capacity is that of an empty side of the requested kind, chosen by the costs flag.
        OfferSlots<I> slots = OfferSlots.empty(costs);
        if (array.size() > slots.size()) {
            // Rejected rather than truncated.
            throw new IllegalArgumentException(
                    "this side holds at most " + slots.size() + " items");
        }
        // encodeSide writes nulls for empty slots, so array index equals slot index and positions
        // survive a round trip; slots beyond the array's end stay empty.
        for (int slot = 0; slot < array.size(); slot++) {
            JsonElement element = array.get(slot);
            if (element == null || element.isJsonNull()) {
                continue; // nothing in this slot
            }
            JsonObject json = element.getAsJsonObject();
            JsonObject item = json.getAsJsonObject("item");
            // An ItemDecodeException here abandons the whole offer, which decode then keeps as raw
            // JSON.
            I decoded = items.decode(new StoredItem(
                    item.get("id").getAsString(),
                    item.get("nbt").getAsString()));
            // The result of with is reassigned, so each filled slot builds on the slots value from
            // the previous step.
            slots = slots.with(slot, new OfferItem<>(decoded, json.get("amount").getAsInt()));
        }
        return slots;
    }
}
