package codes.castled.stall.offer;

import java.util.Objects;
import java.util.UUID;

/**
 * One thing a shop sells: items named by the cost slots are taken from the buyer and items named by
 * the reward slots are given to them.
 *
 * <p>An offer is complete only once both sides hold something.
 */
public record Offer<I>(UUID id, OfferSlots<I> costs, OfferSlots<I> rewards) {

    public Offer {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(costs, "costs");
        Objects.requireNonNull(rewards, "rewards");
        // Both sides are checked because a side built with the other capacity would still be an
        // OfferSlots. side and withSide rely on the positions matching.
        if (costs.size() != OfferSlots.COST_SLOTS || rewards.size() != OfferSlots.REWARD_SLOTS) {
            throw new IllegalArgumentException(
                    "An offer has " + OfferSlots.COST_SLOTS + " cost slots and "
                            + OfferSlots.REWARD_SLOTS + " reward slots, not "
                            + costs.size() + " and " + rewards.size());
        }
    }

    /** Whether both sides hold something. */
    public boolean isComplete() {
        // isComplete and isEmpty are not opposites: an offer with exactly one side filled is
        // neither.
        return !costs.isEmpty() && !rewards.isEmpty();
    }

    /** Whether both sides are empty, which is a row waiting to be filled. */
    public boolean isEmpty() {
        return costs.isEmpty() && rewards.isEmpty();
    }

    public OfferSlots<I> side(boolean cost) {
        return cost ? costs : rewards;
    }

    public Offer<I> withSide(boolean cost, OfferSlots<I> side) {
        // The id is kept so the edited offer is still the same offer.
        return cost ? new Offer<>(id, side, rewards) : new Offer<>(id, costs, side);
    }
}
