/*
 * Builds and drives the owner's editing menu for one shop: each row shows an offer with a remove
 * button, its cost and reward slots and a status item. While the owner is under their offer limit,
 * one more blank row is drawn for a new offer. Clicks inside the menu are always cancelled and
 * routed by the slot's role. Cost and reward clicks go to the shared editor, and removal needs a
 * drop-click confirmation. A successful change is handed to shops.edited; anything else, including
 * a click on a menu drawn before the shop's revision moved, just redraws the menu.
 */
package codes.castled.stall.paper;

import codes.castled.stall.config.StallConfig;
import codes.castled.stall.config.StallLang;
import codes.castled.stall.menu.MenuClick;
import codes.castled.stall.menu.RemoveConfirmation;
import codes.castled.stall.menu.ShopMenuLayout;
import codes.castled.stall.offer.Offer;
import codes.castled.stall.offer.OfferItem;
import codes.castled.stall.offer.OfferSlots;
import codes.castled.stall.shop.Shop;

import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;

/** {@link #render} draws every row; refreshing the menu re-renders completely. */
final class OwnerMenu extends StallMenu {

    /**
     * Holds the armed state of a pending removal, keyed by offer id and tick. Every menu click
     * other than a remove press resets it, so the confirmation only completes through remove
     * presses with nothing in between.
     */
    private final RemoveConfirmation removal = new RemoveConfirmation();

    OwnerMenu(PaperShops shops, Player viewer, Shop<ItemStack> shop) {
        // Uses the same row formula as wantedRows, so the rows fixed at construction match what
        // wantedRows reports for an unchanged shop.
        super(shops, viewer, shop,
                ShopMenuLayout.ownerRows(shop.offers().size(), shops.maxOffers(shop.owner(), viewer)),
                shops.lang().text("menu.titles.owner", "owner", shop.ownerName()));
        // Fills the inventory right away, so the menu never shows empty slots before its first
        // click.
        render();
    }

    @Override
    int wantedRows() {
        // Recomputed on every call from the live offer count and this viewer's limit, so it
        // follows added or removed offers and a changed limit.
        return ShopMenuLayout.ownerRows(shop.offers().size(), shops.maxOffers(shop.owner(), viewer));
    }

    @Override
    void handleClick(InventoryClickEvent event) {
        // A menu that the shop registry no longer accepts blocks every click, including clicks in
        // the player's own inventory.
        if (!shops.stillValid(this)) {
            event.setCancelled(true);
            return;
        }
        // Raw slots below the menu's size belong to the menu. They are cancelled first, so no item
        // moves by itself, and the editor alone applies the change using the cursor stack.
        if (isMenuSlot(event.getRawSlot())) {
            event.setCancelled(true);
            clickedMenu(event.getRawSlot(), menuClick(event.getClick()), event.getCursor());
            return;
        }
        // The player's own inventory stays usable, except for shortcut moves.
        switch (event.getAction()) {
            // A shift-click would push items into menu slots, and a double-click collect gathers
            // matching stacks from both inventories. Both are cancelled, while plain pickups stay
            // allowed so the owner can put an item on the cursor before clicking a cost or reward
            // slot.
            case MOVE_TO_OTHER_INVENTORY, COLLECT_TO_CURSOR -> event.setCancelled(true);
            default -> { }
        }
    }

    private void clickedMenu(int slot, MenuClick click, ItemStack cursor) {
        // The revision stored at the last render must match the shop's. If another viewer changed
        // the offers, the slot-to-row mapping may be stale, so the click only redraws.
        if (revision() != shop.revision()) {
            render(); // the shop changed since this menu was drawn
            return;
        }
        // roleOf turns the raw slot into a role plus the offer row and the item index within that
        // side.
        ShopMenuLayout.SlotRole role = ShopMenuLayout.roleOf(slot, rows());
        switch (role.role()) {
            case REMOVE -> clickedRemove(role.row(), click);
            case COST, REWARD -> {
                removal.reset();
                boolean cost = role.role() == ShopMenuLayout.Role.COST;
                // The editor returns true only when it changed the shop. On false the cancelled
                // click still needs a redraw, so the clicked slot shows the shop's real contents
                // again.
                if (shops.editor().click(shop, role.row(), cost, role.index(), click, cursor,
                        shops.maxOffers(shop.owner(), viewer))) {
                    shops.edited(shop);
                } else {
                    render();
                }
            }
            // Status slots and any other slot have no action here; they reset the removal and
            // redraw.
            default -> {
                removal.reset();
                render();
            }
        }
    }

    private void clickedRemove(int row, MenuClick click) {
        // Only a drop click on an existing offer counts. The new-offer row has row ==
        // offers.size() and is rejected here, as is any other click type.
        if (click != MenuClick.DROP || row >= shop.offers().size()) {
            removal.reset();
            render();
            return;
        }
        // press returns true only when this press completes a confirmation within the configured
        // cooldown in ticks. Otherwise the button is armed for this offer and the render below
        // shows it.
        if (removal.press(shop.offers().get(row).id(), shops.currentTick(), shops.config().offerRemoveCooldownTicks())) {
            // The index is valid because the row was checked against the size and the revision was
            // checked in clickedMenu.
            shop.removeOffer(row);
            shops.edited(shop);
        } else {
            render(); // arm the confirm look
        }
    }

    @Override
    void render() {
        beginRender();
        var lang = shops.lang();
        var config = shops.config();
        var planner = shops.planner();
        // Stock is null when the shop has no stock container. The status then shows zero in stock
        // and an empty missing list.
        var stock = shops.stock(shop).map(PaperStock::slots).orElse(null);
        long tick = shops.currentTick();
        var offers = shop.offers();
        for (int row = 0; row < rows(); row++) {
            if (row < offers.size()) {
                Offer<ItemStack> offer = offers.get(row);
                inventory.setItem(ShopMenuLayout.removeSlot(row),
                        MenuItems.removeButton(config, lang, removal.isArmed(offer.id(), tick)));
                drawItems(config, lang, row, offer.costs(), true);
                drawItems(config, lang, row, offer.rewards(), false);
                // Only complete offers are counted against stock. Incomplete offers, or a shop
                // without stock, show 0.
                int inStock = stock != null && offer.isComplete() ? planner.timesInStock(offer, stock) : 0;
                inventory.setItem(ShopMenuLayout.statusSlot(row), MenuItems.ownerStatus(config, lang,
                        offer.isComplete(), inStock,
                        stock == null ? List.of() : planner.missingStock(offer, stock)));
            } else if (row == offers.size() && offers.size() < shops.maxOffers(shop.owner(), viewer)) {
                drawItems(config, lang, row, OfferSlots.empty(true), true);
                drawItems(config, lang, row, OfferSlots.empty(false), false);
                inventory.setItem(ShopMenuLayout.statusSlot(row), MenuItems.newOffer(config, lang));
            }
        }
    }

    private void drawItems(
            StallConfig config,
            StallLang lang,
            int row, OfferSlots<ItemStack> side, boolean cost) {
        // An unset slot (null) on either side is drawn as the configured empty placeholder, so
        // every index of the side gets an item.
        for (int i = 0; i < side.size(); i++) {
            OfferItem<ItemStack> item = side.get(i);
            inventory.setItem(ShopMenuLayout.itemSlot(row, cost, i),
                    item == null ? MenuItems.emptyOfferSlot(config, lang, cost)
                            : MenuItems.editableOfferItem(lang, item, cost));
        }
    }
}
