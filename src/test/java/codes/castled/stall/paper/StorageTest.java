/*
 * Runs a real server through StallServer to check that shops survive a restart and are matched
 * against the blocks in the world. The first test builds a shop with two offers and a sign,
 * restarts, and checks that the shop and its offers came back. It then trades against the reloaded
 * shop, and finally edits one offer on disk so that it is hidden but kept. The second test
 * replaces shop barrels in an unloaded chunk and in a loaded chunk. It then checks that both shops
 * are archived and that their tokens are owed back to the owner. The third test checks that a shop
 * on a barrel without its marker is paused until the owner sneak-clicks it.
 */
package codes.castled.stall.paper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import codes.castled.stall.menu.ShopMenuLayout;
import codes.castled.stall.offer.Offer;
import codes.castled.stall.shop.Shop;
import codes.castled.stall.shop.ShopLocation;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.Container;
import org.bukkit.block.sign.Side;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 27 and 28: shops saved and loaded across a restart, and reconciled against their blocks. */
class StorageTest {

    /**
     * Both test items have a display name and lore, so isSimilar in the asserts compares meta and
     * not just material. Offer 0 costs a gem and pays a loaf; offer 1 is the reverse.
     */
    @Test
    void shopComesBackAfterRestartAndTrades(@TempDir Path root) throws Exception {
        StallServer server = StallServer.start(root);
        Player ann = server.join("Ann");
        Block barrel = server.block(2, 0, Material.BARREL);
        Shop<ItemStack> made = server.createShop(ann, barrel);
        ItemStack gem = named(Material.EMERALD, "Gem", "Cut by Ann");
        ItemStack loaf = named(Material.BREAD, "Loaf", "Fresh");
        server.addOffer(ann, barrel, gem, loaf);
        server.addOffer(ann, barrel, loaf, gem);
        // The wall sign goes at x 3, next to the barrel at x 2. After the restart, this exact
        // position is expected back as the shop's sign.
        Block sign = server.world.getBlockAt(3, 64, 0);
        ann.placeBlock(sign, Material.OAK_WALL_SIGN.createBlockData());
        ann.writeSign(sign, Side.FRONT, "[Stall]");
        // The five loaves added to the barrel after this click are the stock that offer 0 pays out
        // when Bob buys after the restart.
        ann.rightClickBlock(barrel);
        ((Container) barrel.getState()).getInventory().addItem(BukkitItems.withCount(loaf, 5));

        // restart stops this server and starts a new one on the same folder, so everything
        // asserted below must have come from disk.
        server = server.restart();
        Shop<ItemStack> back = server.shops().shopAt(barrel).orElseThrow();
        assertEquals(made.id(), back.id());
        assertEquals(made.owner(), back.owner());
        // The shop was created by using up a token, and tokenConsumed is expected to still be true
        // after the reload.
        assertTrue(back.tokenConsumed());
        assertEquals(new ShopLocation("minecraft:overworld", 3, 64, 0), back.sign().orElseThrow());
        List<Offer<ItemStack>> offers = back.offers();
        assertEquals(2, offers.size());
        // Offer order is kept: offer 0 still costs the gem and offer 1 still rewards it.
        assertTrue(offers.get(0).costs().get(0).item().isSimilar(gem));
        assertTrue(offers.get(1).rewards().get(0).item().isSimilar(gem));

        Player bob = server.join("Bob");
        // Bob holds exactly one gem, the cost of offer 0. Buying moves it into the barrel and
        // moves one loaf to Bob, so the counts are 1 loaf and 0 gems for Bob and 1 gem in the
        // barrel.
        bob.getInventory().addItem(BukkitItems.withCount(gem, 1));
        bob.rightClickBlock(barrel);
        bob.click(ShopMenuLayout.buySlot(0), ClickType.LEFT);
        // Bob's messages are the failure text, so a refused trade shows its reason.
        assertEquals(1, count(bob.getInventory(), loaf), bob.getMessages().toString());
        assertEquals(0, count(bob.getInventory(), gem));
        assertEquals(1, count(((Container) barrel.getState()).getInventory(), gem));

        // An item PaperItemCodec can't read hides its offer, which is kept.
        server.server.stop();
        // Each shop file is named by its id under world/stall/shops. The server is stopped first
        // so that the edit lands on the file as last saved.
        Path file = root.resolve("world/stall/shops/" + made.id() + ".json");
        JsonObject json = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
        // offers[1] is the loaf-for-gem offer. The edit goes to the item object of the first entry
        // in its reward array, where the nbt value is replaced.
        json.getAsJsonArray("offers").get(1).getAsJsonObject().getAsJsonArray("reward").get(0).getAsJsonObject()
                .getAsJsonObject("item").addProperty("nbt", "AAAA");
        Files.writeString(file, json.toString());
        // The new server is started with start and not restart, because the old one is already
        // stopped.
        server = StallServer.start(root);
        back = server.shops().shopAt(barrel).orElseThrow();
        // The edited offer drops out of offers, leaving 1, and is counted under preservedOffers
        // instead.
        assertEquals(1, back.offers().size());
        assertEquals(1, back.preservedOffers().size());
        server.server.stop();
    }

    @Test
    void orphanedShopsAreArchivedOnChunkLoadOrSweepAndTheirTokensReclaimed(@TempDir Path root) throws Exception {
        StallServer server = StallServer.start(root);
        Player ann = server.join("Ann");
        Shop<ItemStack> nearby = server.createShop(ann, server.block(2, 0, Material.BARREL));
        Shop<ItemStack> far = server.createShop(ann, server.block(40, 0, Material.BARREL));
        // Ann is offline while her shops are orphaned; the notice about owed tokens is checked
        // when she joins after the restart.
        server.server.quit(ann);

        // Replaced while its chunk was unloaded: archived when the chunk loads.
        server.world.unloadChunk(0, 0);
        server.block(2, 0, Material.STONE);
        server.world.loadChunk(0, 0);
        // far's barrel at x 40 is outside chunk 0,0 and is replaced only after that chunk loads,
        // so after one tick only nearby is archived.
        server.block(40, 0, Material.STONE);
        server.server.tick(1);
        assertFalse(server.shops().registry().isCurrent(nearby));
        assertTrue(server.shops().registry().isCurrent(far));
        // Replaced in a loaded chunk: archived by the sweep.
        server.server.tick(200);
        assertFalse(server.shops().registry().isCurrent(far));

        server = server.restart();
        Path shops = root.resolve("world/stall/shops");
        // nearby's file is expected under _orphaned with its archive reason, far's live file is
        // expected to be gone, and no shop is loaded.
        JsonObject archived = JsonParser.parseString(
                Files.readString(shops.resolve("_orphaned/" + nearby.id() + ".json"))).getAsJsonObject();
        assertEquals("container missing or owned by another shop", archived.get("archive_reason").getAsString());
        assertFalse(Files.exists(shops.resolve(far.id() + ".json")));
        assertTrue(server.shops().registry().all().isEmpty());

        ann = server.join("Ann");
        // Each shop was created from one token, so two orphaned shops leave Ann owed 2.
        assertTrue(ann.getMessages().getLast().endsWith("You are owed 2 tokens. Type /stall reclaim to collect them."));
        // The reclaim is expected to put both tokens in one stack in the first slot and reset the
        // owed count to 0.
        ann.performCommand("stall reclaim");
        assertTrue(PaperTokens.isToken(ann.getInventory().getItem(0)));
        assertEquals(2, ann.getInventory().getItem(0).getAmount());
        assertEquals(0, server.shops().tokensOwed(ann.getUniqueId()));
        server.server.stop();
    }

    @Test
    void shopWithoutItsMarkerIsPausedUntilTheOwnerReactivatesIt(@TempDir Path root) {
        StallServer server = StallServer.start(root);
        Player ann = server.join("Ann");
        Player bob = server.join("Bob");
        Block barrel = server.block(2, 0, Material.BARREL);
        server.createShop(ann, barrel);
        ann.closeInventory();
        // A fresh barrel put in its place while the chunk was unloaded carries no marker.
        server.world.unloadChunk(0, 0);
        // Setting the block to stone and back leaves a barrel of the same type at the same spot,
        // but as a new block.
        barrel.setType(Material.STONE);
        barrel.setType(Material.BARREL);
        server.world.loadChunk(0, 0);
        // The tick lets the check that runs when the chunk loads find the barrel without its
        // marker.
        server.server.tick(1);

        bob.rightClickBlock(barrel);
        assertTrue(bob.getMessages().getLast().contains("This shop is paused."));
        // No holder on the top inventory means no shop menu opened for Bob.
        assertNull(bob.getOpenInventory().getTopInventory().getHolder());

        ann.setSneaking(true);
        // As in createShop, the owner menu opens a tick after the click, hence the tick before the
        // asserts.
        ann.rightClickBlock(barrel);
        server.server.tick(1);
        assertTrue(ann.getMessages().getLast().endsWith("This barrel is a shop again."));
        assertInstanceOf(OwnerMenu.class, ann.getOpenInventory().getTopInventory().getHolder());
        bob.rightClickBlock(barrel);
        // Bob now gets the buyer menu, so the shop is trading again.
        assertInstanceOf(BuyerMenu.class, bob.getOpenInventory().getTopInventory().getHolder());
        server.server.stop();
    }

    /**
     * Sums the amounts of every stack similar to like. Empty slots are null in getContents, and
     * isSimilar(null) is false, so they add nothing.
     */
    private static int count(Inventory inventory, ItemStack like) {
        return Arrays.stream(inventory.getContents()).filter(like::isSimilar).mapToInt(ItemStack::getAmount).sum();
    }

    /**
     * Makes a one-item stack with a display name and a single lore line, so it differs in meta
     * from a plain stack of the same material.
     */
    private static ItemStack named(Material type, String name, String lore) {
        ItemStack item = new ItemStack(type);
        BukkitItems.editMeta(item, meta -> {
            meta.setDisplayName(name);
            meta.setLore(List.of(lore));
        });
        return item;
    }
}
