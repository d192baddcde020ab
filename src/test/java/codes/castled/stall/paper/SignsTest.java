/*
 * Tests sign shops on a started server: an oak sign written with [Stall] beside a barrel turns
 * Ann's right-click on that barrel into a sign-bound shop, and later right-clicks relink signs.
 * Checks go through shop.sign(), the registry's lookup by sign location, saved JSON, opened menus,
 * and the sign lines and block changes sent to a nearby player as the clock advances. signShop is
 * the shared setup for a bound shop.
 */
package codes.castled.stall.paper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import codes.castled.stall.shop.Shop;
import codes.castled.stall.shop.ShopLocation;

import java.nio.file.Files;
import java.util.List;
import java.util.Optional;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.Container;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.type.WallSign;
import org.bukkit.block.sign.Side;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Jobs 23-26: sign shops, relinking, using bound signs and the live sign text players are sent. */
class SignsTest extends OnStallServer {

    /**
     * An oak sign at 3, 64, 0, beside the barrel at 2, 64, 0.
     */
    Block sign;

    @BeforeEach
    void start() {
        sign = stall.block(3, 0, Material.OAK_SIGN);
    }

    @Test
    void stallSignThenAdjacentContainerMakesABoundShopWithoutTakingTheToken() throws Exception {
        // Ann holds one token so the checks below can show it was not used.
        ann.getInventory().setItemInMainHand(stall.shops().createToken(1));
        Shop<ItemStack> shop = signShop();
        assertEquals(Optional.of(PaperShops.locate(sign)), shop.sign());
        assertFalse(shop.tokenConsumed());
        assertEquals(1, ann.getInventory().getItemInMainHand().getAmount());

        // restart returns a new server on the same folder; reassigning the field lets stopServer
        // stop that one after the test.
        stall = stall.restart();
        assertTrue(Files.readString(root.resolve("world/stall/shops/" + shop.id() + ".json")).contains("\"schema\": 3"));
        // The restarted server finds the shop again by its sign location.
        assertEquals(shop.id(), stall.shops().registry().atSign(PaperShops.locate(sign)).orElseThrow().id());
    }

    @Test
    void ownerRelinksAFreshStallSignToTheirShop() {
        Shop<ItemStack> shop = stall.createShop(ann, barrel);
        ann.closeInventory();
        // Relinking needs no right to make sign shops, only the shop beside the sign.
        ann.setPermission("stall.create.sign", false);
        ann.writeSign(sign, Side.FRONT, "[Stall]");
        ann.rightClickBlock(barrel);
        assertEquals(Optional.of(PaperShops.locate(sign)), shop.sign());
        assertTrue(ann.getMessages().getLast().endsWith("§aThe sign now shows your shop."));

        // A sign too far from the shop is refused with the old binding kept in step.
        ShopLocation far = PaperShops.locate(stall.block(5, 0, Material.OAK_SIGN));
        // x 5 is three blocks from the barrel at x 2; setSign throws and the registry still finds
        // the shop at the first sign.
        assertThrows(IllegalArgumentException.class, () -> stall.shops().registry().setSign(shop, far));
        assertEquals(shop, stall.shops().registry().atSign(PaperShops.locate(sign)).orElseThrow());
    }

    @Test
    void adminRelinksAnArmedSignOnAnotherPlayersActiveShopAndOtherwiseBuys() throws Exception {
        Shop<ItemStack> shop = stall.createShop(ann, barrel);
        ann.closeInventory();
        Player admin = stall.join("Admin");
        admin.setOp(true);
        // The admin holds plain stone, not a token.
        admin.getInventory().setItemInMainHand(new ItemStack(Material.STONE));
        // This sign sits at z 1, the value the saved sign reads back.
        Block other = stall.block(2, 1, Material.OAK_SIGN);
        admin.writeSign(other, Side.FRONT, "[Stall]");
        admin.rightClickBlock(barrel);
        assertEquals(Optional.of(PaperShops.locate(other)), shop.sign());
        assertEquals(1, saved(shop).getAsJsonObject("sign").get("z").getAsInt());
        assertFalse(admin.getOpenInventory().getTopInventory().getHolder() instanceof StallMenu);

        // With nothing left to relink, a second right-click opens the buyer menu for the admin.
        admin.rightClickBlock(barrel);
        assertInstanceOf(BuyerMenu.class, admin.getOpenInventory().getTopInventory().getHolder());
    }

    @Test
    void boundSignOpensTheShopAsItsViewerMayUntilPausedAndOnlyItsOwnerBreaksIt() {
        Shop<ItemStack> shop = signShop();
        ann.rightClickBlock(sign);
        assertInstanceOf(OwnerMenu.class, ann.getOpenInventory().getTopInventory().getHolder());
        ann.closeInventory();
        Player bob = stall.join("Bob");
        bob.rightClickBlock(sign);
        assertInstanceOf(BuyerMenu.class, bob.getOpenInventory().getTopInventory().getHolder());
        bob.closeInventory();
        bob.breakBlock(sign);
        // Bob's break leaves the sign standing.
        assertEquals(Material.OAK_SIGN, sign.getType());
        assertTrue(bob.getMessages().getLast().endsWith("§cThis shop belongs to Ann."));

        // A container replaced under the shop leaves it paused: its sign only says so.
        barrel.setType(Material.STONE);
        // Swapping the barrel for stone and back keeps the block type but leaves the shop paused.
        barrel.setType(Material.BARREL);
        bob.rightClickBlock(sign);
        assertTrue(bob.getMessages().getLast().contains("This shop is paused."));
        assertFalse(bob.getOpenInventory().getTopInventory().getHolder() instanceof StallMenu);

        // The owner's break unbinds the sign both on the shop and in the registry.
        ann.breakBlock(sign);
        assertTrue(shop.sign().isEmpty());
        assertTrue(stall.shops().registry().atSign(PaperShops.locate(sign)).isEmpty());
    }

    @Test
    void nearbyPlayersAreSentLiveScrollingTextAndVirtualSignsUntilTheyWalkAway() {
        signShop();
        stall.addOffer(ann, barrel, new ItemStack(Material.EMERALD, 2), new ItemStack(Material.DIAMOND));
        ((Container) barrel.getState()).getInventory().addItem(new ItemStack(Material.DIAMOND, 5));
        // A token shop at x 6 has no sign; Bob is sent a virtual one for it.
        Block tokenShop = stall.block(6, 0, Material.BARREL);
        stall.createShop(ann, tokenShop);
        Player bob = stall.join("Bob");
        Location real = sign.getLocation();
        // Waits at most ten ticks for the real sign's lines to reach Bob, stopping on the first
        // tick they arrive.
        for (int tick = 0; tick < 10 && !bob.getSentSignLines().containsKey(real); tick++) {
            stall.server.tick(1);
        }
        // Ann's name, one offer and the five diamonds in stock.
        assertEquals(List.of("§a[Stall]", "§0Ann", "§01 Item(s)", "§0Stock: 5"), bob.getSentSignLines().get(real));
        // The barrel faces north, so its virtual sign hangs on that side.
        Location virtual = tokenShop.getRelative(BlockFace.NORTH).getLocation();
        BlockData shown = bob.getSentBlockChanges().get(virtual);
        assertEquals(BlockFace.NORTH, assertInstanceOf(WallSign.class, shown).getFacing());
        // The token shop has no offers and an empty barrel.
        assertEquals(List.of("§a[Stall]", "§0Ann", "§00 Item(s)", "§0Stock: 0"), bob.getSentSignLines().get(virtual));

        // After the 60-tick pause the items line scrolls 14 characters at a time, a step per 10 ticks.
        stall.server.tick(60);
        // A 14-character window over the items text: first the window shown here, then the same
        // text moved on by one character.
        assertEquals("§0Selling Diamon", bob.getSentSignLines().get(real).get(2));
        stall.server.tick(10);
        assertEquals("§0elling Diamond", bob.getSentSignLines().get(real).get(2));

        // At 40, 64, 40 Bob is far from both shops; within five ticks the real sign shows its
        // written text again and the virtual one becomes air.
        bob.setLocation(new Location(stall.world, 40, 64, 40));
        stall.server.tick(5);
        assertEquals(List.of("[Stall]", "", "", ""), bob.getSentSignLines().get(real));
        assertEquals(Material.AIR, bob.getSentBlockChanges().get(virtual).getMaterial());
    }

    /** Ann writes [Stall] on the sign and right-clicks the barrel beside it; the owner menu opens a tick later. */
    private Shop<ItemStack> signShop() {
        ann.writeSign(sign, Side.FRONT, "[Stall]");
        ann.rightClickBlock(barrel);
        stall.server.tick(1);
        ann.closeInventory();
        // A missing shop fails with Ann's messages, which say why she was refused.
        return stall.shops().shopAt(barrel).orElseThrow(() -> new AssertionError(ann.getMessages()));
    }
}
