/*
 * Drives /stall admin max on a running test server. It sets, adds to, takes from and resets
 * per-player caps on shop count and offer rows, and checks the replies, the overrides file and the
 * effect on shop creation and the owner menu. A cap for a name that has not joined yet is stored
 * and applied when that player joins. The last test loads Vault and then the plugin in a class
 * loader of its own, and checks that overrides are mirrored as stall.limit.N and stall.offers.N
 * permissions.
 */
package codes.castled.stall.paper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;

import net.milkbowl.vault.Vault;
import org.bukkit.Material;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.craftbukkit.CraftServer;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 13: /stall admin max sets per-player shop and offer limits. */
class AdminCommandsTest {

    @Test
    void maxLimitStopsTheNextShopUntilResetAndReachesPlayersNotOnline(@TempDir Path root) throws Exception {
        StallServer stall = StallServer.start(root);
        ConsoleCommandSender console = stall.server.getConsoleSender();
        Player ann = stall.join("Ann");
        // The console gets the result and the player gets a notice. The override is written to
        // overrides.json at once.
        stall.server.dispatchCommand(console, "stall admin max limit set Ann 1");
        assertEquals("§8[§6Stall§8] §7§aAnn's shop limit: set 1, now 1.", console.getMessages().getLast());
        assertEquals("§8[§6Stall§8] §7§aYour shop limit is now 1.", ann.getMessages().getLast());
        assertTrue(Files.readString(root.resolve("plugins/Stall/overrides.json")).contains("\"limit\": 1"));
        // With a limit of 1 and one shop made, the token click on a second barrel is refused with
        // the count and the limit.
        stall.createShop(ann, stall.block(2, 0, Material.BARREL));
        ann.getInventory().setItemInMainHand(stall.shops().createToken(1));
        ann.rightClickBlock(stall.block(4, 0, Material.BARREL));
        assertEquals("§8[§6Stall§8] §7§cYou have 1 of 1 shops. Remove one to make another.", ann.getMessages().getLast());

        // Reset drops the override, so the limit comes from permissions again (3 here). The same
        // click that failed now creates the shop.
        stall.server.dispatchCommand(console, "stall admin max limit reset Ann");
        assertEquals("§8[§6Stall§8] §7§aAnn's shop limit follows the permissions again: now 3.", console.getMessages().getLast());
        ann.rightClickBlock(stall.block(4, 0, Material.BARREL));
        assertTrue(stall.shops().shopAt(stall.block(4, 0, Material.BARREL)).isPresent());

        // A name that never joined is kept by its UUID and applies once that player joins.
        stall.server.dispatchCommand(console, "stall admin max limit take Bob 5");
        // Taking 5 reports 0 as the result. Once Bob joins, a limit of 0 means he may not own any
        // shop at all.
        assertEquals("§8[§6Stall§8] §7§aBob's shop limit: take 5, now 0.", console.getMessages().getLast());
        Player bob = stall.join("Bob");
        bob.getInventory().setItemInMainHand(stall.shops().createToken(1));
        bob.rightClickBlock(stall.block(6, 0, Material.BARREL));
        assertEquals("§8[§6Stall§8] §7§cYou can't own shops.", bob.getMessages().getLast());

        // A negative amount is rejected with the same message used for token amounts.
        stall.server.dispatchCommand(console, "stall admin max limit set Ann -1");
        assertEquals("§8[§6Stall§8] §7§cThat amount isn't valid. Tokens: a whole number from 1 to 64.",
                console.getMessages().getLast());
        // Only limit and offers are categories, so shops gives the usage line.
        stall.server.dispatchCommand(console, "stall admin max shops set Ann 1");
        assertEquals("§8[§6Stall§8] §7§cUsage: §f/stall admin max <limit|offers> <set|add|take|reset> <player> [amount]",
                console.getMessages().getLast());
        stall.server.stop();
    }

    @Test
    void maxOffersCapsTheOwnerMenuRows(@TempDir Path root) {
        StallServer stall = StallServer.start(root);
        Player ann = stall.join("Ann");
        stall.createShop(ann, stall.block(2, 0, Material.BARREL));
        stall.server.dispatchCommand(stall.server.getConsoleSender(), "stall admin max offers set Ann 9");
        // The reply reports 6 after setting 9, so the effective offer cap does not follow the
        // requested amount past 6.
        assertEquals("§8[§6Stall§8] §7§aAnn's offer limit: set 9, now 6.", stall.server.getConsoleSender().getMessages().getLast());
        // After taking 5, the owner's first drop still makes one offer, and the menu that reopens
        // is a single row of 9 slots.
        stall.server.dispatchCommand(stall.server.getConsoleSender(), "stall admin max offers take Ann 5");
        ann.setItemOnCursor(new ItemStack(Material.DIAMOND));
        ann.click(1, ClickType.LEFT);
        stall.server.tick(1);
        assertEquals(1, stall.shops().shopAt(stall.block(2, 0, Material.BARREL)).orElseThrow().offers().size());
        assertEquals(9, ann.getOpenInventory().getTopInventory().getSize());
        stall.server.stop();
    }

    /**
     * With Vault present, the override is mirrored into stall.limit.N / stall.offers.N. Stall is
     * loaded in a class loader of its own, as the server loads each plugin jar, because its Vault
     * hook looks Vault up once, when its class loads.
     */
    @Test
    void maxSyncsTheVaultPermissionNodes(@TempDir Path root) throws Exception {
        // Vault is loaded first so that it is present when the plugin's classes are loaded.
        CraftServer server = CraftServer.start(root);
        server.loadPlugin(Vault.class.getResource("plugin.yml"), Vault.class.getClassLoader());
        URL classes = StallPlugin.class.getProtectionDomain().getCodeSource().getLocation();
        // The loader is child-first for codes.castled.stall classes and delegates every other name
        // to the test's loader, so the plugin sees the already loaded Vault.
        try (URLClassLoader own = new URLClassLoader(new URL[] {classes}, AdminCommandsTest.class.getClassLoader()) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                // Loading is locked per class name, as the JDK's own loadClass does, so two
                // threads cannot define the same class at once.
                synchronized (getClassLoadingLock(name)) {
                    if (!name.startsWith("codes.castled.stall.")) {
                        return super.loadClass(name, resolve);
                    }
                    Class<?> loaded = findLoadedClass(name);
                    // Already defined classes are returned rather than defined again, because a
                    // second definition in one loader throws LinkageError.
                    return loaded != null ? loaded : findClass(name);
                }
            }
        }) {
            server.loadPlugin(own.findResource("plugin.yml"), own);
            server.enablePlugins();
            Player ann = server.addPlayer("Ann");
            // The existing stall.limit.5 node must be replaced by stall.limit.2, not just joined
            // by it.
            ann.setPermission("stall.limit.5", true);
            server.dispatchCommand(server.getConsoleSender(), "stall admin max limit set Ann 2");
            assertFalse(ann.hasPermission("stall.limit.5"));
            assertTrue(ann.hasPermission("stall.limit.2"));
            server.dispatchCommand(server.getConsoleSender(), "stall admin max offers add Ann 9");
            // Adding 9 offers yields the node stall.offers.6, matching the cap of 6 seen in the
            // menu test.
            assertTrue(ann.hasPermission("stall.offers.6"));
            server.stop();
        }
    }
}
