/*
 * Maps the trade planner's stack questions onto Bukkit item stacks, with one shared stateless
 * instance serving every caller.
 */
package codes.castled.stall.paper;

import codes.castled.stall.trade.StackRules;

import org.bukkit.inventory.ItemStack;

/** Bukkit stack rules for the trade planner. */
final class PaperStackRules implements StackRules<ItemStack> {

    static final PaperStackRules INSTANCE = new PaperStackRules();

    private PaperStackRules() {}

    @Override public boolean isEmpty(ItemStack stack) { return BukkitItems.isEmpty(stack); }
    /**
     * isSimilar ignores the amount, so stacks that differ only in size count as the same item.
     */
    @Override public boolean sameItem(ItemStack a, ItemStack b) { return a.isSimilar(b); }
    @Override public int count(ItemStack stack) { return stack.getAmount(); }
    @Override public int maxStackSize(ItemStack stack) { return stack.getMaxStackSize(); }

    @Override
    public ItemStack withCount(ItemStack stack, int count) { return BukkitItems.withCount(stack, count); }
}
