/*
 * Drives Ann's barrel shop through its owner menu, its buyer menu and the barrel itself on a
 * started server. It then checks offers, the saved JSON, stock, players' inventories, slot names
 * and the last message each player got. Clicks go through the player API, and the clock is
 * advanced by hand wherever a menu reopens, re-renders or checks distance, so each assertion reads
 * the state after that tick. Small helpers click with a cursor item, pad inventories with stone,
 * list stacks and read slot names.
 */
package codes.castled.stall.paper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import codes.castled.stall.shop.Shop;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Container;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Jobs 16-18 and 29: the owner sets offers in the owner menu and stocks the container, buyers trade
 * through the buyer menu, and menus close when their viewer walks away.
 */
class ShopMenusTest extends OnStallServer {

    /**
     * Ann's shop on the barrel; JUnit runs the base class's startServer first, so stall, ann and
     * barrel exist when start makes it.
     */
    Shop<ItemStack> shop;

    @BeforeEach
    void start() {
        shop = stall.createShop(ann, barrel);
    }

    /**
     * Slot 1 takes the cost and slot 4 the reward of the first offer, as the saved JSON below
     * shows: two diamonds for four bread.
     */
    @Test
    void ownerSetsOffersByClickingWithItemsAndRemovesOneWithTwoDrops() throws Exception {
        put(1, new ItemStack(Material.DIAMOND, 2));
        put(4, new ItemStack(Material.BREAD, 3));
        // With an empty cursor, a left click on the reward raises it by one, which is why three
        // bread are saved as four.
        ann.setItemOnCursor(null);
        ann.click(4, ClickType.LEFT);
        // The emerald starts a second offer that has no reward yet; offers() already counts it.
        put(10, new ItemStack(Material.EMERALD));
        assertEquals(2, shop.offers().size());
        JsonArray offers = saved(shop).getAsJsonArray("offers");
        assertEquals(2, offers.size());
        JsonObject cost = offers.get(0).getAsJsonObject().getAsJsonArray("cost").get(0).getAsJsonObject();
        JsonObject reward = offers.get(0).getAsJsonObject().getAsJsonArray("reward").get(0).getAsJsonObject();
        assertEquals("minecraft:diamond 2", cost.getAsJsonObject("item").get("id").getAsString() + " " + cost.get("amount"));
        assertEquals("minecraft:bread 4", reward.getAsJsonObject("item").get("id").getAsString() + " " + reward.get("amount"));

        ann.setItemOnCursor(null);
        // Two drops on slot 9 in the same tick remove nothing; after 15 ticks one more drop
        // removes an offer, so removal depends on the ticks between drops and not only on their
        // count.
        ann.click(9, ClickType.DROP);
        ann.click(9, ClickType.DROP);
        assertEquals(2, shop.offers().size());
        stall.server.tick(15);
        ann.click(9, ClickType.DROP);
        assertEquals(1, shop.offers().size());
        // saved reads through file, which flushes queued writes first, so the file already holds
        // one offer.
        assertEquals(1, saved(shop).getAsJsonArray("offers").size());
    }

    @Test
    void ownerStocksTheBarrelAndBuyersTradeOrAreTurnedAway() throws Exception {
        // Turning notify-owner on and reloading makes Ann hear of Bob's purchase; the offer costs
        // two diamonds and rewards three bread.
        Path config = root.resolve("plugins/Stall/config.yml");
        Files.writeString(config, Files.readString(config).replace("notify-owner: false", "notify-owner: true"));
        stall.server.dispatchCommand(stall.server.getConsoleSender(), "stall admin reload");
        stall.addOffer(ann, barrel, new ItemStack(Material.DIAMOND, 2), new ItemStack(Material.BREAD, 3));

        // Job 18: a plain right-click opens the barrel itself, and the owner stocks it.
        ann.rightClickBlock(barrel);
        // The open top inventory is the barrel's own inventory, not a menu.
        Inventory stock = ((Container) barrel.getState()).getInventory();
        assertSame(stock, ann.getOpenInventory().getTopInventory());
        ann.setItemOnCursor(new ItemStack(Material.BREAD, 3));
        ann.click(0, ClickType.LEFT);
        ann.closeInventory();

        Player bob = stall.join("Bob");
        bob.getInventory().addItem(new ItemStack(Material.DIAMOND, 5));
        bob.rightClickBlock(barrel);
        // Slot 3 shows the first offer's stock state, and slot 8 buys it.
        assertEquals("§r§aIn stock", name(bob, 3));
        bob.click(8, ClickType.LEFT);
        assertTold(bob, "§aPurchase complete.");
        assertTrue(ann.getMessages().getLast().contains("§aBob bought from your shop at "), ann.getMessages()::toString);
        // Bob ends with 5 − 2 = 3 diamonds plus the three bread; the barrel holds only the two
        // diamonds paid, so the next read says out of stock.
        assertEquals(List.of(new ItemStack(Material.DIAMOND, 3), new ItemStack(Material.BREAD, 3)),
                contents(bob.getInventory()));
        assertEquals(List.of(new ItemStack(Material.DIAMOND, 2)), contents(stock));
        assertEquals("§r§cOut of stock", name(bob, 3));

        // Restocking three bread makes the refusal below come from Cat's single diamond, fewer
        // than the two the offer costs, not from stock.
        stock.addItem(new ItemStack(Material.BREAD, 3));
        Player cat = stall.join("Cat");
        cat.getInventory().addItem(new ItemStack(Material.DIAMOND));
        cat.rightClickBlock(barrel);
        assertEquals("§r§6You can't afford this", name(cat, 3));
        cat.click(8, ClickType.LEFT);
        assertTold(cat, "§cYou don't have everything this trade costs.");
        assertEquals(List.of(new ItemStack(Material.DIAMOND)), contents(cat.getInventory()));
        assertEquals(List.of(new ItemStack(Material.DIAMOND, 2), new ItemStack(Material.BREAD, 3)), contents(stock));
    }

    @Test
    void aBuyIsRefusedWhenTheShopChangedOrEitherSideLacksRoom() {
        // Six bread cover two trades and ten diamonds pay for five, so only menu changes and room
        // can stop Bob.
        stall.addOffer(ann, barrel, new ItemStack(Material.DIAMOND, 2), new ItemStack(Material.BREAD, 3));
        Inventory stock = ((Container) barrel.getState()).getInventory();
        stock.addItem(new ItemStack(Material.BREAD, 6));
        Player bob = stall.join("Bob");
        bob.getInventory().addItem(new ItemStack(Material.DIAMOND, 10));
        bob.rightClickBlock(barrel);

        // A second complete offer grows Bob's menu a tick later; a buy before then is refused.
        ann.setSneaking(true);
        // Sneaking makes Ann's right-click open the owner menu instead of the barrel; bread on
        // slot 13 completes the emerald offer started on slot 10.
        ann.rightClickBlock(barrel);
        put(10, new ItemStack(Material.EMERALD));
        ann.setItemOnCursor(new ItemStack(Material.BREAD));
        ann.click(13, ClickType.LEFT);
        // Bob clicks before the tick that reopens his menu, so his view no longer matches the
        // shop.
        bob.click(8, ClickType.LEFT);
        assertTold(bob, "§cThis shop changed. Check the offer and try again.");
        stall.server.tick(1);
        assertEquals(18, bob.getOpenInventory().getTopInventory().getSize());

        // Open menus re-render every 20 ticks, showing what a buy would meet.
        fill(stock, 27);
        // Stone fills every empty barrel slot around the bread, so the diamonds paid have nowhere
        // to go once the menu re-renders.
        stall.server.tick(20);
        assertEquals("§r§7This shop is full", name(bob, 3));
        bob.click(8, ClickType.LEFT);
        assertTold(bob, "§cThis shop doesn't have room for your payment.");
        // setContents with a one-slot array clears the stone and leaves six bread in slot 0.
        stock.setContents(new ItemStack[] {new ItemStack(Material.BREAD, 6)});
        // Stone fills Bob's 36 slots around his diamonds, leaving no slot for bread.
        fill(bob.getInventory(), 36);
        stall.server.tick(20);
        assertEquals("§r§6Your inventory is full", name(bob, 3));
        bob.click(8, ClickType.LEFT);
        assertTold(bob, "§cYour inventory doesn't have room for this trade.");
        assertEquals(new ItemStack(Material.DIAMOND, 10), bob.getInventory().getItem(0));
        assertEquals(List.of(new ItemStack(Material.BREAD, 6)), contents(stock));
    }

    @Test
    void aBuyerMenuClosesOnceItsViewerWalksMoreThanNineBlocksAway() {
        Player bob = stall.join("Bob");
        bob.rightClickBlock(barrel);
        // At z 8.5 Bob is under nine blocks from the barrel at z 0 along z, so the menu stays open
        // through five ticks.
        bob.setLocation(new Location(stall.world, 2.5, 63, 8.5));
        stall.server.tick(5);
        assertInstanceOf(BuyerMenu.class, bob.getOpenInventory().getTopInventory().getHolder());
        // At z 9.6 he is past nine blocks along z; within five ticks the menu closes and no stall
        // menu is on top.
        bob.setLocation(new Location(stall.world, 2.5, 63, 9.6));
        stall.server.tick(5);
        assertFalse(bob.getOpenInventory().getTopInventory().getHolder() instanceof StallMenu);
    }

    /** The owner clicks a menu slot with {@code stack} on the cursor; the menu reopens at its new size a tick later. */
    private void put(int slot, ItemStack stack) {
        ann.setItemOnCursor(stack);
        ann.click(slot, ClickType.LEFT);
        stall.server.tick(1);
    }

    /** Fills the empty slots among the first {@code slots} with stone. */
    private static void fill(Inventory inventory, int slots) {
        for (int slot = 0; slot < slots; slot++) {
            if (inventory.getItem(slot) == null) {
                inventory.setItem(slot, new ItemStack(Material.STONE, 64));
            }
        }
    }

    /** The stacks in the inventory, slot order, empty slots left out. */
    private static List<ItemStack> contents(Inventory inventory) {
        // getContents gives null for empty slots; dropping them keeps slot order, so list equality
        // checks both items and order.
        return Arrays.stream(inventory.getContents()).filter(Objects::nonNull).toList();
    }

    /** The display name of a slot of what the player has open. */
    private static String name(Player player, int slot) {
        return player.getOpenInventory().getTopInventory().getItem(slot).getItemMeta().getDisplayName();
    }
}
