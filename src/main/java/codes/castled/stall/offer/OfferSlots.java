package codes.castled.stall.offer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * One side of an offer: a fixed set of slots, each holding an item or empty.
 *
 * <p>Sides are fixed-size and positional because a slot is where an item sits in a menu, and
 * nothing compacts around an empty one.
 */
public final class OfferSlots<I> {

    /** How many kinds of item a buyer may give. */
    public static final int COST_SLOTS = 2;

    /** How many kinds of item a buyer may receive. */
    public static final int REWARD_SLOTS = 3;

    private final List<OfferItem<I>> slots;

    private OfferSlots(List<OfferItem<I>> slots) {
        // This is an unmodifiable view, and with() copies before changing, so a side never changes
        // once built.
        this.slots = Collections.unmodifiableList(slots);
    }

    /** How many slots a side of this kind has. */
    public static int capacity(boolean cost) {
        return cost ? COST_SLOTS : REWARD_SLOTS;
    }

    /** All slots empty. */
    public static <I> OfferSlots<I> empty(boolean cost) {
        return empty(capacity(cost));
    }

    public static <I> OfferSlots<I> costs(List<OfferItem<I>> items) {
        return of(COST_SLOTS, items);
    }

    public static <I> OfferSlots<I> rewards(List<OfferItem<I>> items) {
        return of(REWARD_SLOTS, items);
    }

    private static <I> OfferSlots<I> empty(int size) {
        List<OfferItem<I>> slots = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            // Null marks an empty slot, so the list has its full length from the start.
            slots.add(null);
        }
        return new OfferSlots<>(slots);
    }

    private static <I> OfferSlots<I> of(int capacity, List<OfferItem<I>> items) {
        // Fewer items fill from slot 0 and leave the rest empty: one reward gives [item, null,
        // null].
        if (items.size() > capacity) {
            throw new IllegalArgumentException("This side holds at most " + capacity + " items, not " + items.size());
        }
        OfferSlots<I> side = empty(capacity);
        for (int i = 0; i < items.size(); i++) {
            // Null entries are rejected; an empty slot can only come from passing fewer items.
            side = side.with(i, Objects.requireNonNull(items.get(i), "item"));
        }
        return side;
    }

    public int size() {
        return slots.size();
    }

    /** The item in {@code index}, or {@code null} when the slot is empty. */
    public OfferItem<I> get(int index) {
        return slots.get(index);
    }

    /** The same side with {@code index} set. {@code null} empties the slot. */
    public OfferSlots<I> with(int index, OfferItem<I> item) {
        List<OfferItem<I>> updated = new ArrayList<>(slots);
        // An index outside the side throws, and the size never changes.
        updated.set(index, item);
        return new OfferSlots<>(updated);
    }

    /** The non-empty slots, in order. */
    public List<OfferItem<I>> items() {
        // Positions are lost here, so an index into this list need not match the slot index.
        return slots.stream().filter(Objects::nonNull).toList();
    }

    /** Whether every slot is empty. */
    public boolean isEmpty() {
        return slots.stream().allMatch(Objects::isNull);
    }

    @Override
    public boolean equals(Object other) {
        // Equality compares slot by slot, so [a, null] and [null, a] differ.
        return other instanceof OfferSlots<?> that && slots.equals(that.slots);
    }

    @Override
    public int hashCode() {
        return slots.hashCode();
    }

    @Override
    public String toString() {
        return slots.toString();
    }
}
