/*
 * Tests stock beyond a container's own slots. A barrel or shulker box whose owner has the matching
 * permission opens as a 54-slot view, and the extra half is stored as JSON in the block's
 * persistent data. A block placed through Nexo and listed under custom-blocks keeps all its stock
 * in a per-shop file under the world folder. The helpers put diamonds into raw slots, make one
 * purchase as a new player and count diamonds dropped since the last count. Each case then checks
 * trades after a restart, refused removal and the drops on breaking.
 */
package codes.castled.stall.paper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import codes.castled.stall.menu.ShopMenuLayout;
import codes.castled.stall.shop.Shop;

import com.nexomc.nexo.api.NexoBlocks;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.block.Block;
import org.bukkit.block.Container;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.Test;

/** Jobs 30 and 31: large barrels and shulker boxes, and shops on custom blocks. */
class LargeStockTest extends OnStallServer {

    /**
     * The persistent data key under which a block stores its extra stock as a JSON string.
     */
    private static final NamespacedKey EXTRA = NamespacedKey.fromString("stall:stock");

    /** {@code player} puts {@code amount} diamonds into raw slot {@code slot} of the open view. */
    private static void put(Player player, int slot, int amount) {
        player.setItemOnCursor(new ItemStack(Material.DIAMOND, amount));
        player.click(slot, ClickType.LEFT);
    }

    /** A new player pays an emerald for the first offer through the buyer menu; the diamonds got. */
    private int buyOnce(Block shop) {
        Player bob = stall.join("Bob");
        bob.getInventory().addItem(new ItemStack(Material.EMERALD));
        bob.rightClickBlock(shop);
        bob.click(ShopMenuLayout.buySlot(0), ClickType.LEFT);
        bob.closeInventory();
        // Every inventory slot is summed, so the count is the buyer's total diamonds wherever they
        // landed.
        return Arrays.stream(bob.getInventory().getContents()).filter(stack -> stack != null && stack.getType() == Material.DIAMOND)
                .mapToInt(ItemStack::getAmount).sum();
    }

    /** The diamonds dropped in the world since the last call. */
    private int droppedDiamonds() {
        int count = stall.world.getDroppedItems().stream().filter(drop -> drop.item().getType() == Material.DIAMOND)
                .mapToInt(drop -> drop.item().getAmount()).sum();
        // The drops are cleared, so the next call counts only new ones. Tests call this once
        // before breaking to discard earlier drops.
        stall.world.getDroppedItems().clear();
        return count;
    }

    private String extraData(Block block) {
        // Returns null while the block holds no extra stock data.
        return ((Container) block.getState()).getPersistentDataContainer().get(EXTRA, PersistentDataType.STRING);
    }

    @Test
    void largeBarrelJoinsExtraSlotsKeptInTheBlockForTradesRemovalAndBreaking() {
        Block barrel = stall.block(2, 0, Material.BARREL);
        Shop<ItemStack> shop = stall.createShop(ann, barrel);
        ann.closeInventory();
        ann.rightClickBlock(barrel);
        assertFalse(shop.largeStock());
        // Without the permission, the shop stays plain and opens at the barrel's own 27 slots.
        assertEquals(27, ann.getOpenInventory().getTopInventory().getSize());

        ann.setPermission("stall.barrel.large", true);
        // The permission is checked again on opening, so granting it to an existing shop makes the
        // shop large from then on.
        ann.rightClickBlock(barrel);
        assertTrue(shop.largeStock());
        assertEquals(54, ann.getOpenInventory().getTopInventory().getSize());
        assertEquals("Ann's large barrel", ann.getOpenInventory().getTitle());
        // Raw slot 40 lies in the second half (27 to 53), so the three diamonds go to the extra
        // stock, which is written to the block on the next tick.
        put(ann, 40, 3);
        stall.server.tick(1);
        assertNotNull(extraData(barrel));
        stall.addOffer(ann, barrel, new ItemStack(Material.EMERALD), new ItemStack(Material.DIAMOND));

        // Only the extra half holds diamonds, and it is read back from the barrel after a restart.
        stall = stall.restart();
        // The barrel's own slots are empty, so the one diamond bought must come from the extra
        // stock that was read back after the restart.
        assertEquals(1, buyOnce(barrel));
        ann = stall.join("Ann");
        ann.setTargetBlock(barrel);
        ann.performCommand("stall remove");
        assertTrue(stall.shops().shopAt(barrel).orElseThrow().largeStock());
        // Two diamonds remain in the extra half, so removal is refused and the shop stays large.
        assertEquals("§8[§6Stall§8] §7§cEmpty the extra stock slots first.", ann.getMessages().getLast());
        droppedDiamonds();
        ann.breakBlock(barrel);
        // Breaking drops the remaining 2 (3 put in, 1 sold).
        assertEquals(2, droppedDiamonds());
    }

    @Test
    void largeShulkerGrantedAtCreationDropsBothHalvesWhenBroken() {
        // Here the permission is held before the shop is made, so the shop is large from creation.
        ann.setPermission("stall.shulker.large", true);
        Block box = stall.block(2, 0, Material.SHULKER_BOX);
        assertTrue(stall.createShop(ann, box).largeStock());
        ann.closeInventory();
        ann.rightClickBlock(box);
        assertEquals("Ann's large shulker box", ann.getOpenInventory().getTitle());
        put(ann, 0, 1);
        // One diamond goes in the box's own half (slot 0) and two in the extra half (slot 30).
        // Breaking the box drops all 3.
        put(ann, 30, 2);
        ann.closeInventory();
        droppedDiamonds();
        ann.breakBlock(box);
        assertEquals(3, droppedDiamonds());
    }

    @Test
    void extraStockFromANewerVersionIsLeftAloneAndBlocksRemoval() {
        Block barrel = stall.block(2, 0, Material.BARREL);
        Container state = (Container) barrel.getState();
        // The schema value is one this plugin does not read, as extra stock written by a newer
        // version would be.
        String newer = "{\"schema\":99,\"slots\":[]}";
        state.getPersistentDataContainer().set(EXTRA, PersistentDataType.STRING, newer);
        state.update();
        ann.setPermission("stall.barrel.large", true);
        stall.createShop(ann, barrel);
        ann.closeInventory();

        // The owner is told, and the barrel opens as a plain one.
        ann.rightClickBlock(barrel);
        assertEquals("§8[§6Stall§8] §7§cThe extra stock was saved by a newer version of Stall and can't be opened.",
                ann.getMessages().getLast());
        // The plugin does not open unreadable extra stock. It shows only the block's own 27 slots.
        assertEquals(27, ann.getOpenInventory().getTopInventory().getSize());
        ann.closeInventory();
        ann.setTargetBlock(barrel);
        ann.performCommand("stall remove");
        assertTrue(stall.shops().shopAt(barrel).isPresent());
        // Removal is refused, and the stored JSON is kept exactly as it was.
        assertEquals(newer, extraData(barrel));
    }

    @Test
    void customBlockShopKeepsItsStockInItsOwnFileForTradesAndDropsIt() throws Exception {
        Path config = root.resolve("plugins/Stall/config.yml");
        // The crate is given 18 slots through config, and the reload applies it.
        Files.writeString(config, Files.readString(config).replace("custom-blocks: {}", "custom-blocks: {crate: 18}"));
        stall.server.dispatchCommand(stall.server.getConsoleSender(), "stall admin reload");
        Block crate = stall.block(3, 0, Material.OAK_PLANKS);
        NexoBlocks.place(crate, "crate");
        Shop<ItemStack> shop = stall.createShop(ann, crate);
        ann.closeInventory();

        ann.rightClickBlock(crate);
        // The view size and title come from the custom-blocks entry, not from the planks block
        // under it.
        assertEquals(18, ann.getOpenInventory().getTopInventory().getSize());
        assertEquals("Crate", ann.getOpenInventory().getTitle());
        put(ann, 4, 3);
        stall.server.tick(1);
        // The stock file is named after the shop's id.
        Path file = root.resolve("world/stall/custom_stock/" + shop.id() + ".json");
        assertTrue(Files.isRegularFile(file));
        stall.addOffer(ann, crate, new ItemStack(Material.EMERALD), new ItemStack(Material.DIAMOND));

        stall = stall.restart();
        assertEquals(1, buyOnce(crate));
        ann = stall.join("Ann");
        droppedDiamonds();
        ann.breakBlock(crate);
        // After the sale, the 2 diamonds left drop on breaking, and the stock file is deleted.
        assertEquals(2, droppedDiamonds());
        assertFalse(Files.exists(file));
    }
}
