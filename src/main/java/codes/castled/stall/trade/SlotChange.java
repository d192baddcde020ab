package codes.castled.stall.trade;

/**
 * One modified inventory slot in a completed trade plan.
 *
 * @param slot  the inventory slot index
 * @param stack the resulting stack, {@code null} for an empty slot
 * @param <I>   the platform item stack type
 */
public record SlotChange<I>(int slot, I stack) {
}
