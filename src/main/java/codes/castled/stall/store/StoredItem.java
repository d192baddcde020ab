/*
 * One item as an ItemCodec stores it: the item's id in plain text, for a reader of the file, and
 * the codec's own data as a string. ShopCodec and StockCodec write both fields and hand them back
 * to the codec unchanged.
 */
package codes.castled.stall.store;

/**
 * An item in its stored form.
 *
 * @param id  the item's type, such as {@code minecraft:diamond}
 * @param nbt everything else about the item, in the codec's own encoding
 */
public record StoredItem(String id, String nbt) {
}
