package codes.castled.stall.trade;

/**
 * A quantity of one item, already aggregated to a single total for that item
 * across a whole offer and a requested multiplier.
 *
 * @param item   the item
 * @param amount total units
 * @param <I>    the platform item stack type
 */
public record ItemAmount<I>(I item, int amount) {
}
