package codes.castled.stall.offer;

import codes.castled.stall.trade.TradeFailure;

/**
 * Whether an offer is worth clicking right now, and why not when it isn't, so a buyer is told what
 * is missing instead of discovering it by trying.
 */
public enum OfferStatus {

    AVAILABLE("In stock"),
    OUT_OF_STOCK("Out of stock"),
    CANNOT_AFFORD("You can't afford this"),
    INVENTORY_FULL("Your inventory is full"),
    SHOP_FULL("This shop is full"),
    INCOMPLETE("Not set up yet"),
    /**
     * The fallback for failures without wording of their own, currently TOO_LARGE.
     */
    UNAVAILABLE("Unavailable");

    private final String label;

    OfferStatus(String label) {
        this.label = label;
    }

    /** The wording to show in the offer's status slot. */
    public String label() {
        return label;
    }

    /** The status an attempt that ended in {@code failure} should present as. */
    public static OfferStatus of(TradeFailure failure) {
        // The switch has no default, so a new TradeFailure constant stops this from compiling
        // until it is mapped. AVAILABLE never comes from a failure.
        return switch (failure) {
            case OUT_OF_STOCK -> OUT_OF_STOCK;
            case CANNOT_AFFORD -> CANNOT_AFFORD;
            case INVENTORY_FULL -> INVENTORY_FULL;
            case SHOP_FULL -> SHOP_FULL;
            case INCOMPLETE -> INCOMPLETE;
            case TOO_LARGE -> UNAVAILABLE;
        };
    }
}
