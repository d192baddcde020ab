package codes.castled.stall.trade;

import java.util.List;

/**
 * The outcome of planning a trade: the exact resulting buyer and stock slots,
 * or the single reason to refuse.
 *
 * @param <I> the platform item stack type
 */
public sealed interface TradePlan<I> permits TradePlan.Success, TradePlan.Failure {

    /**
     * The trade fits. Both change lists contain every slot the trade modifies,
     * resulting stacks included. The lists are copied; the stacks are not.
     */
    record Success<I>(List<SlotChange<I>> buyerChanges, List<SlotChange<I>> stockChanges) implements TradePlan<I> {

        public Success {
            // Copies taken here are unaffected by later changes to the passed lists. List.copyOf
            // throws on a null list or a null element.
            buyerChanges = List.copyOf(buyerChanges);
            stockChanges = List.copyOf(stockChanges);
        }
    }

    /** The trade does not fit. */
    record Failure<I>(TradeFailure reason) implements TradePlan<I> {
    }
}
