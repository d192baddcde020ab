package codes.castled.stall.offer;

import java.util.Objects;

/**
 * One kind of item inside an offer slot, with how many of it the slot asks for or gives.
 *
 * @param item the item the adapter matches on; the amount below owns the stack size, so this need
 *             not carry one
 * @param amount how many, at least one
 */
public record OfferItem<I>(I item, int amount) {

    /** The most any one slot may hold. */
    public static final int MAX_AMOUNT = 3456;

    public OfferItem {
        Objects.requireNonNull(item, "item");
        // Zero is rejected; an empty slot is a null entry in OfferSlots, not an item with amount
        // 0.
        if (amount < 1 || amount > MAX_AMOUNT) {
            throw new IllegalArgumentException("amount must be 1 to " + MAX_AMOUNT + ", was " + amount);
        }
    }
}
