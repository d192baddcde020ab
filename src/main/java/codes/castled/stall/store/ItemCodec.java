/*
 * Converts platform items to and from StoredItem, so ShopCodec, StockCodec and ShopPersistence
 * depend on no platform. A decode that fails throws ItemDecodeException, and the callers keep the
 * stored data as found instead of dropping it.
 */
package codes.castled.stall.store;

/**
 * The platform's item storage.
 *
 * @param <I> the platform item stack type
 */
public interface ItemCodec<I> {

    /** The stored form of a non-empty item. The stack amount is not part of it. */
    StoredItem encode(I item);

    /**
     * The item back from its stored form.
     *
     * @throws ItemDecodeException when this server can't read it, for example because a newer
     *         version saved it
     */
    I decode(StoredItem stored) throws ItemDecodeException;
}
