package codes.castled.stall.menu;

import codes.castled.stall.offer.Offer;
import codes.castled.stall.offer.OfferItem;
import codes.castled.stall.offer.OfferSlots;
import codes.castled.stall.shop.Shop;
import codes.castled.stall.trade.StackRules;

import java.util.Objects;
import java.util.UUID;

/// Pure click-logic for the owner offer table. Minecraft-free: clicks are plain `MenuClick`
/// values and the cursor is the platform item type from `StackRules`, so every branch is
/// unit-testable with fakes. The owner table shows the existing offers plus one row for a *new*
/// offer; clicks on cost slots edit the cost side, clicks on reward slots edit the reward side.
/// All mutations go through the `Shop`.
/// Paper converts slot clicks into `MenuClick` before calling `click`.
public final class OfferEditor<I> {
    private final StackRules<I> rules;

    public OfferEditor(StackRules<I> rules) {
        this.rules = Objects.requireNonNull(rules, "rules");
    }

    /// Applies one owner click at the default offer cap; returns whether anything changed.
    public boolean click(Shop<I> shop, int row, boolean cost, int index, MenuClick click, I cursor) {
        return click(shop, row, cost, index, click, cursor, Shop.MAX_OFFERS);
    }

    /// Applies one owner click. `row` is the offer row (`shop.offers().size()` is the
    /// "new offer" row); `cost` selects cost vs reward; `cursor` is the platform item type on the
    /// player's cursor, or `null` when carrying nothing. `maxOffers` blocks
    /// appending past the offer cap. Returns `false` for out-of-range
    /// rows/slots or no-op clicks.
    public boolean click(Shop<I> shop, int row, boolean cost, int index, MenuClick click, I cursor, int maxOffers) {
        // An empty cursor stack counts as carrying nothing, so it can neither start a new offer
        // nor place an item.
        I held = cursor == null || rules.isEmpty(cursor) ? null : cursor;
        int offerCount = shop.offers().size();
        // Caps the offer count to 1..6 to match the six-row menu, e.g. 10 becomes 6 and 0 becomes
        // 1.
        int cap = Math.clamp(maxOffers, 1, Shop.MAX_OFFERS);
        // A `row` equal to `offerCount` is allowed: it is the new-offer row below the existing
        // offers.
        if (row < 0 || row > offerCount || index < 0 || index >= OfferSlots.capacity(cost)) {
            return false;
        }
        boolean newOffer = row == offerCount;
        if (newOffer && (offerCount >= cap || shop.isFull() || held == null)) {
            // A new row is only added below the cap and when an item is placed into it
            return false;
        }
        // A new offer starts with both sides empty and a fresh random id. It is only stored if the
        // edit changes something.
        Offer<I> offer = newOffer ? new Offer<>(UUID.randomUUID(), OfferSlots.empty(true), OfferSlots.empty(false))
                : shop.offers().get(row);
        OfferSlots<I> side = offer.side(cost);
        OfferSlots<I> edited = edit(side, index, click, held);
        // This check depends on `edit` returning the same `side` instance for every no-op click.
        if (edited == side) {
            // No-op clicks do not rewrite the shop
            return false;
        }
        Offer<I> updated = offer.withSide(cost, edited);
        if (newOffer) {
            shop.addOffer(updated);
        } else if (updated.isEmpty()) {
            // A fully cleared existing offer is removed
            shop.removeOffer(row);
        } else {
            shop.replaceOffer(row, updated);
        }
        return true;
    }

    private OfferSlots<I> edit(OfferSlots<I> side, int index, MenuClick click, I held) {
        OfferItem<I> current = side.get(index);
        if (held != null && (click == MenuClick.LEFT || click == MenuClick.RIGHT)) {
            // With an item on the cursor, LEFT puts the whole stack and RIGHT puts one item.
            int amount = click == MenuClick.LEFT ? rules.count(held) : 1;
            if (current != null && rules.sameItem(current.item(), held)) {
                return increase(side, index, amount);
            }
            // Put/replace: the slot takes at most one stack of the held item.
            I template = rules.withCount(held, 1);
            // For example, a held stack of 64 of an item that stacks to 16 stores 16.
            return side.with(index, new OfferItem<>(template, Math.min(amount, stackSize(template))));
        }
        if (current == null) {
            return side;
        }
        int stack = stackSize(current.item());
        return switch (click) {
            case LEFT -> increase(side, index, 1);
            case RIGHT -> decrease(side, index, 1);
            case SHIFT_LEFT -> increase(side, index, stack);
            case SHIFT_RIGHT -> decrease(side, index, stack);
            case DROP -> side.with(index, null);
            case OTHER -> side;
        };
    }

    private OfferSlots<I> increase(OfferSlots<I> side, int index, int amount) {
        OfferItem<I> current = side.get(index);
        int stack = stackSize(current.item());
        if (current.amount() < stack) {
            return side.with(index, new OfferItem<>(current.item(), Math.min(current.amount() + amount, stack)));
        }
        // Once the clicked slot is full, the extra goes to the first empty slot or the first
        // unfilled slot of the same item on this side. If there is no such slot, nothing changes.
        for (int other = 0; other < side.size(); other++) {
            if (other == index) continue;
            OfferItem<I> slot = side.get(other);
            if (slot == null) {
                return side.with(other, new OfferItem<>(current.item(), Math.min(amount, stack)));
            }
            if (rules.sameItem(slot.item(), current.item()) && slot.amount() < stack) {
                return side.with(other,
                        new OfferItem<>(slot.item(), Math.min(slot.amount() + amount, stack)));
            }
        }
        return side;
    }

    private OfferSlots<I> decrease(OfferSlots<I> side, int index, int amount) {
        OfferItem<I> current = side.get(index);
        // The long math avoids int overflow. The amount never drops below 1, so only DROP empties
        // a slot, e.g. 5 minus a stack of 64 gives 1.
        int target = Math.clamp((long) current.amount() - amount, 1, stackSize(current.item()));
        return target == current.amount() ? side : side.with(index, new OfferItem<>(current.item(), target));
    }

    private int stackSize(I item) {
        // Bounds the stack size to 1..3456, so a zero or negative max stack size can never produce
        // an empty or negative slot.
        return Math.clamp(rules.maxStackSize(item), 1, OfferItem.MAX_AMOUNT);
    }
}
