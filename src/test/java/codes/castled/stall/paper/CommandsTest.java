/*
 * Exercises every /stall subcommand as a player and as the console would type it. The subcommands
 * covered are help, token, list, info, remove, reclaim, preview, messages, admin reload and admin
 * give, plus tab completion. Each test works on the shared server, the player Ann and the barrel
 * at 2 64 0. Messages are checked as the exact coloured text with its prefix. The put and buy
 * helpers build offers through the owner menu and make purchases through the buyer menu. Two tests
 * restart the server to prove that owed tokens and message settings persist.
 */
package codes.castled.stall.paper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.block.Container;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Jobs 2-12 and 14: /stall and its aliases as players and the console type them. */
class CommandsTest extends OnStallServer {

    /**
     * Taken from the current server before each test, so that each test reads a fresh console
     * sender.
     */
    ConsoleCommandSender console;

    @BeforeEach
    void start() {
        console = stall.server.getConsoleSender();
    }

    @Test
    void helpShowsTokenAndAdminLinesOnlyToThoseAllowed() {
        // A player with no extra permissions gets the header plus six command lines.
        ann.performCommand("stall");
        assertEquals("§8[§6Stall§8] §7§6Stall commands:", ann.getMessages().getFirst());
        assertEquals(7, ann.getMessages().size(), ann.getMessages()::toString);
        assertTrue(ann.getMessages().contains("§7/stall messages [purchases|sales] - turn purchase or sale messages off or on"));

        stall.server.dispatchCommand(console, "stall");
        List<String> lines = console.getMessages();
        // The console has every permission, so it also sees the token and admin lines (12 lines in
        // all), ending with reload.
        assertEquals(12, lines.size(), lines::toString);
        assertTrue(lines.stream().anyMatch(line -> line.startsWith("§7/stall token [amount]")));
        assertEquals("§7/stall admin reload - reload config.yml and lang.yml", lines.getLast());
    }

    @Test
    void tokenGivesClaimTokensWithinTheLimitToThoseAllowed() {
        ann.performCommand("stall token");
        // Permission is checked before the amount. Both 65 and 0 fall outside 1 to 64 and give
        // nothing, so slot 0 stays empty.
        assertTold(ann, "§cYou don't have permission to do that.");
        ann.setPermission("stall.token", true);
        ann.performCommand("stall token 65");
        assertTold(ann, "§cThat amount isn't valid. Tokens: a whole number from 1 to 64.");
        ann.performCommand("stall token 0");
        assertTold(ann, "§cThat amount isn't valid. Tokens: a whole number from 1 to 64.");
        assertNull(ann.getInventory().getItem(0));

        ann.performCommand("stall token 3");
        // The three tokens arrive as one stack in the first slot.
        assertTold(ann, "§aYou got 3 claim tokens. Hold one and right-click a container to make a shop.");
        assertTrue(PaperTokens.isToken(ann.getInventory().getItem(0)));
        assertEquals(3, ann.getInventory().getItem(0).getAmount());
    }

    @Test
    void listShowsOwnShopsInOrderAndAnotherOwnersToAdmins() {
        // The shop at x=5 gets a full offer from the items in slots 1 and 4. The barrel at x=2
        // gets only one side, which list counts as 0 offers.
        stall.createShop(ann, stall.block(5, 0, Material.BARREL));
        put(ann, 1, new ItemStack(Material.DIAMOND));
        put(ann, 4, new ItemStack(Material.BREAD));
        stall.createShop(ann, barrel);
        put(ann, 1, new ItemStack(Material.DIAMOND));

        ann.performCommand("stall list");
        // Shops are listed by position, so x=2 comes before x=5 even though it was made later. "2
        // of 3" shows the owner's limit.
        List<String> own = ann.getMessages().subList(ann.getMessages().size() - 3, ann.getMessages().size());
        assertEquals(List.of("§8[§6Stall§8] §7§6Your shops (2 of 3):",
                "§7- minecraft:overworld 2 64 0: 0 offers", "§7- minecraft:overworld 5 64 0: 1 offer"), own);

        // The name lookup ignores case. Another owner's list has no limit, just the header and one
        // line per shop.
        stall.server.dispatchCommand(console, "stall list ann");
        assertEquals("§8[§6Stall§8] §7§6Ann's shops (2):", console.getMessages().getFirst());
        assertEquals(3, console.getMessages().size());
        stall.server.dispatchCommand(console, "stall list Nobody");
        assertEquals("§8[§6Stall§8] §7§cNobody has no shops.", console.getMessages().getLast());
        // A player without admin rights may not list another owner's shops.
        ann.performCommand("stall list Ann");
        assertTold(ann, "§cYou don't have permission to do that.");
    }

    @Test
    void infoDescribesTheShopLookedAtWithinReach() {
        stall.createShop(ann, barrel);
        // Slots 1 and 4 form offer 1. Slot 10 starts offer 2, which has no price yet and shows as
        // not set up.
        put(ann, 1, new ItemStack(Material.DIAMOND, 2));
        put(ann, 4, new ItemStack(Material.BREAD, 3));
        put(ann, 10, new ItemStack(Material.EMERALD));
        ann.closeInventory();

        // No target block has been set yet, so info has nothing to describe.
        ann.performCommand("stall info");
        assertTold(ann, "§cLook at a shop within 5 blocks first.");
        ann.setTargetBlock(barrel);
        ann.performCommand("stall info");
        List<String> info = ann.getMessages().subList(ann.getMessages().size() - 3, ann.getMessages().size());
        assertEquals(List.of("§8[§6Stall§8] §7§6Shop of Ann §7at minecraft:overworld 2 64 0, a barrel",
                "§71. §f2x Diamond §7-> §f3x Bread",
                "§72. §f1x Emerald §7-> §8nothing yet §8(not set up yet)"), info);

        // Eight blocks away the barrel is past the 5-block reach, even though it is still
        // targeted.
        ann.teleport(ann.getLocation().add(8, 0, 0));
        ann.performCommand("stall info");
        assertTold(ann, "§cLook at a shop within 5 blocks first.");
    }

    @Test
    void removeTakesTheShopLookedAtAndHandsTheOwnerTheToken() {
        stall.createShop(ann, barrel);
        ann.closeInventory();
        Player bob = stall.join("Bob");
        // Bob looks at the barrel but does not own it. Ann owns it but is not looking at it. Both
        // are refused.
        bob.setTargetBlock(barrel);
        bob.performCommand("stall remove");
        assertTold(bob, "§cThis shop belongs to Ann.");
        ann.performCommand("stall remove");
        assertTold(ann, "§cLook at a shop within 5 blocks first.");

        ann.setTargetBlock(barrel);
        ann.performCommand("stall remove");
        assertTold(ann, "§aYour shop was removed. §7The token is in your inventory.");
        assertTrue(stall.shops().shopAt(barrel).isEmpty());
        assertTrue(PaperTokens.isToken(ann.getInventory().getItem(0)));
        // The shop is gone and its token goes to the owner, but the barrel block stays in place.
        assertEquals(Material.BARREL, barrel.getType());
    }

    @Test
    void removingAnOfflineOwnersShopOwesTheTokenAndReclaimPaysItOnce() {
        stall.createShop(ann, barrel);
        stall.server.quit(ann);
        Player admin = stall.join("Cat");
        // An operator may remove another player's shop. Because the owner is offline, the token is
        // recorded as owed instead of given.
        admin.setOp(true);
        admin.setTargetBlock(barrel);
        admin.performCommand("stall remove");
        assertTold(admin, "§aRemoved Ann's shop. §7The owner can collect the token with /stall reclaim.");

        Player back = stall.server.addPlayer("Ann", ann.getUniqueId());
        // The owner is told on joining that a token is waiting.
        assertTold(back, "§7You are owed a token. Type /stall reclaim to collect it.");
        back.performCommand("stall reclaim");
        assertTold(back, "§aYou collected a token.");
        assertTrue(PaperTokens.isToken(back.getInventory().getItem(0)));
        back.performCommand("stall reclaim");
        // The debt is paid once: a second reclaim finds nothing.
        assertTold(back, "§7You are owed no tokens.");

        // Paid out for good: a restart owes nothing again.
        stall = stall.restart();
        Player again = stall.server.addPlayer("Ann", ann.getUniqueId());
        again.performCommand("stall reclaim");
        // Only that one reply arrives, with no join notice, so the payout was saved before the
        // restart.
        assertEquals(List.of("§8[§6Stall§8] §7§7You are owed no tokens."), again.getMessages());
    }

    @Test
    void previewShowsTheOwnerTheirShopAsABuyerUntilTurnedOff() {
        stall.createShop(ann, barrel);
        ann.closeInventory();
        ann.performCommand("stall preview");
        assertTold(ann, "§aYou now see your own shops as a buyer does. Type /stall preview again to stop.");
        ann.rightClickBlock(barrel);
        // In preview mode the owner's right-click opens the buyer menu.
        assertInstanceOf(BuyerMenu.class, ann.getOpenInventory().getTopInventory().getHolder());
        ann.closeInventory();

        ann.performCommand("stall preview");
        assertTold(ann, "§aYou see your own shops as their owner again.");
        ann.rightClickBlock(barrel);
        // With preview off, the same click opens something other than a Stall menu.
        assertFalse(ann.getOpenInventory().getTopInventory().getHolder() instanceof StallMenu);
    }

    @Test
    void messagesTurnPurchaseReceiptsAndSaleNoticesOffAndOn() throws Exception {
        Path config = root.resolve("plugins/Stall/config.yml");
        // Owner sale notices are off by default and are turned on here through the file, followed
        // by a reload.
        Files.writeString(config, Files.readString(config).replace("notify-owner: false", "notify-owner: true"));
        stall.server.dispatchCommand(console, "stall admin reload");
        stall.createShop(ann, barrel);
        put(ann, 1, new ItemStack(Material.DIAMOND));
        put(ann, 4, new ItemStack(Material.BREAD));
        ann.setItemOnCursor(null);
        ann.closeInventory();
        ((Container) barrel.getState()).getInventory().addItem(new ItemStack(Material.BREAD, 9));
        Player bob = stall.join("Bob");
        bob.getInventory().addItem(new ItemStack(Material.DIAMOND, 9));

        bob.performCommand("stall messages purchases");
        assertTold(bob, "§7Purchase messages are off.");
        ann.performCommand("stall messages sales");
        assertTold(ann, "§7Sale messages are off.");
        ann.getMessages().clear();
        bob.getMessages().clear();
        buy(bob);
        // With both notices off, the trade still happens but neither side gets a message.
        assertEquals(List.of(), ann.getMessages());
        assertEquals(List.of(), bob.getMessages());
        assertEquals(new ItemStack(Material.BREAD), bob.getInventory().getItem(1));

        // With one notice off, no argument turns both off; again, both on.
        bob.performCommand("stall messages");
        assertTold(bob, "§7Purchase and sale messages are off.");
        bob.performCommand("stall messages");
        assertTold(bob, "§aPurchase and sale messages are on.");
        ann.performCommand("stall messages sales");
        assertTold(ann, "§aSale messages are on.");
        buy(bob);
        assertTold(bob, "§aPurchase complete.");
        assertTold(ann, "§aBob bought from your shop at minecraft:overworld 2 64 0.");
        // An unknown argument gives the general usage line, not a messages-only one.
        bob.performCommand("stall messages loud");
        assertTold(bob, "§cUsage: §f/stall [token [1-64]|list|info|remove|reclaim|preview|messages]§c. Type §f/stall §cfor help.");

        // Kept in player-settings.json across a restart.
        bob.performCommand("stall messages sales");
        stall = stall.restart();
        Player back = stall.server.addPlayer("Bob", bob.getUniqueId());
        // Bob turned sales off before the restart, so this toggle turns them on. That proves the
        // off state was kept.
        back.performCommand("stall messages sales");
        assertTold(back, "§aSale messages are on.");
    }

    @Test
    void reloadRereadsLangAndConfigAndTheNewAliasRunsStall() throws Exception {
        Path data = root.resolve("plugins/Stall");
        Files.writeString(data.resolve("config.yml"),
                Files.readString(data.resolve("config.yml")).replace("aliases: []", "aliases: [market]"));
        Files.writeString(data.resolve("lang.yml"),
                Files.readString(data.resolve("lang.yml")).replace("You are owed no tokens.", "Nothing owed."));
        ann.performCommand("stall admin reload");
        assertTold(ann, "§cYou don't have permission to do that.");
        // Ann cannot reload, so the market command is not sent to her yet.
        assertFalse(ann.getSentCommands().contains("market"));

        stall.server.dispatchCommand(console, "stall admin reload");
        assertEquals("§8[§6Stall§8] §7§aReloaded config.yml and lang.yml.", console.getMessages().getLast());
        assertTrue(ann.getSentCommands().contains("market"));
        // The new alias runs /stall with the reloaded wording.
        ann.performCommand("market reclaim");
        assertTold(ann, "§7Nothing owed.");
        ann.getMessages().clear();
        // The alias matches regardless of case, and its help lines are written with the alias
        // name.
        ann.performCommand("Market");
        assertTrue(ann.getMessages().contains("§7/market list - your shops and your shop limit"), ann.getMessages()::toString);
        ann.performCommand("market nonsense");
        assertTold(ann, "§cUsage: §f/market [token [1-64]|list|info|remove|reclaim|preview|messages]§c. Type §f/market §cfor help.");
        // Tab completion also works through the alias.
        assertEquals(List.of("messages"), stall.server.getCommandMap().tabComplete(ann, "market me"));
    }

    @Test
    void giveHandsTokensToAnOnlinePlayerAndTellsBoth() {
        stall.server.dispatchCommand(console, "stall admin give ann 2");
        // The console and the receiving player each get their own message, and the tokens land as
        // one stack of 2.
        assertEquals("§8[§6Stall§8] §7§aGave Ann 2 claim tokens.", console.getMessages().getLast());
        assertTold(ann, "§aYou received 2 claim tokens.");
        assertEquals(2, ann.getInventory().getItem(0).getAmount());
        assertTrue(PaperTokens.isToken(ann.getInventory().getItem(0)));

        // The target must be online.
        stall.server.dispatchCommand(console, "stall admin give Nobody");
        assertEquals("§8[§6Stall§8] §7§cNobody isn't online.", console.getMessages().getLast());
        // An out-of-range amount gives nothing, so Ann still holds 2.
        stall.server.dispatchCommand(console, "stall admin give Ann 65");
        assertEquals("§8[§6Stall§8] §7§cThat amount isn't valid. Tokens: a whole number from 1 to 64.",
                console.getMessages().getLast());
        assertEquals(2, ann.getInventory().getItem(0).getAmount());
    }

    @Test
    void tabCompletionOffersWhatTheSenderMayType() {
        stall.createShop(ann, barrel);
        // Suggestions are sorted and filtered by permission, so Ann sees neither token nor admin
        // and gets nothing after admin.
        assertEquals(List.of("info", "list", "messages", "preview", "reclaim", "remove"),
                stall.server.getCommandMap().tabComplete(ann, "stall "));
        assertEquals(List.of(), stall.server.getCommandMap().tabComplete(ann, "stall admin "));
        assertEquals(List.of("purchases", "sales"), stall.server.getCommandMap().tabComplete(ann, "stall messages "));

        // Prefix matching ignores case.
        assertEquals(List.of("admin"), stall.server.getCommandMap().tabComplete(console, "stall AD"));
        // Amounts are suggested as three fixed values rather than the whole range.
        assertEquals(List.of("1", "16", "64"), stall.server.getCommandMap().tabComplete(console, "stall token "));
        assertEquals(List.of("Ann"), stall.server.getCommandMap().tabComplete(console, "stall list "));
        assertEquals(List.of("give", "max", "reload"), stall.server.getCommandMap().tabComplete(console, "stall admin "));
        assertEquals(List.of("Ann"), stall.server.getCommandMap().tabComplete(console, "stall admin give a"));
        assertEquals(List.of("add", "reset", "set", "take"), stall.server.getCommandMap().tabComplete(console, "stall admin max limit "));
        // Offer amounts run from 1 to 6, the same cap the admin test sees. Reset takes no amount,
        // so nothing is offered.
        assertEquals(List.of("1", "2", "3", "4", "5", "6"),
                stall.server.getCommandMap().tabComplete(console, "stall admin max offers set Ann "));
        assertEquals(List.of(), stall.server.getCommandMap().tabComplete(console, "stall admin max offers reset Ann "));
    }

    /** The owner drops {@code stack} on a menu slot, then the menu reopens at its new size. */
    private void put(Player owner, int slot, ItemStack stack) {
        owner.setItemOnCursor(stack);
        owner.click(slot, ClickType.LEFT);
        // One tick lets the menu reopen before the next put clicks into it.
        stall.server.tick(1);
    }

    /** The buyer opens the shop, buys the first offer and closes it; the buy cooldown passes. */
    private void buy(Player buyer) {
        buyer.rightClickBlock(barrel);
        // Slot 8 of the buyer menu is clicked as the first offer's buy button.
        buyer.click(8, ClickType.LEFT);
        buyer.closeInventory();
        stall.server.tick(5);
    }
}
