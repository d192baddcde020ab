/*
 * Thrown by an ItemCodec for an item this server can't read. It is checked so every caller decides
 * what to keep: ShopCodec keeps the offer as raw JSON and StockCodec keeps the stock entry.
 */
package codes.castled.stall.store;

/**
 * A stored item that can't be turned back into an item here.
 */
public final class ItemDecodeException extends Exception {

    public ItemDecodeException(String message) {
        super(message);
    }

    public ItemDecodeException(String message, Throwable cause) {
        super(message, cause);
    }
}
