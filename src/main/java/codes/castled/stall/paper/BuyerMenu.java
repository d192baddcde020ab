/*
 * Shows a buyer the shop's complete offers, one menu row each, and forwards buy presses for the
 * shown offers to PaperShops. Each render clears the menu, fills rowOffers with the ids of the
 * drawn rows and computes each row's status from the viewer's inventory and the shop stock. Click
 * handling only reads rowOffers, so it depends on render having run first; every click and drag is
 * cancelled, so nothing in the menu can be moved.
 */
package codes.castled.stall.paper;

import codes.castled.stall.config.StallLang;
import codes.castled.stall.menu.ShopMenuLayout;
import codes.castled.stall.offer.Offer;
import codes.castled.stall.offer.OfferItem;
import codes.castled.stall.offer.OfferStatus;
import codes.castled.stall.shop.Shop;
import codes.castled.stall.trade.ItemAmount;
import codes.castled.stall.trade.SlotInventory;
import codes.castled.stall.trade.TradePlanner;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.ItemStack;

/// The buyer menu. Rendering is read-only:
/// every slot is locked, the layout follows the [slot grammar](codes.castled.stall.menu.ShopMenuLayout),
/// and the buy button runs the trade through [PaperShops].
final class BuyerMenu extends StallMenu {
    /// Top-to-bottom row -> offer id, refilled on every render, so buying targets the offer
    /// shown on the clicked row by its id.
    private final List<UUID> rowOffers = new ArrayList<>();

    BuyerMenu(PaperShops shops, Player viewer, Shop<ItemStack> shop) {
        // The row count comes from complete offers only, clamped to at least one, so a shop with
        // no complete offers still opens a one-row menu.
        super(shops, viewer, shop, ShopMenuLayout.buyerRows(shop.completeOffers().size()),
                shops.lang().text("menu.titles.buyer", "owner", shop.ownerName()));
        // Render fills rowOffers; until it runs, no buy press can resolve to an offer.
        render();
    }

    @Override
    int wantedRows() {
        // Uses the same formula as the constructor, so both agree on the row count.
        return ShopMenuLayout.buyerRows(shop.completeOffers().size());
    }

    @Override
    void handleClick(InventoryClickEvent event) {
        // The event is cancelled before any check, so ignored clicks also leave every slot
        // untouched.
        event.setCancelled(true);
        int slot = event.getRawSlot();
        // Only plain left and right clicks go on; shift, drop and other click types stop here.
        if (!(isMenuSlot(slot) && (event.getClick() == ClickType.LEFT || event.getClick() == ClickType.RIGHT))) {
            return;
        }
        ShopMenuLayout.SlotRole role = ShopMenuLayout.roleOf(slot, rows());
        // In an empty shop the menu has one row but rowOffers is empty, so a buy press on row 0
        // fails this check.
        if (role.role() == ShopMenuLayout.Role.BUY && role.row() < rowOffers.size()) {
            // Only rows that show an offer can buy.
            shops.buy(this, rowOffers.get(role.row()));
        }
        // All other slots are locked for buyers.
    }

    @Override
    void handleDrag(InventoryDragEvent event) {
        // The menu is fully locked for buyers.
        event.setCancelled(true);
    }

    @Override
    void render() {
        beginRender();
        // Clearing first drops ids of offers that have since been removed, so a row never maps to
        // a stale offer.
        rowOffers.clear();
        StallLang lang = shops.lang();
        TradePlanner<ItemStack> planner = shops.planner();
        SlotInventory<ItemStack> buyer = PaperShops.buyerSlots(viewer);
        // Without stock this is null, which makes the row UNAVAILABLE with a stock count of zero.
        SlotInventory<ItemStack> stock = shops.stock(shop).map(PaperStock::slots).orElse(null);
        List<Offer<ItemStack>> offers = shop.completeOffers();
        // Offers past the current row count are not drawn, keeping every slot index inside the
        // inventory.
        for (int row = 0; row < Math.min(offers.size(), rows()); row++) {
            Offer<ItemStack> offer = offers.get(row);
            rowOffers.add(offer.id());
            for (boolean cost : new boolean[] {true, false}) {
                List<OfferItem<ItemStack>> items = offer.side(cost).items();
                for (int i = 0; i < items.size(); i++) {
                    inventory.setItem(ShopMenuLayout.itemSlot(row, cost, i),
                            MenuItems.offerItem(lang, items.get(i), cost));
                }
            }
            OfferStatus status = stock == null
                    ? OfferStatus.UNAVAILABLE
                    : planner.status(offer, buyer, stock);
            int inStock = stock == null ? 0 : planner.timesInStock(offer, stock);
            // Only out-of-stock and cannot-afford rows list missing items; every other status gets
            // an empty list, so no missing lines appear.
            List<ItemAmount<ItemStack>> missing = switch (status) {
                case OUT_OF_STOCK -> planner.missingStock(offer, stock);
                case CANNOT_AFFORD -> planner.missingPayment(offer, buyer);
                default -> List.of();
            };
            inventory.setItem(ShopMenuLayout.statusSlot(row),
                    MenuItems.status(shops.config(), lang, status, inStock, missing));
            inventory.setItem(ShopMenuLayout.buySlot(row),
                    MenuItems.buyButton(shops.config(), lang, status));
        }
    }
}
