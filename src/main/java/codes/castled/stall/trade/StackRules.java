package codes.castled.stall.trade;

/**
 * The item-stack behavior the transactional core needs, without any platform
 * dependency. Every rule decision in the core goes through this adapter: the
 * core never compares stacks any other way.
 *
 * @param <I> the platform item stack type
 */
public interface StackRules<I> {

    /** Whether the stack counts as empty. */
    boolean isEmpty(I stackItem);

    /**
     * Whether two stacks are the same item, ignoring the stack amount.
     */
    boolean sameItem(I a, I b);

    /** The amount carried by a non-empty stack. */
    int count(I stackItem);

    /**
     * The platform maximum stack size of this stack's item.
     */
    int maxStackSize(I stackItem);

    /** A copy of {@code stackItem} carrying {@code amount} units. */
    I withCount(I stackItem, int amount);
}
