/*
 * Boots a server on a temporary folder, loads the plugin through the test class loader, and checks
 * in one run that it starts and writes its config files. The same run checks that it answers
 * commands, follows the server clock and saves shops when stopped. A second start from the same
 * folder then checks that aliases set in config.yml are registered. It builds its servers directly
 * instead of using the shared base class.
 */
package codes.castled.stall.paper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.craftbukkit.CraftServer;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 1: the server loads Stall from its plugin.yml, starts it and stops it. */
class StallPluginTest {

    @Test
    void startsTicksAndStopsWithCommandsAndAliasesWired(@TempDir Path root) throws Exception {
        CraftServer server = CraftServer.start(root);
        Plugin plugin = server.loadPlugin(StallPluginTest.class.getClassLoader());
        server.enablePlugins();
        assertTrue(plugin.isEnabled());
        Path data = root.resolve("plugins/Stall");
        // Enabling writes both bundled files into the data folder.
        assertTrue(Files.isRegularFile(data.resolve("config.yml")) && Files.isRegularFile(data.resolve("lang.yml")));

        Player ann = server.addPlayer("Ann");
        ann.setOp(true);
        ann.performCommand("stall");
        assertTrue(ann.getMessages().stream().anyMatch(line -> line.startsWith("§7/stall token")));

        // The clock drives the token hint's 60-tick throttle.
        ann.performCommand("stall token");
        // Messages are cleared so the count covers only the hints: two right-clicks in the same
        // tick give one.
        ann.getMessages().clear();
        ann.rightClickAir();
        ann.rightClickAir();
        assertEquals(1, ann.getMessages().size());
        // After 60 ticks the throttle has passed and the next right-click is answered again.
        server.tick(60);
        ann.rightClickAir();
        assertEquals(2, ann.getMessages().size());

        // A shop made with the token opens its owner menu a tick later; stopping closes it and
        // leaves the shop saved.
        Block barrel = server.getWorlds().getFirst().getBlockAt(2, 64, 0);
        barrel.setType(Material.BARREL);
        ann.rightClickBlock(barrel);
        server.tick(1);
        assertTrue(ann.getOpenInventory().getTopInventory().getHolder() instanceof OwnerMenu);
        server.stop();
        assertFalse(plugin.isEnabled());
        assertFalse(ann.getOpenInventory().getTopInventory().getHolder() instanceof StallMenu);
        // Files.list keeps the directory open, so try-with-resources closes it; one shop means one
        // JSON file.
        try (Stream<Path> shops = Files.list(root.resolve("world/stall/shops"))) {
            assertEquals(1, shops.filter(file -> file.toString().endsWith(".json")).count());
        }

        // Started again, the aliases configured by then are registered and run /stall.
        Path config = data.resolve("config.yml");
        String text = Files.readString(config);
        Files.writeString(config, text.replace("aliases: []", "aliases: [shop]"));
        // Proves the replace found aliases: [], so the second start reads a changed file.
        assertNotEquals(text, Files.readString(config));
        // A second server on the same root loads the edited config.
        CraftServer again = CraftServer.start(root);
        again.loadPlugin(StallPluginTest.class.getClassLoader());
        again.enablePlugins();
        Player bob = again.addPlayer("Bob");
        bob.performCommand("shop");
        // The alias is accepted as a command and answers with the help, listed under the alias
        // name.
        assertTrue(bob.getSentCommands().contains("shop"));
        assertTrue(bob.getMessages().stream().anyMatch(line -> line.startsWith("§7/shop list")));
        again.stop();
    }
}
