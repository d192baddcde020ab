package codes.castled.stall.paper;

import codes.castled.stall.menu.ShopMenuLayout;
import codes.castled.stall.shop.Shop;

import java.lang.reflect.Field;
import java.nio.file.Path;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.craftbukkit.CraftServer;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

/**
 * Test fixture: the stand-in server started on a folder with Stall loaded from its plugin.yml and
 * enabled, as the server does, plus the few steps most shop tests share.
 */
final class StallServer {

    final Path root;
    final CraftServer server;
    final Plugin plugin;
    final World world;

    private StallServer(Path root) {
        this.root = root;
        this.server = CraftServer.start(root);
        this.plugin = server.loadPlugin(StallServer.class.getClassLoader());
        server.enablePlugins();
        this.world = server.getWorlds().getFirst();
    }

    static StallServer start(Path root) {
        return new StallServer(root);
    }

    /** Stops this server and starts a new one on the same folder. */
    StallServer restart() {
        server.stop();
        return new StallServer(root);
    }

    /** The plugin's shop service, as StallPlugin built it. */
    PaperShops shops() {
        try {
            Field field = StallPlugin.class.getDeclaredField("shops");
            field.setAccessible(true);
            return (PaperShops) field.get(plugin);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** A player who joins now. */
    Player join(String name) {
        return server.addPlayer(name);
    }

    /** Sets the block at x, 64, z to {@code type}. */
    Block block(int x, int z, Material type) {
        Block block = world.getBlockAt(x, 64, z);
        block.setType(type);
        return block;
    }

    /** {@code owner} right-clicks {@code container} holding a claim token; the owner menu opens a tick later. */
    Shop<ItemStack> createShop(Player owner, Block container) {
        owner.getInventory().setItemInMainHand(shops().createToken(1));
        owner.rightClickBlock(container);
        server.tick(1);
        return shops().shopAt(container).orElseThrow(() -> new AssertionError(owner.getMessages()));
    }

    /**
     * {@code owner} sneak-right-clicks the shop at {@code container} with empty hands and, in the owner
     * menu, adds an offer: {@code cost} put in its first cost slot, {@code reward} in its first reward slot.
     */
    void addOffer(Player owner, Block container, ItemStack cost, ItemStack reward) {
        int row = shops().shopAt(container).orElseThrow().offers().size();
        owner.getInventory().setItemInMainHand(null);
        owner.setSneaking(true);
        owner.rightClickBlock(container);
        owner.setSneaking(false);
        owner.setItemOnCursor(cost);
        owner.click(ShopMenuLayout.costSlot(row, 0), ClickType.LEFT);
        server.tick(1);
        owner.setItemOnCursor(reward);
        owner.click(ShopMenuLayout.rewardSlot(row, 0), ClickType.LEFT);
        server.tick(1);
        owner.setItemOnCursor(null);
        owner.closeInventory();
    }
}
