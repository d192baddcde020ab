package codes.castled.stall.menu;

import codes.castled.stall.offer.OfferSlots;
import codes.castled.stall.shop.Shop;

/// The slot grammar shared by the owner and buyer menus: which function each grid slot has.
/// Minecraft-free so the grammar is testable without a server;
/// the Paper menu uses these indexes when rendering and handling clicks.
///
/// Each offer row has `9` slots: remove button, two cost slots, status panel,
/// three reward slots, an unused slot and the buy button.
public final class ShopMenuLayout {
    /// Slots per menu row.
    public static final int COLUMNS = 9;
    private static final int REMOVE_COLUMN = 0;
    private static final int FIRST_COST_COLUMN = 1;
    private static final int STATUS_COLUMN = 3;
    private static final int FIRST_REWARD_COLUMN = 4;
    private static final int BUY_COLUMN = 8;

    /// What a grid slot *is* in the menu grammar.
    public enum Role {REMOVE, COST, STATUS, REWARD, BUY, NONE}

    /// The classified menu position: the [role](Role) plus the `row` and `index` that locate it.
    /// `index` is the zero-based position along the cost (0-1) or reward (0-2) sub-row;
    /// only cost/reward roles carry one (otherwise `-1`).
    public record SlotRole(Role role, int row, int index) {
        /**
         * Shared result for every slot that has no interactive role.
         */
        static final SlotRole NONE = new SlotRole(Role.NONE, -1, -1);
    }

    private ShopMenuLayout() {}

    /// Buyer rows: one row per offer, at least one and at most six.
    public static int buyerRows(int offerCount) {
        // Zero offers still gives one row, so the menu is never empty.
        return Math.clamp(offerCount, 1, Shop.MAX_OFFERS);
    }

    /// Owner rows: the offer table plus one row to add a *new* offer, at most six rows.
    public static int ownerRows(int offerCount) {
        return ownerRows(offerCount, Shop.MAX_OFFERS);
    }

    /// Like `ownerRows(int)`, with the new-offer row withheld once `offerCount`
    /// reaches `maxOffers` — a full cap then shows only the offer table.
    public static int ownerRows(int offerCount, int maxOffers) {
        int cap = Math.clamp(maxOffers, 1, Shop.MAX_OFFERS);
        // Example: 3 offers under cap 6 gives 4 rows, 6 offers gives 6 rows, and 0 offers gives
        // the single new-offer row.
        return Math.clamp(offerCount < cap ? offerCount + 1 : offerCount, 1, Shop.MAX_OFFERS);
    }

    /// Slot index of `row`'s remove-offer button (leftmost column).
    public static int removeSlot(int row) {
        return row * COLUMNS + REMOVE_COLUMN;
    }

    /// Slot index of cost item `index` (0-1) in `row`'s left sub-row.
    public static int costSlot(int row, int index) {
        // `index` is not checked here. Values outside 0-1 land in the neighbouring columns.
        return row * COLUMNS + FIRST_COST_COLUMN + index;
    }

    /// Slot index of `row`'s status panel item.
    public static int statusSlot(int row) {
        return row * COLUMNS + STATUS_COLUMN;
    }

    /// Slot index of reward item `index` (0-2) in `row`'s right sub-row.
    public static int rewardSlot(int row, int index) {
        return row * COLUMNS + FIRST_REWARD_COLUMN + index;
    }

    /// Slot index of `row`'s buy button.
    public static int buySlot(int row) {
        return row * COLUMNS + BUY_COLUMN;
    }

    /// Slot index of an offer item: cost items on the left sub-row, reward items on the right.
    public static int itemSlot(int row, boolean cost, int index) {
        return cost ? costSlot(row, index) : rewardSlot(row, index);
    }

    /// Classifies `slot` against a `rows`-row menu.
    /// Everything outside the interactive row patterns is [NONE](Role).
    public static SlotRole roleOf(int slot, int rows) {
        // Raw slots outside this menu, such as the player's own inventory, classify as NONE.
        if (slot < 0 || slot >= rows * COLUMNS) {
            return SlotRole.NONE;
        }
        // Example: slot 23 is row 2, column 5, which is reward index 1.
        int row = slot / COLUMNS;
        int column = slot % COLUMNS;
        if (column == REMOVE_COLUMN) {
            return new SlotRole(Role.REMOVE, row, -1);
        }
        if (column == STATUS_COLUMN) {
            return new SlotRole(Role.STATUS, row, -1);
        }
        if (column == BUY_COLUMN) {
            return new SlotRole(Role.BUY, row, -1);
        }
        int costIndex = column - FIRST_COST_COLUMN;
        // Cost columns are 1-2.
        if (costIndex >= 0 && costIndex < OfferSlots.COST_SLOTS && column < STATUS_COLUMN) {
            return new SlotRole(Role.COST, row, costIndex);
        }
        int rewardIndex = column - FIRST_REWARD_COLUMN;
        // Reward columns are 4-6. Column 7 falls through to NONE.
        if (rewardIndex >= 0 && rewardIndex < OfferSlots.REWARD_SLOTS && column < BUY_COLUMN) {
            return new SlotRole(Role.REWARD, row, rewardIndex);
        }
        return SlotRole.NONE;
    }
}
