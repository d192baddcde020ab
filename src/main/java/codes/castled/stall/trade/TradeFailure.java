/*
 * Lists the reasons a trade plan can be refused, each constant carrying the fixed display text
 * that message() returns.
 */
package codes.castled.stall.trade;

/**
 * Why a trade cannot be planned, with its display text.
 */
public enum TradeFailure {

    OUT_OF_STOCK("This shop is out of stock for that trade."),
    CANNOT_AFFORD("You don't have everything this trade costs."),
    INVENTORY_FULL("Your inventory doesn't have room for this trade."),
    SHOP_FULL("This shop doesn't have room for your payment."),
    INCOMPLETE("That offer isn't set up yet."),
    /**
     * Returned when an aggregated cost or reward total exceeds Integer.MAX_VALUE.
     */
    TOO_LARGE("That trade is too large.");

    private final String message;

    TradeFailure(String message) {
        this.message = message;
    }

    public String message() {
        return message;
    }
}
