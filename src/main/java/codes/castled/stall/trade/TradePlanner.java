package codes.castled.stall.trade;

import codes.castled.stall.offer.Offer;
import codes.castled.stall.offer.OfferItem;
import codes.castled.stall.offer.OfferStatus;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Plans all-or-nothing trades over simulated inventories.
 *
 * <ul>
 *   <li>{@link #plan(Offer, int, SlotInventory, SlotInventory)} returns the
 *       exact resulting slots for buyer and stock, or a single failure reason.
 *       The buyer loses payment and gains rewards; the stock loses rewards and
 *       gains payment. Slots are walked in the inventory's removal and
 *       insertion slot order.</li>
 *   <li>Repeated identical requirement entries aggregate into one total per
 *       item by {@link StackRules#sameItem}, multiplied by the requested
 *       times.</li>
 *   <li>Removal considers only stacks matching the item by
 *       {@link StackRules#sameItem}; empty and non-matching slots are
 *       untouched. Payment is removed before rewards are inserted, so a reward
 *       may reuse a slot the payment emptied.</li>
 * </ul>
 *
 * <p>The planner itself is stateless.
 *
 * @param <I> the platform item stack type
 */
public final class TradePlanner<I> {

    private final StackRules<I> rules;

    public TradePlanner(StackRules<I> rules) {
        this.rules = Objects.requireNonNull(rules, "rules");
    }

    /**
     * Plans {@code times} completions of {@code offer}.
     *
     * <p>Validation order is fixed: completeness, then total size, then stock
     * availability, then buyer payment, then buyer inventory fit, and last
     * shop inventory fit.
     *
     * @throws IllegalArgumentException when {@code times < 1}
     */
    public TradePlan<I> plan(Offer<I> offer, int times, SlotInventory<I> buyer, SlotInventory<I> stock) {
        Objects.requireNonNull(offer, "offer");
        if (times < 1) {
            throw new IllegalArgumentException("times must be at least 1, was " + times);
        }
        if (!offer.isComplete()) {
            return new TradePlan.Failure<>(TradeFailure.INCOMPLETE);
        }

        // Totals already include the multiplier, so each distinct item is removed in one pass.
        List<ItemAmount<I>> costs = aggregate(offer.costs().items(), times);
        List<ItemAmount<I>> rewards = aggregate(offer.rewards().items(), times);
        // A total that does not fit in an int is refused before any inventory
        // arithmetic runs.
        if (costs == null || rewards == null) {
            return new TradePlan.Failure<>(TradeFailure.TOO_LARGE);
        }

        // Each workspace copies its inventory's slots. A failed plan is simply discarded and never
        // touches the caller's inventories.
        Workspace<I> buyerSide = new Workspace<>(buyer, rules);
        Workspace<I> stockSide = new Workspace<>(stock, rules);

        List<I> sold = new ArrayList<>();
        // Stock is checked before payment, so OUT_OF_STOCK wins over CANNOT_AFFORD when both
        // apply.
        for (ItemAmount<I> reward : rewards) {
            if (!stockSide.remove(reward, sold)) {
                return new TradePlan.Failure<>(TradeFailure.OUT_OF_STOCK);
            }
        }
        List<I> paid = new ArrayList<>();
        // Payment leaves the buyer before any reward is inserted, so slots the payment emptied can
        // take rewards.
        for (ItemAmount<I> cost : costs) {
            if (!buyerSide.remove(cost, paid)) {
                return new TradePlan.Failure<>(TradeFailure.CANNOT_AFFORD);
            }
        }
        // Each sold chunk is one source slot's worth. Insert splits it across slots if the buyer's
        // limit is smaller.
        for (I stack : sold) {
            if (!buyerSide.insert(stack)) {
                return new TradePlan.Failure<>(TradeFailure.INVENTORY_FULL);
            }
        }
        // Payment inserts into the stock after the rewards reach the buyer.
        for (I stack : paid) {
            if (!stockSide.insert(stack)) {
                return new TradePlan.Failure<>(TradeFailure.SHOP_FULL);
            }
        }
        // Changes are found by comparing each slot against the original, not by tracking edits.
        return new TradePlan.Success<>(buyerSide.changes(), stockSide.changes());
    }

    /**
     * How many complete times the stock can fund on its own — the minimum over
     * the aggregated rewards of the matching stock count divided by the amount,
     * capped at {@code Integer.MAX_VALUE}. An offer without rewards returns
     * {@code 0}.
     */
    public int timesInStock(Offer<I> offer, SlotInventory<I> stock) {
        List<ItemAmount<I>> rewards = aggregate(offer.rewards().items(), 1);
        // A null list means a reward total above Integer.MAX_VALUE, reported here as zero times.
        if (rewards == null || rewards.isEmpty()) {
            return 0;
        }
        // Starting at Integer.MAX_VALUE keeps the final cast exact. With rewards of 3 A and 2 B
        // and stock of 10 A and 3 B, the result is min(3, 1) = 1.
        long times = Integer.MAX_VALUE;
        for (ItemAmount<I> reward : rewards) {
            times = Math.min(times, stock.countMatching(reward.item(), rules) / reward.amount());
        }
        return (int) times;
    }

    /** Aggregate reward units the stock cannot cover. */
    public List<ItemAmount<I>> missingStock(Offer<I> offer, SlotInventory<I> stock) {
        return shortfall(offer.rewards().items(), stock);
    }

    /** Aggregate payment units the buyer cannot cover. */
    public List<ItemAmount<I>> missingPayment(Offer<I> offer, SlotInventory<I> buyer) {
        return shortfall(offer.costs().items(), buyer);
    }

    /** Units of each aggregated item that {@code inventory} lacks for one trade. */
    private List<ItemAmount<I>> shortfall(List<OfferItem<I>> items, SlotInventory<I> inventory) {
        List<ItemAmount<I>> wanted = aggregate(items, 1);
        // A total above Integer.MAX_VALUE yields an empty list here rather than a shortfall.
        if (wanted == null) {
            return List.of();
        }
        List<ItemAmount<I>> missing = new ArrayList<>();
        for (ItemAmount<I> item : wanted) {
            long have = inventory.countMatching(item.item(), rules);
            if (have < item.amount()) {
                // The difference is at most item.amount() when stack counts are non-negative, so
                // the cast cannot overflow.
                missing.add(new ItemAmount<>(item.item(), (int) (item.amount() - have)));
            }
        }
        return missing;
    }

    /** Classifies a single trade of {@code offer}. */
    public OfferStatus status(Offer<I> offer, SlotInventory<I> buyer, SlotInventory<I> stock) {
        // Only the single-trade outcome matters here. Each failure reason maps through
        // OfferStatus.of.
        return switch (plan(offer, 1, buyer, stock)) {
            case TradePlan.Success<I> ignored -> OfferStatus.AVAILABLE;
            case TradePlan.Failure<I> failure -> OfferStatus.of(failure.reason());
        };
    }

    /**
     * Aggregates by {@link StackRules#sameItem}: one entry per distinct
     * item, its amount summed across duplicates and multiplied by {@code
     * times}. Summation happens in a long; a result above {@code
     * Integer.MAX_VALUE} returns {@code null}.
     */
    private List<ItemAmount<I>> aggregate(List<OfferItem<I>> items, int times) {
        List<I> distinct = new ArrayList<>();
        List<Long> amounts = new ArrayList<>();
        for (OfferItem<I> item : items) {
            int existing = -1;
            for (int i = 0; i < distinct.size(); i++) {
                // The first stored entry that sameItem matches absorbs the amount. Its stack stays
                // the representative item.
                if (rules.sameItem(distinct.get(i), item.item())) {
                    existing = i;
                    break;
                }
            }
            // The product of two ints always fits in a long. For example, 64 × 40,000,000 =
            // 2,560,000,000, which is over Integer.MAX_VALUE.
            long amount = (long) item.amount() * times;
            if (existing < 0) {
                distinct.add(item.item());
                amounts.add(amount);
            } else {
                amounts.set(existing, amounts.get(existing) + amount);
            }
        }
        List<ItemAmount<I>> merged = new ArrayList<>(distinct.size());
        for (int i = 0; i < distinct.size(); i++) {
            long amount = amounts.get(i);
            // One oversized total fails the whole aggregate.
            if (amount > Integer.MAX_VALUE) {
                return null;
            }
            merged.add(new ItemAmount<>(distinct.get(i), (int) amount));
        }
        return merged;
    }

    /**
     * One inventory's simulation for a single plan. Slots are walked through
     * {@link SlotInventory#removalOrder()} and {@link
     * SlotInventory#insertionOrder()}, so the resulting slot shape is fully
     * determined by the inventory rather than by list order accidents.
     */
    private static final class Workspace<I> {

        private final SlotInventory<I> original;
        private final StackRules<I> rules;
        private final List<I> slots;

        Workspace(SlotInventory<I> original, StackRules<I> rules) {
            this.original = Objects.requireNonNull(original, "inventory");
            this.rules = rules;
            this.slots = new ArrayList<>(original.size());
            for (int slot = 0; slot < original.size(); slot++) {
                slots.add(original.get(slot));
            }
        }

        /**
         * Removes {@code wanted} from stacks matching it by
         * {@link StackRules#sameItem}, appending removed chunks to
         * {@code taken}. All or nothing: matching units are checked before
         * anything is removed, so a shortfall mutates no slot.
         */
        boolean remove(ItemAmount<I> wanted, List<I> taken) {
            // Counting first keeps removal all-or-nothing: a shortfall returns before any slot
            // changes.
            long available = 0;
            for (I stack : slots) {
                if (stack != null && rules.sameItem(stack, wanted.item())) {
                    available += rules.count(stack);
                }
            }
            if (available < wanted.amount()) {
                return false;
            }
            int remaining = wanted.amount();
            for (int slot : original.removalOrder()) {
                I stack = slots.get(slot);
                if (stack == null || !rules.sameItem(stack, wanted.item())) {
                    continue; // Empty and non-matching slots are untouchable.
                }
                int count = rules.count(stack);
                int take = Math.min(count, remaining);
                // The chunk is built from the slot's own stack, not from wanted.item(), so it
                // keeps that slot's data.
                taken.add(rules.withCount(stack, take));
                // A fully taken slot becomes null, so a later insert can reuse it.
                slots.set(slot, take == count ? null : rules.withCount(stack, count - take));
                remaining -= take;
                if (remaining == 0) {
                    return true;
                }
            }
            // Reached only when no matching stack exists, which the count check above allows only
            // for a zero amount.
            return true;
        }

        /**
         * Inserts {@code stack}: merge into matching stacks up to the smaller
         * of the item's and the inventory's maximum stack size, then fill
         * empty slots in insertion order. Returns whether everything fit.
         */
        boolean insert(I stack) {
            int remaining = rules.count(stack);
            // With an item maximum of 64 and an inventory maximum of 16, stacks are filled to 16.
            int limit = Math.min(rules.maxStackSize(stack), original.maxStackSize());
            if (limit < 1) {
                return false; // A zero limit never accepts anything.
            }
            for (int slot : original.insertionOrder()) {
                I existing = slots.get(slot);
                if (existing == null || !rules.sameItem(existing, stack)) {
                    continue;
                }
                int count = rules.count(existing);
                // Stacks already at or above the limit are left as they are.
                if (count >= limit) {
                    continue;
                }
                int add = Math.min(limit - count, remaining);
                slots.set(slot, rules.withCount(existing, count + add));
                remaining -= add;
                if (remaining == 0) {
                    return true;
                }
            }
            // This second pass runs only once merging is exhausted. Each new stack copies the
            // incoming stack with the amount that fits.
            for (int slot : original.insertionOrder()) {
                if (slots.get(slot) != null) {
                    continue;
                }
                int add = Math.min(limit, remaining);
                slots.set(slot, rules.withCount(stack, add));
                remaining -= add;
                if (remaining == 0) {
                    return true;
                }
            }
            // Slots filled so far stay changed in the workspace, but the caller returns a failure
            // and discards it.
            return false;
        }

        /** The slots whose content differs from the original inventory. */
        List<SlotChange<I>> changes() {
            List<SlotChange<I>> changes = new ArrayList<>();
            for (int slot = 0; slot < slots.size(); slot++) {
                I before = original.get(slot);
                I after = slots.get(slot);
                if (!same(before, after)) {
                    changes.add(new SlotChange<>(slot, after));
                }
            }
            return changes;
        }

        private boolean same(I before, I after) {
            if (before == null || after == null) {
                // Two nulls mean an unchanged empty slot. One null means the slot was filled or
                // emptied.
                return before == after;
            }
            return rules.count(before) == rules.count(after) && rules.sameItem(before, after);
        }
    }
}
