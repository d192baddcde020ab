package codes.castled.stall.trade;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * An inventory as the transactional core sees it: a fixed number of numbered
 * slots, each holding one stack or {@code null}.
 *
 * <p>Each inventory carries its own removal and insertion slot order:
 *
 * <ul>
 *   <li>{@link #removalOrder()} — ascending slot index, or for player
 *       storage the slots after the hotbar first and the hotbar last.</li>
 *   <li>{@link #insertionOrder()} — slot-index ascending for every inventory.
 *       Merging fills slots in index order; new stacks go to the first
 *       empty slot.</li>
 * </ul>
 *
 * @param <I> the platform item stack type
 */
public final class SlotInventory<I> {

    private static final int HOTBAR_SIZE = 9;

    private final List<I> slots;
    private final int maxStackSize;
    private final int[] removalOrder;
    private final int[] insertionOrder;

    private SlotInventory(List<I> slots, int maxStackSize, int[] removalOrder, int[] insertionOrder) {
        if (maxStackSize < 1) {
            throw new IllegalArgumentException("maxStackSize must be at least 1, was " + maxStackSize);
        }
        this.slots = slots;
        this.maxStackSize = maxStackSize;
        this.removalOrder = removalOrder;
        this.insertionOrder = insertionOrder;
    }

    /**
     * An inventory with the same slot order for removal and insertion —
     * ascending slot index. Empty slots are normalized to {@code null}.
     */
    public static <I> SlotInventory<I> of(List<I> stacks, StackRules<I> rules, int maxStackSize) {
        List<I> normalized = normalize(stacks, rules);
        int[] order = ascending(normalized.size());
        // Removal and insertion get separate arrays, so the two orders never alias, even though
        // the accessors hand out the arrays themselves.
        return new SlotInventory<>(normalized, maxStackSize, order, order.clone());
    }

    /**
     * A player-storage inventory for use as a buyer.
     *
     * <p>Removal order: every slot after the hotbar in index order, then the
     * hotbar slots {@code 0..8} (clamped to the inventory size).
     *
     * <p>Insertion order: slot-index ascending (see class docs).
     */
    public static <I> SlotInventory<I> playerStorage(List<I> stacks, StackRules<I> rules, int maxStackSize) {
        List<I> normalized = normalize(stacks, rules);
        int size = normalized.size();
        // Clamping lets inventories smaller than a hotbar work. With 5 slots, removal is just
        // 0..4.
        int hotbar = Math.min(HOTBAR_SIZE, size);
        int[] removal = new int[size];
        int next = 0;
        // With 36 slots, removal runs 9..35 and then 0..8.
        for (int slot = hotbar; slot < size; slot++) {
            removal[next++] = slot;
        }
        for (int slot = 0; slot < hotbar; slot++) {
            removal[next++] = slot;
        }
        return new SlotInventory<>(normalized, maxStackSize, removal, ascending(size));
    }

    /** Number of slots, fixed for the lifetime of the inventory. */
    public int size() {
        return slots.size();
    }

    /** The stack in {@code slot}, possibly {@code null} for an empty slot. */
    public I get(int slot) {
        return slots.get(slot);
    }

    /**
     * The inventory's own maximum stack size. A stack's rule maximum and this
     * value combine by minimum.
     */
    public int maxStackSize() {
        return maxStackSize;
    }

    /**
     * Units of items matching {@code item} by {@link StackRules#sameItem}.
     */
    public long countMatching(I item, StackRules<I> rules) {
        // Summed in a long because many full stacks together can exceed an int.
        long total = 0;
        for (I stack : slots) {
            if (stack != null && rules.sameItem(stack, item)) {
                total += rules.count(stack);
            }
        }
        return total;
    }

    /**
     * Returns the internal array without copying, so callers must not modify it.
     */
    int[] removalOrder() {
        return removalOrder;
    }

    /**
     * Returns the internal array without copying, so callers must not modify it.
     */
    int[] insertionOrder() {
        return insertionOrder;
    }

    private static <I> List<I> normalize(List<I> stacks, StackRules<I> rules) {
        Objects.requireNonNull(stacks, "stacks");
        List<I> normalized = new ArrayList<>(stacks.size());
        for (I stack : stacks) {
            // Empty stacks become null, so the rest of the core only ever checks for null.
            normalized.add(stack == null || rules.isEmpty(stack) ? null : stack);
        }
        // The slots never change after construction. Planning works on a copy held by its own
        // workspace.
        return Collections.unmodifiableList(normalized);
    }

    private static int[] ascending(int size) {
        int[] order = new int[size];
        for (int slot = 0; slot < size; slot++) {
            order[slot] = slot;
        }
        return order;
    }
}
