/*
 * Routes server events into the shared PaperShops service, which holds all shop state; the
 * listener keeps only that reference. Right clicks pass through two handlers on the same
 * PlayerInteractEvent. onInteract runs at LOWEST and opens buyer, owner or stock menus, cancelling
 * the event when it does. onTokenUse runs later at HIGH and returns early on any click already
 * cancelled, then handles reactivation, sign relinking, large stock, pending signs and creating a
 * shop with a token. Breaking a shop also takes two passes: LOW decides who may break it, and
 * MONITOR removes the shop only once the break stands.
 */
package codes.castled.stall.paper;

import codes.castled.stall.paper.custom.CustomBlocks;
import codes.castled.stall.shop.Shop;
import codes.castled.stall.shop.StallSigns;

import java.util.Optional;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.block.Container;
import org.bukkit.block.sign.Side;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryMoveItemEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.event.world.ChunkUnloadEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

final class ShopListener implements Listener {

    /**
     * Every lookup, permission-independent check and state change goes through this service.
     */
    private final PaperShops shops;

    ShopListener(PaperShops shops) {
        this.shops = shops;
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    void onSignChange(SignChangeEvent event) {
        // Only the front side counts, and only when its first line is a stall header. The pending
        // sign recorded here is completed later by finishSign, when the same player makes a
        // non-sneaking right click on a supported container that has no shop.
        if (event.getSide() != Side.FRONT || !StallSigns.isHeader(event.getLine(0))) {
            return;
        }
        shops.beginSign(event.getPlayer(), event.getBlock());
    }

    @EventHandler(priority = EventPriority.LOWEST)
    void onInteract(PlayerInteractEvent event) {
        // Restricting this to the main hand stops the off-hand copy of the same click from opening
        // a second menu.
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK || event.getHand() != EquipmentSlot.HAND) {
            return;
        }
        Block block = event.getClickedBlock();
        Player player = event.getPlayer();
        if (block == null || player.getGameMode() == GameMode.SPECTATOR) {
            return;
        }
        // The shift by 4 turns a block coordinate into a chunk coordinate, flooring negative
        // values: x = -17 gives chunk -2. When FoliaSupport.owns is false, the click is cancelled
        // outright instead of being passed on.
        if (!FoliaSupport.owns(block.getWorld(), block.getX() >> 4, block.getZ() >> 4)) {
            event.setCancelled(true);
            return;
        }
        // Using a shop sign takes precedence over interacting with a container.
        if (shops.useShopSign(player, block)) {
            event.setCancelled(true);
            return;
        }
        Optional<Shop<ItemStack>> found = shops.shopAt(block);
        found.ifPresent(shops::reconcile);
        // Stops here for clicks that are not shop clicks. That covers a missing shop, a shop the
        // registry no longer treats as current, and a block the config does not support.
        if (found.isEmpty()
                || !shops.registry().isCurrent(found.get())
                || !PaperContainers.isSupported(block, shops.config())) {
            return;
        }

        boolean previewing = shops.isPreviewing(player.getUniqueId());
        // Previewing removes both owner and admin rights. An owner who is previewing therefore
        // gets isOwner false and isAdmin false, and goes on to the buyer menu path like any
        // customer.
        boolean isOwner = found.get().isOwner(player.getUniqueId()) && !previewing;
        boolean isAdmin = isOwner || (!previewing && player.hasPermission("stall.admin"));
        boolean emptyHanded = BukkitItems.isEmpty(player.getInventory().getItemInMainHand())
                && BukkitItems.isEmpty(player.getInventory().getItemInOffHand());

        // On a paused shop, a non-admin is blocked with a message. An admin returns without
        // cancelling, which leaves the event open for onTokenUse to reactivate the shop.
        if (!shops.isActive(found.get())) {
            if (!isAdmin) {
                event.setCancelled(true);
                BukkitItems.send(player, shops.lang().chat("shops.paused"));
            }
            return;
        }
        // The owner menu needs sneaking with both hands empty, so sneaking while holding an item
        // never opens it.
        if (isAdmin && player.isSneaking() && emptyHanded) {
            event.setCancelled(true);
            shops.openOwnerMenu(player, found.get());
            return;
        }
        // An owner on a plain container is left uncancelled, so the vanilla inventory opens. Only
        // supported custom blocks are cancelled here and routed to openStock.
        if (isOwner) {
            if (CustomBlocks.isSupportedCustomBlock(block, shops.config())) {
                event.setCancelled(true);
                shops.openStock(player, found.get());
            }
            return;
        }
        // Sneaking with an item leaves the vanilla action untouched, for example placing a block
        // against the container.
        if (player.isSneaking() && !emptyHanded) {
            return;
        }
        // The event is cancelled before the permission check, so a player without stall.use still
        // cannot open the container directly. An admin's plain click first binds a sign the admin
        // armed beside the shop, since onTokenUse never sees the cancelled click.
        event.setCancelled(true);
        if (isAdmin && shops.relinkSign(player, found.get(), block)) {
            return;
        }
        if (player.hasPermission("stall.use")) {
            shops.openBuyerMenu(player, found.get());
        } else {
            BukkitItems.send(player, shops.lang().chat("shops.no-use-permission"));
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    void onEntityExplosion(EntityExplodeEvent event) {
        // Shop containers and their signs are taken out of the blast list, so they survive while
        // the rest of the explosion goes ahead.
        if (shops.config().protectExplosions()) {
            event.blockList().removeIf(
                    block -> shops.shopAt(block).isPresent()
                            || shops.shopAtSign(block).isPresent());
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    void onBlockExplosion(BlockExplodeEvent event) {
        if (shops.config().protectExplosions()) {
            event.blockList().removeIf(
                    block -> shops.shopAt(block).isPresent()
                            || shops.shopAtSign(block).isPresent());
        }
    }

    @EventHandler
    void onChunkLoad(ChunkLoadEvent event) {
        // The chunk coordinates are passed through unchanged, so the service can load or save the
        // shops for that chunk.
        shops.chunkLoaded(event.getWorld(), event.getChunk().getX(), event.getChunk().getZ());
    }

    @EventHandler
    void onChunkUnload(ChunkUnloadEvent event) {
        shops.chunkUnloading(event.getWorld(), event.getChunk().getX(), event.getChunk().getZ());
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    void onPlace(BlockPlaceEvent event) {
        Block placed = event.getBlockPlaced();
        // Single-block containers cannot join a neighbour, so only a container that can merge,
        // such as a chest, is checked against the shop on its partner block.
        if (!PaperContainers.isSupported(placed) || PaperContainers.isSingleBlockContainer(placed)) {
            return;
        }
        Optional<Shop<ItemStack>> shop = PaperContainers.partner(placed).flatMap(shops::shopAt);
        Player player = event.getPlayer();
        if (shop.isEmpty()) {
            return;
        }
        // Extending a shop into a double chest is refused outright when the config disables it.
        // Otherwise it is refused only for a player who is neither the owner nor a stall.admin.
        if (!shops.config().doubleChestsAllowed()) {
            event.setCancelled(true);
            BukkitItems.send(player, shops.lang().chat("shops.double-chest-disabled"));
            return;
        }
        if (!shop.get().isOwner(player.getUniqueId()) && !player.hasPermission("stall.admin")) {
            event.setCancelled(true);
            BukkitItems.send(player, shops.lang().chat("shops.chest-join-blocked", "owner", shop.get().ownerName()));
        }
    }

    @EventHandler(priority = EventPriority.HIGH)
    void onTokenUse(PlayerInteractEvent event) {
        // Cancelling a PlayerInteractEvent denies useInteractedBlock, so any click that onInteract
        // already consumed ends at the check below.
        if (event.getHand() != EquipmentSlot.HAND) {
            return;
        }
        // A click on air gives only a hint, and only for a token holder who is not a spectator and
        // whose item use was not denied.
        if (event.getAction() == Action.RIGHT_CLICK_AIR) {
            if (event.useItemInHand() == Event.Result.DENY
                    || event.getPlayer().getGameMode() == GameMode.SPECTATOR) {
                return;
            }
            if (PaperTokens.isToken(event.getItem())) {
                shops.tokenHint(event.getPlayer());
            }
            return;
        }
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK
                || event.useInteractedBlock() == Event.Result.DENY) {
            return;
        }
        Block block = event.getClickedBlock();
        Player player = event.getPlayer();
        if (block == null || player.getGameMode() == GameMode.SPECTATOR) {
            return;
        }
        // Unlike onInteract, this handler returns without cancelling.
        if (!FoliaSupport.owns(block.getWorld(), block.getX() >> 4, block.getZ() >> 4)) {
            return;
        }
        // Holding a token while clicking an unsupported block earns a hint instead of creating a
        // shop.
        if (!PaperContainers.isSupported(block, shops.config())) {
            if (PaperTokens.isToken(event.getItem())) {
                shops.tokenHint(player);
            }
            return;
        }
        Optional<Shop<ItemStack>> existing = shops.shopAt(block);
        if (existing.isPresent()) {
            Shop<ItemStack> shop = existing.get();
            boolean previewing = shops.isPreviewing(player.getUniqueId());
            boolean isOwner = shop.isOwner(player.getUniqueId()) && !previewing;
            boolean isAdmin = isOwner || (!previewing && player.hasPermission("stall.admin"));
            boolean emptyHanded = BukkitItems.isEmpty(player.getInventory().getItemInMainHand())
                    && BukkitItems.isEmpty(player.getInventory().getItemInOffHand());
            boolean active = shops.isActive(shop);

            // Only an inactive shop can be reactivated. It arrives here because onInteract returns
            // for admins on a paused shop without cancelling the event.
            if (isAdmin && player.isSneaking() && emptyHanded && !active) {
                event.setCancelled(true);
                shops.reactivate(player, shop);
                return;
            }
            // relinkSign returns true when it consumed the click. Only then is the event
            // cancelled.
            if (isAdmin && !player.isSneaking() && shops.relinkSign(player, shop, block)) {
                event.setCancelled(true);
                return;
            }
            // Short-circuit order matters here: openStock is tried only after grantLargeStock
            // succeeds, and the event is cancelled only if both return true.
            if (isOwner && active && !player.isSneaking()
                    && shops.grantLargeStock(player, shop, block)
                    && shops.openStock(player, shop)) {
                event.setCancelled(true);
            }
            return;
        }
        // With no shop on the block, a pending sign is finished first. A token creates a shop only
        // when no sign was finished.
        if (!player.isSneaking() && shops.finishSign(player, block)) {
            event.setCancelled(true);
            return;
        }
        if (!PaperTokens.isToken(event.getItem())) {
            return;
        }
        // The event is cancelled so the container does not open while the shop is created.
        event.setCancelled(true);
        shops.create(player, block);
    }

    @EventHandler(ignoreCancelled = true)
    void onHopperPull(InventoryMoveItemEvent event) {
        // The source is checked first. A move out of a shop is blocked when extraction protection
        // is on, and a move into a shop is blocked unless hopper insertion is allowed.
        if (shops.config().protectHopperExtract() && isShopInventory(event.getSource())) {
            event.setCancelled(true);
            return;
        }
        if (!shops.config().allowHopperInsert() && isShopInventory(event.getDestination())) {
            event.setCancelled(true);
        }
    }

    private boolean isShopInventory(Inventory inventory) {
        // Only barrel, chest and shulker box inventories can count as shop inventories. A virtual
        // inventory with no location always returns false.
        if (inventory.getType() != InventoryType.BARREL
                && inventory.getType() != InventoryType.CHEST
                && inventory.getType() != InventoryType.SHULKER_BOX) {
            return false;
        }
        Location location = inventory.getLocation();
        return location != null && shops.shopAt(location.getBlock()).isPresent();
    }

    @EventHandler(priority = EventPriority.LOWEST)
    void onClick(InventoryClickEvent event) {
        // The holder of the top inventory identifies a stall menu. Running at LOWEST lets the menu
        // handle or cancel the click before other listeners.
        if (event.getView().getTopInventory().getHolder() instanceof StallMenu menu) {
            menu.handleClick(event);
        }
    }

    @EventHandler(priority = EventPriority.LOWEST)
    void onDrag(InventoryDragEvent event) {
        if (event.getView().getTopInventory().getHolder() instanceof StallMenu menu) {
            menu.handleDrag(event);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    void onStockClick(InventoryClickEvent event) {
        // At MONITOR with ignoreCancelled, the stock view is reported as changed only for clicks
        // that actually went through.
        if (event.getWhoClicked() instanceof Player player
                && shops.isStockView(player, event.getView().getTopInventory())) {
            shops.stockViewChanged(player);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    void onStockDrag(InventoryDragEvent event) {
        if (event.getWhoClicked() instanceof Player player
                && shops.isStockView(player, event.getView().getTopInventory())) {
            shops.stockViewChanged(player);
        }
    }

    @EventHandler
    void onClose(InventoryCloseEvent event) {
        // A stall menu is closed through the service. Any other inventory a player closes goes to
        // stockViewClosed, which gets the inventory so it can match it against the player's stock
        // view.
        if (event.getInventory().getHolder() instanceof StallMenu menu) {
            shops.closed(menu);
        } else if (event.getPlayer() instanceof Player player) {
            shops.stockViewClosed(player, event.getInventory());
        }
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    void onBreak(BlockBreakEvent event) {
        Optional<Shop<ItemStack>> shop = shops.shopAt(event.getBlock());
        Player player = event.getPlayer();
        if (shop.isEmpty()) {
            // A block that is not a shop container may still be a shop's sign, which gets the same
            // owner-or-admin protection.
            Optional<Shop<ItemStack>> signShop = shops.shopAtSign(event.getBlock());
            if (signShop.isPresent()
                    && !signShop.get().isOwner(player.getUniqueId())
                    && !player.hasPermission("stall.admin")) {
                event.setCancelled(true);
                BukkitItems.send(player, shops.lang().chat("shops.belongs-to", "owner", signShop.get().ownerName()));
            }
            return;
        }
        if (!shop.get().isOwner(player.getUniqueId()) && !player.hasPermission("stall.admin")) {
            event.setCancelled(true);
            BukkitItems.send(player, shops.lang().chat("shops.belongs-to", "owner", shop.get().ownerName()));
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    void onBroken(BlockBreakEvent event) {
        // unlinkSign runs for every broken block, whether or not it is a shop. Extra stock is
        // dropped before the shop is removed.
        shops.unlinkSign(event.getBlock());
        shops.shopAt(event.getBlock()).ifPresent(shop -> {
            // The contents of a shulker box shop spill as separate item drops, and the inventory is
            // cleared, so the box itself breaks empty.
            if (PaperContainers.isShulkerBox(event.getBlock())
                    && event.getBlock().getState() instanceof Container container) {
                for (ItemStack stack : container.getInventory().getContents()) {
                    if (!BukkitItems.isEmpty(stack)) {
                        event.getBlock().getWorld().dropItemNaturally(event.getBlock().getLocation(), stack);
                    }
                }
                container.getInventory().clear();
            }
            shops.dropExtraStock(shop, event.getBlock());
            shops.remove(shop, event.getPlayer(), event.getBlock());
        });
    }

    @EventHandler
    void onJoin(PlayerJoinEvent event) {
        // The count picks the message key: 1 uses the singular key, and 3 uses the plural key with
        // count "3".
        int owed = shops.tokensOwed(event.getPlayer().getUniqueId());
        if (owed > 0) {
            BukkitItems.send(event.getPlayer(), shops.lang().chat(
                    owed == 1 ? "shops.join-reclaim-one" : "shops.join-reclaim-many",
                    "count", String.valueOf(owed))
            );
        }
    }

    @EventHandler
    void onQuit(PlayerQuitEvent event) {
        // Clears the per-player state the service holds for the departing player.
        shops.forget(event.getPlayer().getUniqueId());
    }
}
