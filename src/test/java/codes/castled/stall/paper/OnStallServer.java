package codes.castled.stall.paper;

import static org.junit.jupiter.api.Assertions.assertTrue;

import codes.castled.stall.shop.Shop;
import codes.castled.stall.store.ShopPersistence;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/**
 * Base of the tests that act on a started server: Ann has joined and a barrel stands at 2, 64, 0;
 * the server stops after each test, so queued writes are done before the folder goes.
 */
abstract class OnStallServer {

    @TempDir
    Path root;
    StallServer stall;
    Player ann;
    Block barrel;

    @BeforeEach
    void startServer() {
        stall = StallServer.start(root);
        ann = stall.join("Ann");
        barrel = stall.block(2, 0, Material.BARREL);
    }

    @AfterEach
    void stopServer() {
        stall.server.stop();
    }

    /** The player's last message ends with {@code text}. */
    static void assertTold(Player player, String text) {
        assertTrue(player.getMessages().getLast().endsWith(text), player.getMessages()::toString);
    }

    /** The shop's file, once every queued write is on disk. */
    Path file(Shop<ItemStack> shop) throws ReflectiveOperationException {
        Field field = PaperShops.class.getDeclaredField("persistence");
        field.setAccessible(true);
        ((ShopPersistence<?>) field.get(stall.shops())).flush();
        return stall.root.resolve("world/stall/shops/" + shop.id() + ".json");
    }

    /** The shop's file as saved. */
    JsonObject saved(Shop<ItemStack> shop) throws ReflectiveOperationException, IOException {
        return JsonParser.parseString(Files.readString(file(shop))).getAsJsonObject();
    }
}
