/*
 * Tests making, refusing, breaking and guarding shops on a started server, mostly through Ann
 * right-clicking blocks with tokens. Each test then checks the registry, block markers, saved
 * files, dropped items and the last message a player got. Refusal cases share assertRefused, which
 * hands Ann a fresh token and checks that no shop appears and the token stays. Config cases share
 * configure, which rewrites config.yml from the text first read and reloads it through the
 * console, so each call replaces the previous changes.
 */
package codes.castled.stall.paper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import codes.castled.stall.shop.Shop;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.Container;
import org.bukkit.block.data.type.Chest;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.loot.LootTable;
import org.junit.jupiter.api.Test;

/** Jobs 15 and 19-22: players make shops with tokens, break them and find them guarded. */
class ShopsTest extends OnStallServer {

    /**
     * Null until the first configure call reads config.yml.
     */
    String template;

    @Test
    void tokenMakesShopAndOwnerMenuOpensATickLaterUntilTheLimit() throws Exception {
        ann.setPermission("stall.limit.1", true);
        // A stack of two tokens, so the one spent shows as the stack dropping to 1.
        ann.getInventory().setItemInMainHand(stall.shops().createToken(2));
        // Stone is not a barrel, chest or shulker box, so Ann is told what the token is for.
        ann.rightClickBlock(stall.block(2, 2, Material.STONE));
        assertTold(ann, "§7Right-click a barrel, chest or shulker box with the token to make a shop.");

        ann.rightClickBlock(barrel);
        Shop<ItemStack> shop = stall.shops().shopAt(barrel).orElseThrow();
        assertEquals(1, ann.getInventory().getItemInMainHand().getAmount());
        // The block's marker holds the shop id as text.
        assertEquals(shop.id().toString(), PaperMarkers.marker(barrel));
        assertEquals("Ann", saved(shop).get("ownerName").getAsString());
        assertFalse(ann.getOpenInventory().getTopInventory().getHolder() instanceof StallMenu);
        stall.server.tick(1);
        assertInstanceOf(OwnerMenu.class, ann.getOpenInventory().getTopInventory().getHolder());

        ann.closeInventory();
        // With her limit of one already used, a second barrel at x 4 is refused.
        assertRefused(stall.block(4, 0, Material.BARREL), "§cYou have 1 of 1 shops. Remove one to make another.");
    }

    @Test
    void eachRefusalKeepsTheTokenAndSaysWhy() throws Exception {
        ann.setPermission("stall.create", false);
        assertRefused(barrel, "§cYou don't have permission to make shops.");
        ann.unsetPermission("stall.create");
        // Each configure starts from the first-read text, so the next call also puts
        // disabled-worlds back to [].
        configure("disabled-worlds: []", "disabled-worlds: [world]");
        assertRefused(barrel, "§cShops can't be made in this world.");
        configure("    barrels: true", "    barrels: false");
        assertRefused(barrel, "§cA barrel can't be a shop here.");

        // The halves sit at x 15 and x 16; x 16 falls in chunk 1 (16 / 16) and x 15 in chunk 0,
        // which is why unloading chunk 1 below strands the other half.
        Block chest = doubleChest(15, 0);
        configure("double-chests: true", "double-chests: false");
        assertRefused(chest, "§cShop chests can't be double chests.");
        // With no changes the first-read text is written back, so double chests are allowed again.
        configure();
        ann.setPermission("stall.limit.0", true);
        assertRefused(chest, "§cYou can't own shops.");
        ann.unsetPermission("stall.limit.0");
        stall.world.unloadChunk(1, 0);
        assertRefused(chest, "§cThe other half of this chest isn't loaded. Try again.");
        stall.world.loadChunk(1, 0);
        Container state = (Container) chest.getState();
        // With a loot table stored on the chest, making a shop is refused until the chest is
        // opened.
        state.setLootTable(new LootTable(NamespacedKey.fromString("minecraft:chests/simple_dungeon")));
        state.update();
        assertRefused(chest, "§cOpen this chest once before making it a shop.");

        // In creative mode the shop is made and a token is still in Ann's hand afterwards.
        ann.setGameMode(GameMode.CREATIVE);
        stall.createShop(ann, barrel);
        assertTrue(PaperTokens.isToken(ann.getInventory().getItemInMainHand()));
    }

    @Test
    void onlyTheOwnerBreaksAShopTheTokenDropsAndAShulkerShopSpills() throws Exception {
        Shop<ItemStack> shop = stall.createShop(ann, barrel);
        ann.closeInventory();
        Player bob = stall.join("Bob");
        // Bob's break event comes back cancelled and the barrel stays.
        assertTrue(bob.breakBlock(barrel).isCancelled());
        assertTold(bob, "§cThis shop belongs to Ann.");
        assertEquals(Material.BARREL, barrel.getType());

        ann.breakBlock(barrel);
        assertTrue(stall.shops().shopAt(barrel).isEmpty());
        // file flushes queued writes first, so the check sees the folder after every pending
        // write.
        assertFalse(Files.exists(file(shop)));
        assertTrue(stall.world.getDroppedItems().stream().anyMatch(drop -> PaperTokens.isToken(drop.item())));

        Block box = stall.block(4, 0, Material.SHULKER_BOX);
        stall.createShop(ann, box);
        ann.closeInventory();
        ((Container) box.getState()).getInventory().addItem(new ItemStack(Material.BREAD, 7));
        // Earlier drops are cleared so the lists below hold only what the box yields.
        stall.world.getDroppedItems().clear();
        // A protection plugin that cancels the break later on keeps the box and its stock whole.
        AtomicBoolean guarded = new AtomicBoolean(true);
        stall.server.getPluginManager().registerEvents(new Listener() {
            @EventHandler(priority = EventPriority.HIGH)
            void protect(BlockBreakEvent event) {
                // Keeps a cancel set by any other listener and adds its own while guarded is true.
                event.setCancelled(event.isCancelled() || guarded.get());
            }
        }, stall.plugin);
        // With the break cancelled by the later listener, nothing drops and the seven bread stay
        // in slot 0.
        assertTrue(ann.breakBlock(box).isCancelled());
        assertTrue(stall.world.getDroppedItems().isEmpty());
        assertEquals(new ItemStack(Material.BREAD, 7), ((Container) box.getState()).getInventory().getItem(0));
        guarded.set(false);
        ann.breakBlock(box);
        // Unguarded, the box spills its bread and drops as a plain shulker box item; the token
        // drop is filtered out.
        assertEquals(List.of(new ItemStack(Material.BREAD, 7), new ItemStack(Material.SHULKER_BOX)),
                stall.world.getDroppedItems().stream().map(World.Drop::item).filter(item -> !PaperTokens.isToken(item)).toList());
    }

    @Test
    void explosionsHoppersAndStrangersChestsLeaveShopsAlone() {
        stall.createShop(ann, barrel);
        ann.closeInventory();
        Block stone = stall.block(3, 0, Material.STONE);
        // The explosion lists both blocks, but the barrel stays while the stone is removed.
        stall.world.explode(null, stone.getLocation(), List.of(barrel, stone));
        assertEquals(Material.BARREL, barrel.getType());
        assertEquals(Material.AIR, stone.getType());

        Block box = stall.block(4, 0, Material.SHULKER_BOX);
        stall.createShop(ann, box);
        ann.closeInventory();
        // For the barrel and the shulker box alike, moveItem into a hopper underneath returns
        // false.
        for (Block shop : List.of(barrel, box)) {
            Inventory stock = ((Container) shop.getState()).getInventory();
            stock.addItem(new ItemStack(Material.BREAD));
            Block hopper = shop.getRelative(BlockFace.DOWN);
            hopper.setType(Material.HOPPER);
            assertFalse(stall.server.moveItem(stock, ((Container) hopper.getState()).getInventory()), shop::toString);
        }

        Block chest = stall.block(6, 0, Material.CHEST);
        stall.createShop(ann, chest);
        ann.closeInventory();
        Player bob = stall.join("Bob");
        // x 7 is east of the shop chest at x 6; a right half facing north joins the chest to its
        // west, which here is Ann's.
        Block beside = stall.world.getBlockAt(7, 64, 0);
        assertTrue(bob.placeBlock(beside, rightHalf()).isCancelled());
        assertTold(bob, "§cThat chest would join Ann's shop.");
        assertEquals(Material.AIR, beside.getType());
    }

    @Test
    void anOwnerWhoseShopWasRemovedOfflineIsRemindedOnJoin() {
        stall.createShop(ann, barrel);
        // Ann is offline when the op breaks her shop; the reminder comes when she joins again.
        stall.server.quit(ann);
        Player admin = stall.join("Root");
        admin.setOp(true);
        admin.breakBlock(barrel);
        assertTold(stall.join("Ann"), "§7You are owed a token. Type /stall reclaim to collect it.");
    }

    /** Ann right-clicks {@code block} with a token and is refused: no shop, the message, the token kept. */
    private void assertRefused(Block block, String message) {
        // A single fresh token each call, so an earlier refusal or shop cannot leave a different
        // stack in hand.
        ann.getInventory().setItemInMainHand(stall.shops().createToken(1));
        ann.rightClickBlock(block);
        assertTrue(stall.shops().shopAt(block).isEmpty());
        assertTold(ann, message);
        assertTrue(PaperTokens.isToken(ann.getInventory().getItemInMainHand()));
    }

    /** The bundled config.yml with the changes (text, then its replacement), reloaded from the console. */
    private void configure(String... changes) throws IOException {
        Path config = root.resolve("plugins/Stall/config.yml");
        template = template != null ? template : Files.readString(config);
        String text = template;
        // changes come in pairs: an even index holds the text to find, the next index its
        // replacement.
        for (int i = 0; i < changes.length; i += 2) {
            // String.replace leaves text unchanged when the target is absent, so this check stops
            // a mistyped change from passing unnoticed.
            assertTrue(text.contains(changes[i]), changes[i]);
            text = text.replace(changes[i], changes[i + 1]);
        }
        Files.writeString(config, text);
        stall.server.dispatchCommand(stall.server.getConsoleSender(), "stall admin reload");
    }

    /** A chest at x, z joined by its other half at x + 1, z; the first half is returned. */
    private Block doubleChest(int x, int z) {
        Block chest = stall.block(x, z, Material.CHEST);
        // y 64 matches the height stall.block uses, as the barrel at 2, 64, 0 shows.
        stall.world.getBlockAt(x + 1, 64, z).setBlockData(rightHalf());
        return chest;
    }

    /** A chest's right half, facing north: it joins a single chest to its west. */
    private static Chest rightHalf() {
        Chest half = (Chest) Material.CHEST.createBlockData();
        half.setType(Chest.Type.RIGHT);
        return half;
    }
}
