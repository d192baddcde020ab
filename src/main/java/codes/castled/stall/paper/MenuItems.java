package codes.castled.stall.paper;

import codes.castled.stall.config.StallConfig;
import codes.castled.stall.config.StallLang;
import codes.castled.stall.offer.OfferItem;
import codes.castled.stall.offer.OfferStatus;
import codes.castled.stall.trade.ItemAmount;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

/// Builders for the menu's items — controls, panel icons and their lores.
/// Offer items themselves are the player's trade items, so the offer builders only
/// produce display *clones* of them.
final class MenuItems {
    private MenuItems() {}

    /// Display clone of a buyer-facing offer item: the trade stack with its count clamped to
    /// one stack, and the amount line appended to a *copy* of the item's own lore, so all
    /// other meta stays untouched.
    /// Display-only: clicks resolve against real offers, never this clone.
    static ItemStack offerItem(StallLang lang, OfferItem<ItemStack> item, boolean cost) {
        String key = cost ? "menu.offer-item.buyer-pay" : "menu.offer-item.buyer-get";
        // The lore shows the full offer amount, even when the display stack is clamped smaller.
        return withAmountLine(item, lang.text(key, "amount", String.valueOf(item.amount())), List.of());
    }

    /// Same clone for the owner's edit table: amount line plus the configured edit lore.
    static ItemStack editableOfferItem(StallLang lang, OfferItem<ItemStack> item, boolean cost) {
        String key = cost ? "menu.offer-item.owner-pay" : "menu.offer-item.owner-get";
        return withAmountLine(item, lang.text(key, "amount", String.valueOf(item.amount())),
                BukkitItems.itemLines(lang.lines("menu.offer-item.edit-lore")));
    }

    private static ItemStack withAmountLine(OfferItem<ItemStack> item, String amountLine,
            List<String> extra) {
        // The display count is clamped to one stack, e.g. an amount of 200 of a 64-stack item
        // shows 64 while the lore says 200.
        ItemStack display = BukkitItems.withCount(item.item(),
                Math.clamp(item.amount(), 1, item.item().getMaxStackSize()));
        BukkitItems.editMeta(display, meta -> {
            List<String> existing = meta.getLore();
            // The lore is copied so the trade item's own lore list is never changed. Null lore
            // starts as an empty list.
            List<String> lore = existing == null ? new ArrayList<>() : new ArrayList<>(existing);
            // An empty translated line is skipped, so a language file can hide the amount line.
            if (!amountLine.isEmpty()) {
                lore.add(BukkitItems.itemLine(amountLine));
            }
            lore.addAll(extra);
            meta.setLore(lore);
        });
        return display;
    }

    /// Placeholder for an unfilled offer slot.
    static ItemStack emptyOfferSlot(StallConfig config, StallLang lang, boolean cost) {
        Material material = material(cost ? config.iconEmptyCostSlot() : config.iconEmptyRewardSlot(),
                Material.LIGHT_GRAY_STAINED_GLASS_PANE);
        return named(material,
                BukkitItems.itemLine(lang.text(cost ? "menu.empty-slot.cost-name" : "menu.empty-slot.reward-name")),
                BukkitItems.itemLines(lang.lines("menu.empty-slot.lore")));
    }

    /// The row's remove button; the armed state glows to highlight the confirm press.
    static ItemStack removeButton(StallConfig config, StallLang lang, boolean armed) {
        Material material = material(config.iconRemoveButton(), Material.BARRIER);
        ItemStack stack = named(material,
                BukkitItems.itemLine(lang.text(armed ? "menu.remove-button.armed-name" : "menu.remove-button.name")),
                BukkitItems.itemLines(lang.lines(armed ? "menu.remove-button.armed-lore" : "menu.remove-button.lore")));
        if (armed) {
            // The glint is forced on only for the armed state, which highlights the confirming
            // press.
            BukkitItems.editMeta(stack, meta -> meta.setEnchantmentGlintOverride(true));
        }
        return stack;
    }

    /// Owner status panel: a plain incomplete icon for partially edited rows, otherwise the
    /// stock status icon so the owner sees how often the offer can trade.
    static ItemStack ownerStatus(StallConfig config, StallLang lang, boolean complete, int timesInStock,
            List<ItemAmount<ItemStack>> missingStock) {
        if (!complete) {
            Material material = material(config.iconStatusIncomplete(), Material.GRAY_STAINED_GLASS_PANE);
            return named(material, BukkitItems.itemLine(lang.text("menu.owner-incomplete.name")),
                    BukkitItems.itemLines(lang.lines("menu.owner-incomplete.lore")));
        }
        // Owner rows only distinguish in stock from out of stock. Buyer-side states such as
        // CANNOT_AFFORD never appear here.
        return status(config, lang, timesInStock == 0 ? OfferStatus.OUT_OF_STOCK : OfferStatus.AVAILABLE,
                timesInStock, missingStock);
    }

    /// Panel item for the owner's new-offer row.
    static ItemStack newOffer(StallConfig config, StallLang lang) {
        Material material = material(config.iconStatusNewOffer(), Material.WHITE_STAINED_GLASS_PANE);
        return named(material, BukkitItems.itemLine(lang.text("menu.new-offer.name")),
                BukkitItems.itemLines(lang.lines("menu.new-offer.lore")));
    }

    /// Status panel for a complete offer: status icon plus the status line, the stock count
    /// and, when given, the list of missing items.
    static ItemStack status(StallConfig config, StallLang lang, OfferStatus status, int timesInStock,
            List<ItemAmount<ItemStack>> missing) {
        // Both switches cover every OfferStatus, so a new status constant needs a fallback and an
        // icon key.
        Material fallback = switch (status) {
            case AVAILABLE -> Material.LIME_STAINED_GLASS_PANE;
            case OUT_OF_STOCK -> Material.RED_STAINED_GLASS_PANE;
            case CANNOT_AFFORD, INVENTORY_FULL -> Material.ORANGE_STAINED_GLASS_PANE;
            case SHOP_FULL, INCOMPLETE, UNAVAILABLE -> Material.GRAY_STAINED_GLASS_PANE;
        };
        String iconKey = switch (status) {
            case AVAILABLE -> config.iconStatusAvailable();
            case OUT_OF_STOCK -> config.iconStatusOutOfStock();
            case CANNOT_AFFORD -> config.iconStatusCannotAfford();
            case INVENTORY_FULL -> config.iconStatusInventoryFull();
            case SHOP_FULL -> config.iconStatusShopFull();
            case INCOMPLETE -> config.iconStatusIncomplete();
            case UNAVAILABLE -> config.iconStatusUnavailable();
        };
        Material material = material(iconKey, fallback);
        // The singular text is used only for exactly 1. Zero uses the plural text.
        String stock = timesInStock == 1
                ? lang.text("menu.status.stock-one", "count", "1")
                : lang.text("menu.status.stock-many", "count", String.valueOf(timesInStock));
        List<String> lore = new ArrayList<>();
        if (!stock.isEmpty()) {
            lore.add(BukkitItems.itemLine(stock));
        }
        if (!missing.isEmpty()) {
            // OUT_OF_STOCK lists missing stock. Any other status with a non-empty list is treated
            // as missing payment.
            String header = lang.text(status == OfferStatus.OUT_OF_STOCK
                    ? "menu.status.missing-stock-header" : "menu.status.missing-payment-header");
            if (!header.isEmpty()) {
                lore.add(BukkitItems.itemLine(header));
            }
            for (ItemAmount<ItemStack> item : missing) {
                lore.add(BukkitItems.itemLine(lang.text("menu.status.missing-item",
                        "amount", String.valueOf(item.amount()), "item", BukkitItems.name(item.item()))));
            }
        }
        // The menu only passes a missing list for OUT_OF_STOCK or CANNOT_AFFORD.
        return named(material, BukkitItems.itemLine(lang.status(status)), lore);
    }

    /// Buyer buy button: the available icon carries the buy lore,
    /// every other state is a plain disabled button showing only its status line.
    static ItemStack buyButton(StallConfig config, StallLang lang, OfferStatus status) {
        boolean available = status == OfferStatus.AVAILABLE;
        Material fallback = available ? Material.LIME_DYE : Material.GRAY_DYE;
        Material material = material(available ? config.iconBuyAvailable() : config.iconBuyUnavailable(), fallback);
        // Unavailable buttons get the status line as their name and no lore.
        return named(material, BukkitItems.itemLine(
                        available ? lang.text("menu.buy-button.name") : lang.status(status)),
                available ? BukkitItems.itemLines(lang.lines("menu.buy-button.lore")) : List.of());
    }

    private static Material material(String id, Material fallback) {
        if (id == null || id.isBlank()) {
            return fallback;
        }
        // The id is normalised, e.g. " Minecraft:Oak_Log " becomes "oak_log".
        String clean = id.trim().toLowerCase(Locale.ROOT);
        if (clean.startsWith("minecraft:")) {
            clean = clean.substring("minecraft:".length());
        }
        Material matched = Material.matchMaterial(clean);
        // Unknown ids, materials without an item form and air all fall back to the default.
        return matched == null || !matched.isItem() || matched.isAir() ? fallback : matched;
    }

    private static ItemStack named(Material material, String name, List<String> lore) {
        ItemStack stack = new ItemStack(material);
        BukkitItems.editMeta(stack, meta -> {
            meta.setDisplayName(name);
            // An empty lore leaves the item's lore unset instead of writing an empty list.
            if (!lore.isEmpty()) {
                meta.setLore(lore);
            }
        });
        return stack;
    }
}
