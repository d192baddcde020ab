/*
 * Connects server events and threads to the shared shop core: shops are created on a container
 * block, keyed by the anchor location, stamped with a marker and saved, then used through buyer
 * menus, owner menus or a stock view. Every step that touches the world goes through the scheduler
 * facade onto the region or entity thread that owns the block or player, and checks such as
 * canAccess re-verify that ownership before acting. A per-tick driver closes stale menus, advances
 * sign views, re-renders menus and periodically reconciles every shop against its block, archiving
 * shops whose container is gone. Token refunds, claims and their saves synchronize on the
 * tokenReturns object so they don't interleave. startStorage must run before the storage-backed
 * paths; until then persistence, extraStock and customStock are null and those paths are skipped.
 */
package codes.castled.stall.paper;

import codes.castled.stall.config.CustomBlockSpec;
import codes.castled.stall.config.StallConfig;
import codes.castled.stall.config.StallLang;
import codes.castled.stall.menu.OfferEditor;
import codes.castled.stall.offer.Offer;
import codes.castled.stall.paper.custom.CustomBlocks;
import codes.castled.stall.shop.PlayerOverrides;
import codes.castled.stall.shop.PlayerSettings;
import codes.castled.stall.shop.Shop;
import codes.castled.stall.shop.ShopAnchor;
import codes.castled.stall.shop.ShopLimits;
import codes.castled.stall.shop.ShopLocation;
import codes.castled.stall.shop.ShopRegistry;
import codes.castled.stall.shop.ShopViewers;
import codes.castled.stall.shop.StallSigns;
import codes.castled.stall.shop.TokenReturns;
import codes.castled.stall.store.ShopPersistence;
import codes.castled.stall.store.StoreLog;
import codes.castled.stall.trade.ClickThrottle;
import codes.castled.stall.trade.SlotChange;
import codes.castled.stall.trade.SlotInventory;
import codes.castled.stall.trade.TradePlan;
import codes.castled.stall.trade.TradePlanner;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.permissions.Permissible;
import org.bukkit.plugin.Plugin;

/** Wires Paper to the platform-neutral shop core. */
final class PaperShops {
    /**
     * Default gap between two purchases by one player, given to throttle; buy also passes the
     * configured buyCooldownTicks to tryAcquire.
     */
    private static final long BUY_COOLDOWN_TICKS = 4;
    /**
     * Ticks between two token hints to the same player, three seconds at the standard 20 ticks per
     * second.
     */
    private static final long TOKEN_HINT_COOLDOWN_TICKS = 60;
    /**
     * Squared reach of 81, compared in stillValid against the squared eye-to-block-centre distance
     * so no square root is needed; 9.0 blocks passes, 9.1 does not.
     */
    private static final double MAX_DISTANCE_SQUARED = 9.0 * 9.0;
    private final Plugin plugin;
    private final StallSigns signs = new StallSigns();
    private final PaperSignViews signViews = new PaperSignViews(this);
    /**
     * Live set of shops; isCurrent is checked throughout to catch a shop snapshot that has since
     * been removed or replaced.
     */
    private final ShopRegistry<ItemStack> registry = new ShopRegistry<>();
    private final TradePlanner<ItemStack> planner = new TradePlanner<>(PaperStackRules.INSTANCE);
    private final OfferEditor<ItemStack> editor = new OfferEditor<>(PaperStackRules.INSTANCE);
    private final ClickThrottle throttle = new ClickThrottle(BUY_COOLDOWN_TICKS);
    /**
     * A throttle separate from the purchase one, so hint spam control never delays a buy.
     */
    private final ClickThrottle tokenHints = new ClickThrottle(TOKEN_HINT_COOLDOWN_TICKS);
    private final ShopViewers<StallMenu> viewers = new ShopViewers<>();
    private final TokenReturns tokenReturns = new TokenReturns();
    /**
     * Players currently walking their own shops as a buyer; a concurrent set because menus on
     * different entity threads read and toggle it.
     */
    private final Set<UUID> buyerPreview = ConcurrentHashMap.newKeySet();
    /**
     * At most one open stock view per player. Entries leave through stockViewClosed or
     * closeStockViews, and the inventory is compared by identity against what the player has open.
     */
    private final Map<UUID, StockView> stockViews = new ConcurrentHashMap<>();
    /**
     * Volatile so the swap in reloadConfig is seen on every region thread; methods that read
     * several values copy it into a local first.
     */
    private volatile StallConfig config = StallConfig.defaults();
    private volatile StallLang lang = StallLang.defaults();
    /**
     * Null until startStorage and again after stopStorage; save and saveReturns do nothing while
     * it is null.
     */
    private ShopPersistence<ItemStack> persistence;
    private PaperExtraStock extraStock;
    private PaperCustomStock customStock;
    private final PlayerOverrides playerOverrides;
    private final PlayerSettings playerSettings;
    /**
     * Incremented once per tick call; drives the modulo schedules in tick and the click throttles.
     */
    private final AtomicLong currentTick = new AtomicLong();
    private final SchedulerFacade scheduler;

    /**
     * Builds the scheduler and two JSON-backed player stores in the plugin data folder, each
     * logging through the plugin logger; config and language stay at their defaults until
     * reloadConfig runs.
     */
    PaperShops(Plugin plugin) {
        this.plugin = plugin;
        this.scheduler = new SchedulerFacade(plugin);
        Path dataFolder = plugin.getDataFolder().toPath();
        this.playerOverrides = new PlayerOverrides(dataFolder.resolve("overrides.json"), storeLog());
        this.playerSettings = new PlayerSettings(dataFolder.resolve(PlayerSettings.FILE_NAME), storeLog());
    }

    SchedulerFacade scheduler() {
        return scheduler;
    }

    StallConfig config() {
        return config;
    }

    StallLang lang() {
        return lang;
    }

    /** Reloads the config and the language in one step. */
    void reloadConfig() {
        Path dataFolder = plugin.getDataFolder().toPath();
        StoreLog logger = storeLog();
        // The new config and language are published before open menus re-render, so the re-render
        // uses the new strings; aliases are re-registered only when the plugin is a StallPlugin.
        config = StallConfig.load(dataFolder, logger);
        lang = StallLang.load(dataFolder, logger);
        // re-render open menus with the new strings
        refreshOpenMenus();
        if (plugin instanceof StallPlugin paper) {
            paper.registerAliases();
        }
    }

    /**
     * Adapts the plugin logger for the core store classes: a warn without an error logs the
     * message alone, otherwise the throwable is attached at WARNING level.
     */
    private StoreLog storeLog() {
        return new StoreLog() {
            @Override
            public void info(String message) {
                plugin.getLogger().info(message);
            }

            @Override
            public void warn(String message, Throwable error) {
                if (error == null) {
                    plugin.getLogger().warning(message);
                } else {
                    plugin.getLogger().log(Level.WARNING, message, error);
                }
            }
        };
    }

    /**
     * Rejects stale shop snapshots, players that FoliaSupport.owns refuses for this thread, and
     * offline players. It then requires the player's world key to match the shop's world and the
     * shop's chunk to pass FoliaSupport.owns. Shifting right by 4 turns block coordinates into
     * chunk coordinates and floors negatives: x = 31 gives 1, x = -17 gives -2.
     */
    boolean canAccess(Player player, Shop<ItemStack> shop) {
        if (!registry.isCurrent(shop) || !FoliaSupport.owns(player) || !player.isOnline()) {
            return false;
        }
        ShopLocation location = shop.location();
        World world = player.getWorld();
        return world.getKey().toString().equals(location.world())
                && FoliaSupport.owns(world, location.x() >> 4, location.z() >> 4);
    }

    /**
     * Runs on the viewer's entity thread and closes only when the top inventory is still this
     * menu, so an inventory the player switched to meanwhile is not closed by mistake.
     */
    private void close(StallMenu menu) {
        scheduler.entity(
                menu.viewer(),
                () -> {
                    if (menu.viewer().getOpenInventory().getTopInventory() == menu.getInventory()) {
                        menu.viewer().closeInventory();
                    }
                });
    }

    /**
     * Each shop's world is found by comparing key strings; shops in worlds that aren't loaded are
     * skipped, and reconcile is queued on the region thread of the shop's chunk so the block can
     * be read there.
     */
    void sweep() {
        for (Shop<ItemStack> shop : registry.all()) {
            World world = Bukkit.getWorlds().stream()
                    .filter(loaded -> loaded.getKey().toString().equals(shop.location().world()))
                    .findFirst()
                    .orElse(null);
            if (world != null) {
                scheduler.region(
                        world,
                        shop.location().x() >> 4,
                        shop.location().z() >> 4,
                        () -> reconcile(shop));
            }
        }
    }

    /**
     * Once the chunk is ready, reconciles every registered shop in it, catching containers that
     * changed while the chunk was unloaded.
     */
    void chunkLoaded(World world, int x, int z) {
        scheduler.afterChunkLoad(
                world, x, z,
                () -> registry.inChunk(world.getKey().toString(), x, z).forEach(this::reconcile));
    }

    /**
     * Nothing happens for a stale shop or an anchor that block() can't read. ShopAnchor.inspect
     * judges the block from whether it is a supported container and which shop id its marker
     * carries; a PAUSED anchor only drops cached extra stock, and every status other than ORPHANED
     * leaves the shop registered.
     */
    void reconcile(Shop<ItemStack> shop) {
        if (!registry.isCurrent(shop)) {
            return;
        }
        Optional<Block> anchor = block(shop);
        if (anchor.isEmpty()) {
            return;
        }
        Block block = anchor.get();
        ShopAnchor.Status status = ShopAnchor.inspect(
                true, PaperContainers.isSupported(block, config), PaperMarkers.marker(block), shop.id());
        if (status == ShopAnchor.Status.PAUSED && extraStock != null) {
            extraStock.forget(shop.id());
        }
        if (status != ShopAnchor.Status.ORPHANED) {
            return;
        }
        // A false result means another path already removed this shop, so the refund and archive
        // below run at most once even when a sweep and a chunk load both reconcile it.
        if (!registry.remove(shop)) {
            return;
        }
        if (extraStock != null) {
            extraStock.forget(shop.id());
        }
        closeStockViews(shop);
        // Refund and archive share the tokenReturns lock, so no other token-return update in this
        // class can run between the refund and the archive write.
        synchronized (tokenReturns) {
            tokenReturns.refund(shop);
            if (persistence != null) {
                persistence.archiveShop(shop, tokenReturns, "container missing or owned by another shop");
            }
        }
        // Menus still open on the archived shop are closed, each on its viewer's own thread.
        for (StallMenu menu : viewers.of(shop.id())) {
            close(menu);
        }
        plugin.getLogger()
                .info("Archived orphaned shop " + shop.id() + " at " + shop.location() + "; its owner can collect any returned token with /stall reclaim.");
    }

    /** Runs periodic maintenance once per tick. */
    void tick() {
        // Each schedule fires when the counter is a multiple of its period: invalid menus every 5
        // ticks, sign views every min(5, signScrollStepTicks) ticks (a step of 3 runs every 3, a
        // step of 8 still every 5), menu re-renders every menuRefreshTicks, and a full sweep every
        // 200 ticks, ten seconds at 20 ticks per second.
        long tick = currentTick.incrementAndGet();
        if (tick % 5 == 0) {
            closeInvalidMenus();
        }
        if (tick % Math.min(StallSigns.UPDATE_TICKS, config.signScrollStepTicks()) == 0) {
            signViews.tick(tick);
        }
        if (tick % config.menuRefreshTicks() == 0) {
            refreshOpenMenus();
        }
        if (tick % 200 == 0) {
            sweep();
        }
    }

    long currentTick() {
        return currentTick.get();
    }

    /**
     * Config is loaded first because the stores built below read it. Shop data goes in a stall
     * folder beside the level root, and extra stock, custom stock and persistence share one item
     * codec. The load fills the registry and the pending token returns; files it quarantined or
     * that came from a newer version are only counted and reported here.
     */
    void startStorage() {
        reloadConfig();
        Path directory = levelDirectory().resolve("stall");
        PaperItemCodec items = new PaperItemCodec();
        extraStock = new PaperExtraStock(plugin, items);
        customStock = new PaperCustomStock(plugin, directory, items);
        // Without combined inventories the warning carries the recorded failure as its throwable;
        // trades still reach the extra slots, because stock() asks extraStock directly.
        if (!CombinedInventories.available()) {
            plugin.getLogger()
                    .log(
                            Level.WARNING,
                            "Large barrels are unavailable on this server: their owners can't open the extra slots. Trades still use them.",
                            CombinedInventories.failure());
        }
        persistence = new ShopPersistence<>(directory, items, storeLog());
        ShopPersistence.LoadReport report = persistence.load(registry, tokenReturns);
        plugin.getLogger().info("Loaded " + report.shops() + " shop(s) from " + directory + ".");
        if (report.quarantined() > 0 || report.fromNewerVersion() > 0) {
            plugin.getLogger()
                    .warning(
                            report.quarantined()
                                    + " shop file(s) could not be loaded and were moved to shops/_broken; "
                                    + report.fromNewerVersion()
                                    + " were written by a newer version of Stall and left alone.");
        }
    }

    /**
     * Extra and custom stock are flushed before persistence closes; nulling persistence afterwards
     * turns later save calls into no-ops.
     */
    void stopStorage() {
        flushAllExtraStock();
        if (customStock != null) {
            customStock.flushAll();
        }
        if (persistence != null) {
            persistence.close();
            persistence = null;
        }
    }

    /**
     * Takes the first loaded world as the overworld. When its folder ends with the three elements
     * dimensions/minecraft/overworld, three parents up is the level root, so
     * level/dimensions/minecraft/overworld becomes level; any other folder is used unchanged.
     */
    private static Path levelDirectory() {
        Path overworld =
                Bukkit.getWorlds().getFirst().getWorldFolder().toPath().toAbsolutePath().normalize();
        Path dimension = Path.of("dimensions", "minecraft", "overworld");
        // An overworld under dimensions/minecraft/overworld maps back to the level root.
        return overworld.endsWith(dimension) ? overworld.getParent().getParent().getParent() : overworld;
    }

    private void save(Shop<ItemStack> shop) {
        if (persistence != null) {
            persistence.saveShop(shop);
        }
    }

    private void saveReturns() {
        if (persistence != null) {
            persistence.saveReturns(tokenReturns);
        }
    }

    /**
     * NamespacedKey.fromString gives null for a malformed world string, which, like a world that
     * isn't loaded, yields empty. A block is returned only when its chunk both passes
     * FoliaSupport.owns and is loaded, so callers never read a block in an unloaded chunk.
     */
    Optional<Block> block(Shop<ItemStack> shop) {
        ShopLocation location = shop.location();
        NamespacedKey key = NamespacedKey.fromString(location.world());
        World world = key == null
                ? null
                : Bukkit.getWorlds().stream()
                        .filter(loaded -> loaded.getKey().equals(key))
                        .findFirst()
                        .orElse(null);
        if (world == null
                || !FoliaSupport.owns(world, location.x() >> 4, location.z() >> 4)
                || !world.isChunkLoaded(location.x() >> 4, location.z() >> 4)) {
            return Optional.empty();
        }
        return Optional.of(world.getBlockAt(location.x(), location.y(), location.z()));
    }

    /**
     * Active means the anchor is readable now and its marker names this shop; an unloaded or
     * foreign chunk counts as inactive.
     */
    boolean isActive(Shop<ItemStack> shop) {
        return block(shop).map(block -> PaperMarkers.carries(block, shop)).orElse(false);
    }

    /** Active again once the anchor carries this shop's marker. */
    void reactivate(Player player, Shop<ItemStack> shop) {
        // Needs access and a supported container at the anchor. Cached extra stock for the shop is
        // dropped before the marker is stamped again.
        if (!canAccess(player, shop)) {
            return;
        }
        Optional<Block> anchor = block(shop).filter(PaperContainers::isSupported);
        if (anchor.isEmpty()) {
            return;
        }
        Block block = anchor.get();
        if (extraStock != null) {
            extraStock.forget(shop.id());
        }
        PaperMarkers.stamp(block, shop);
        // The container at the anchor may have changed since creation.
        shop.setContainer(PaperContainers.id(block));
        // Saved after the container id is refreshed so the stored shop matches the block; the
        // owner menu opens later, only if the player is still online and the shop is still
        // current.
        save(shop);
        BukkitItems.send(
                player, lang.chat("shops.reactivated", "container", lang.container(shop.container())));
        scheduler.laterEntity(
                player,
                () -> {
                    if (player.isOnline() && registry.isCurrent(shop)) {
                        openOwnerMenu(player, shop);
                    }
                });
    }

    ShopRegistry<ItemStack> registry() {
        return registry;
    }

    /** Large-stock slots for a shop; null before {@link #startStorage}. */
    PaperExtraStock extraStock() {
        return extraStock;
    }

    TradePlanner<ItemStack> planner() {
        return planner;
    }

    OfferEditor<ItemStack> editor() {
        return editor;
    }

    /**
     * Reads the pending count without taking the tokenReturns lock.
     */
    int tokensOwed(UUID player) {
        return tokenReturns.owed(player);
    }

    /**
     * The claim and its save happen under the tokenReturns lock, so a concurrent remove can't slip
     * a token in between them. The items are handed out after the lock is released. Returns the
     * number paid, 0 when nothing was owed.
     */
    int reclaimTokens(Player player) {
        int payable;
        synchronized (tokenReturns) {
            payable = tokenReturns.claim(player.getUniqueId());
            if (payable > 0) {
                saveReturns();
            }
        }
        if (payable > 0) {
            giveTokens(player, payable);
        }
        return payable;
    }

    /** Anchor location of {@code block}, where a shop is keyed. */
    static ShopLocation locate(Block block) {
        return new ShopLocation(block.getWorld().getKey().toString(), block.getX(), block.getY(), block.getZ());
    }

    /** The shop anchored at {@code block}, recognizing either half of a double chest. */
    Optional<Shop<ItemStack>> shopAt(Block block) {
        // An unsupported block returns the direct lookup as is, even when it is empty, without
        // trying a connected half.
        Optional<Shop<ItemStack>> shop = registry.at(locate(block));
        if (shop.isPresent() || !PaperContainers.isSupported(block, config)) {
            return shop;
        }
        // Either half of a double chest opens the same shop.
        return PaperContainers.connected(block).flatMap(half -> registry.at(locate(half)));
    }

    /** Stock of a shop: the custom block store, one container inventory, or the container plus its extra slots. */
    Optional<PaperStock> stock(Shop<ItemStack> shop) {
        // Preference order: a configured custom block wins when customStock exists; otherwise the
        // container's own inventory, with extra slots appended when the shop has large stock on a
        // single-block container.
        Optional<Block> anchor = block(shop);
        if (anchor.isEmpty()) {
            return Optional.empty();
        }
        Block block = anchor.get();
        Optional<CustomBlockSpec> customSpec = CustomBlocks.findSpec(block, config);
        if (customSpec.isPresent() && customStock != null) {
            Inventory customInv = customStock.inventory(shop, block, customSpec.get());
            return Optional.of(PaperStock.of(customInv));
        }
        Optional<Inventory> inventory = PaperContainers.inventory(block);
        if (inventory.isEmpty()) {
            return Optional.empty();
        }
        // Large single-block containers add their extra slots as a second inventory.
        if (shop.largeStock() && extraStock != null && PaperContainers.isSingleBlockContainer(block)) {
            // A null extra inventory falls through to the container alone, so trades still work on
            // its own slots.
            Inventory extra = extraStock.inventory(shop, block);
            if (extra != null) {
                return Optional.of(new PaperStock(List.of(inventory.get(), extra), true));
            }
        }
        return Optional.of(PaperStock.of(inventory.get()));
    }

    /** True while the owner is walking the shop the customer way instead of running it. */
    boolean isPreviewing(UUID player) {
        return buyerPreview.contains(player);
    }

    /** Switches to the other face of the shop and reports the mode that just started. */
    boolean toggleBuyerPreview(UUID player) {
        // Set.remove returns true only when preview was on, so that call both switches it off and
        // lets the method answer false; otherwise preview is added and true returned.
        if (buyerPreview.remove(player)) {
            return false;
        }
        buyerPreview.add(player);
        return true;
    }

    /**
     * How many shops {@code player} may keep. A per-player override wins; otherwise the permission
     * tiers and then the configured default apply.
     */
    int shopLimit(Permissible player) {
        // Overrides are looked up only for an online Player; any other Permissible goes straight
        // to the permission tiers. The predicate given to ShopLimits.limitFor prefixes each tier
        // name with "stall." before asking hasPermission.
        if (player instanceof Player online) {
            OptionalInt override = playerOverrides.limitOverride(online.getUniqueId());
            if (override.isPresent()) {
                return override.getAsInt();
            }
        }
        // Read once: a /stall reload on another thread swaps the config field mid-call.
        StallConfig current = config;
        return ShopLimits.limitFor(
                permission -> player.hasPermission("stall." + permission),
                current.defaultShopLimit(),
                current.maxLimitTier());
    }

    /**
     * The limit for an owner who may be offline: the override if set, else the permission limit
     * when a permissible is given, else the configured default.
     */
    int playerLimit(UUID playerId, Permissible permissible) {
        // With a null permissible the configured default applies, even where permission tiers
        // would have granted more.
        OptionalInt override = playerOverrides.limitOverride(playerId);
        if (override.isPresent()) {
            return override.getAsInt();
        }
        return permissible != null ? shopLimit(permissible) : config.defaultShopLimit();
    }

    /** How many offers an owner may publish. */
    int maxOffers(UUID playerId, Permissible permissible) {
        // An override of 0 becomes 1 and an override of 9 becomes 6. With a permissible the tiered
        // count comes from ShopLimits.offersFor, given config.maxOffers; with null the configured
        // value is returned directly.
        OptionalInt override = playerOverrides.offersOverride(playerId);
        if (override.isPresent()) {
            // Overrides are clamped to 1..6.
            return Math.clamp(override.getAsInt(), 1, Shop.MAX_OFFERS);
        }
        if (permissible != null) {
            return ShopLimits.offersFor(
                    permission -> permissible.hasPermission("stall." + permission), config.maxOffers());
        }
        return config.maxOffers();
    }

    PlayerOverrides playerOverrides() {
        return playerOverrides;
    }

    /** Per-player receipt choices, owned here so every messaging path asks the same place. */
    PlayerSettings playerSettings() {
        return playerSettings;
    }

    /** Sends the token hint, throttled per player; an empty hint is never sent. */
    void tokenHint(Player player) {
        // The empty check runs first, so a blank hint never uses up the player's throttle slot;
        // this two-argument tryAcquire uses the 60-tick cooldown given at construction.
        String hint = lang.chat("shops.token-hint");
        if (hint.isEmpty() || !tokenHints.tryAcquire(player.getUniqueId(), currentTick())) {
            return;
        }
        BukkitItems.send(player, hint);
    }

    PaperCustomStock customStock() {
        return customStock;
    }

    String describeLimit(int limit) {
        return lang.limit(limit);
    }

    /** Arms an adjacent-sign capture for {@code player}. */
    void beginSign(Player player, Block sign) {
        // A sign that already displays a shop is not bound by accident.
        if (registry.atSign(locate(sign)).isPresent()) {
            return;
        }
        // Creating needs the config switch and both permissions; relinking needs sign display on
        // and a shop the player owns, or any shop for an admin, on one of the six faces. Arming
        // succeeds if either holds, so the same capture later serves finishSign or relinkSign.
        boolean canCreate =
                config.signCreation()
                        && player.hasPermission("stall.create.sign")
                        && player.hasPermission("stall.create");
        boolean canRelink = config.signDisplay() && hasAdjacentOwnedShop(player, sign);
        if (!canCreate && !canRelink) {
            // Stay silent when sign creation is off.
            if (config.signCreation()) {
                BukkitItems.send(player, lang.chat("shops.sign-permission"));
            }
            return;
        }
        signs.begin(player.getUniqueId(), locate(sign));
        BukkitItems.send(player, lang.chat("shops.sign-adjacent"));
    }

    /**
     * Checks all six faces and skips neighbours in chunks that fail FoliaSupport.owns, since
     * shopAt reads their blocks. shopAt also resolves the far half of a double chest that touches
     * the sign.
     */
    private boolean hasAdjacentOwnedShop(Player player, Block sign) {
        boolean admin = player.hasPermission("stall.admin");
        for (BlockFace face :
                new BlockFace[] {
                    BlockFace.NORTH, BlockFace.SOUTH, BlockFace.EAST, BlockFace.WEST, BlockFace.UP, BlockFace.DOWN
                }) {
            Block neighbor = sign.getRelative(face);
            if (!FoliaSupport.owns(
                    neighbor.getWorld(), neighbor.getX() >> 4, neighbor.getZ() >> 4)) {
                continue;
            }
            Optional<Shop<ItemStack>> shop = shopAt(neighbor);
            if (shop.isPresent() && (shop.get().isOwner(player.getUniqueId()) || admin)) {
                return true;
            }
        }
        return false;
    }

    /** Rebinds the shop at {@code container} to an adjacent sign the player armed. */
    boolean relinkSign(Player player, Shop<ItemStack> shop, Block container) {
        // Returns false only when sign features are off or no armed sign is adjacent, letting the
        // caller carry on with normal handling. Once an armed sign was taken it returns true even
        // when the sign proves invalid and only a message is sent.
        if (!config.signDisplay() && !config.signCreation()) {
            return false;
        }
        ShopLocation pos = signs.takeAdjacent(player.getUniqueId(), locate(container));
        if (pos == null) {
            // The sign may sit next to the other half of a double chest.
            Optional<Block> connected = PaperContainers.connected(container);
            if (connected.isPresent()) {
                pos = signs.takeAdjacent(player.getUniqueId(), locate(connected.get()));
            }
        }
        if (pos == null) {
            return false; // no armed sign next to this container
        }
        Block sign = PaperSignViews.loadedBlock(container.getWorld(), pos);
        // A sign already bound to a different shop is refused; one bound to this same shop passes
        // and is simply rebound.
        if (sign == null || !PaperSignViews.isStallSign(sign) || registry.atSign(pos).filter(other -> other != shop).isPresent()) {
            BukkitItems.send(player, lang.chat("shops.sign-invalid"));
            return true;
        }
        // Saved and confirmed only when setSign reports a change.
        if (registry.setSign(shop, pos)) {
            save(shop);
            BukkitItems.send(player, lang.chat("shops.sign-linked"));
        }
        return true;
    }

    /** Drops the broken sign's shop binding. */
    void unlinkSign(Block sign) {
        // Only a shop bound to this sign's location is touched, and it is saved only when
        // clearSign reports it held a binding.
        registry.atSign(locate(sign)).ifPresent(shop -> {
            if (registry.clearSign(shop)) {
                save(shop);
            }
        });
    }

    /** Finishes an armed sign capture; returns whether an armed sign was next to {@code container}. */
    boolean finishSign(Player player, Block container) {
        // anchor follows whichever half the sign was found next to, so the new shop is keyed on
        // the block beside the sign.
        if (!config.signCreation()) {
            return false;
        }
        Block anchor = container;
        ShopLocation pos = signs.takeAdjacent(player.getUniqueId(), locate(anchor));
        if (pos == null) {
            // The sign may sit next to the other half of a double chest.
            Optional<Block> connected = PaperContainers.connected(container);
            if (connected.isPresent()) {
                anchor = connected.get();
                pos = signs.takeAdjacent(player.getUniqueId(), locate(anchor));
            }
        }
        if (pos == null) {
            return false; // no armed sign next to this container
        }
        Block sign = PaperSignViews.loadedBlock(container.getWorld(), pos);
        // Once the capture was taken the method returns true whatever the outcome; a missing
        // permission, a non-stall sign or a sign already bound only send a message.
        if (!player.hasPermission("stall.create.sign")) {
            BukkitItems.send(player, lang.chat("shops.sign-permission"));
        } else if (sign == null || !PaperSignViews.isStallSign(sign) || registry.atSign(pos).isPresent()) {
            BukkitItems.send(player, lang.chat("shops.sign-invalid"));
        } else {
            create(player, anchor, pos);
        }
        return true;
    }

    Optional<Shop<ItemStack>> shopAtSign(Block sign) {
        // The binding counts only while the block still reads as a stall sign, so a different
        // block at the same spot opens nothing.
        return registry.atSign(locate(sign)).filter(shop -> PaperSignViews.isStallSign(sign));
    }

    /** Opens the shop bound to an interacted sign; returns whether {@code sign} was that shop's. */
    boolean useShopSign(Player player, Block sign) {
        Optional<Shop<ItemStack>> found = shopAtSign(sign);
        if (found.isEmpty()) {
            return false;
        }
        Shop<ItemStack> shop = found.get();
        // Reconciling first archives a shop whose container is gone; the current check that
        // follows then reports the sign as not handled.
        reconcile(shop);
        if (!registry.isCurrent(shop)) {
            return false;
        }
        // Paused shops only get a message. Previewing owners, and players who are neither owner
        // nor admin, get the buyer view if they hold stall.use; owners and admins otherwise get
        // the owner view.
        if (!isActive(shop)) {
            BukkitItems.send(player, lang.chat("shops.paused"));
        } else if (isPreviewing(player.getUniqueId())
                || (!shop.isOwner(player.getUniqueId()) && !player.hasPermission("stall.admin"))) {
            if (player.hasPermission("stall.use")) {
                openBuyerMenu(player, shop);
            } else {
                BukkitItems.send(player, lang.chat("shops.no-use-permission"));
            }
        } else {
            openOwnerMenu(player, shop);
        }
        return true;
    }

    void clearSignViews() {
        signViews.clear();
    }

    /** Creates a shop on {@code block} for {@code player}. */
    void create(Player player, Block block) {
        create(player, block, null);
    }

    /**
     * All checks run before any state changes, in this order: thread ownership, create permission,
     * disabled world, allowed container, double chests, shop limit, an unloaded chest half,
     * unopened loot. Custom blocks skip the container, double-chest, inventory and loot checks.
     */
    private void create(Player player, Block block, ShopLocation sign) {
        if (!FoliaSupport.owns(player)
                || !FoliaSupport.owns(block.getWorld(), block.getX() >> 4, block.getZ() >> 4)) {
            return;
        }
        // Read once: a /stall reload on another thread swaps the config field mid-call.
        StallConfig current = config;
        StallLang messages = lang;
        if (!player.hasPermission("stall.create")) {
            BukkitItems.send(player, messages.chat("shops.no-create-permission"));
            return;
        }
        if (current.isWorldDisabled(block.getWorld().getKey().toString(), block.getWorld().getName())) {
            BukkitItems.send(player, messages.chat("shops.disabled-world"));
            return;
        }
        String containerId = PaperContainers.id(block);
        String name = messages.container(containerId);
        Optional<CustomBlockSpec> customSpec = CustomBlocks.findSpec(block, current);
        if (customSpec.isEmpty() && !current.isContainerAllowed(containerId)) {
            BukkitItems.send(player, messages.chat("shops.container-disabled", "container", name));
            return;
        }
        if (customSpec.isEmpty() && PaperContainers.connected(block).isPresent() && !current.doubleChestsAllowed()) {
            BukkitItems.send(player, messages.chat("shops.double-chest-disabled"));
            return;
        }
        int limit = shopLimit(player);
        long owned = registry.countOwnedBy(player.getUniqueId());
        // Reaching the cap blocks the next shop: with a limit of 3 and 3 owned, creation is
        // refused.
        if (owned >= limit) {
            // A cap of zero means the player cannot own shops at all.
            BukkitItems.send(
                    player,
                    limit == 0
                            ? messages.chat("shops.cannot-own")
                            : messages.chat("shops.limit-reached", "owned", String.valueOf(owned), "limit", String.valueOf(limit)));
            return;
        }
        if (customSpec.isEmpty() && PaperContainers.inventory(block).isEmpty()) {
            // A double chest whose other half was not loaded: refuse rather than inventing stock.
            BukkitItems.send(player, messages.chat("shops.chest-half-unavailable"));
            return;
        }
        if (customSpec.isEmpty() && PaperContainers.hasUnopenedLoot(block)) {
            // Containers with unopened loot are refused.
            BukkitItems.send(
                    player,
                    messages.chat("shops.unopened-loot", "container", name));
            return;
        }
        // Sign shops take no token; in Creative only when consumeTokenInCreative is set.
        boolean consumed =
                sign == null
                        && (player.getGameMode() != GameMode.CREATIVE || current.consumeTokenInCreative());
        // A fresh random id is used; consumed is stored on the shop so remove later knows whether
        // a token is owed back.
        Shop<ItemStack> shop = new Shop<>(
                UUID.randomUUID(),
                player.getUniqueId(),
                player.getName(),
                locate(block),
                consumed);
        shop.setContainer(containerId);
        if (sign != null) {
            shop.setSign(sign);
        }
        // Large stock is considered only for non-custom blocks, and granting it may already save
        // the shop before it is registered.
        boolean large = customSpec.isEmpty() && grantLargeStock(player, shop, block);
        // Registered, stamped and saved in that order, then the token is taken from the main hand;
        // a stack of 1 drops to 0 and the hand is set to null instead of keeping an empty stack.
        registry.add(shop);
        PaperMarkers.stamp(block, shop);
        save(shop);
        if (consumed) {
            ItemStack token = player.getInventory().getItemInMainHand();
            token.setAmount(token.getAmount() - 1);
            player.getInventory().setItemInMainHand(token.getAmount() > 0 ? token : null);
        }
        BukkitItems.send(
                player,
                messages.chat(large ? "shops.created-large" : "shops.created", "container", name));
        // The owner menu opens later, after re-checking that the player is online and the shop
        // still current.
        scheduler.laterEntity(
                player,
                () -> {
                    if (player.isOnline() && registry.isCurrent(shop)) {
                        openOwnerMenu(player, shop);
                    }
                });
    }

    /** What happened to the token behind a removed shop, for the removal chat. */
    enum TokenReturn {
        NONE,
        DROPPED,
        GIVEN,
        /** Held for /stall reclaim. */
        OWED
    }

    /**
     * Removes {@code shop}; returns the token's fate, or NONE when the shop was already gone or the
     * actor may not touch it. Tokens that cannot be handed over now are held for /stall reclaim.
     */
    TokenReturn remove(Shop<ItemStack> shop, Player actor, Block broken) {
        // An actor must pass canAccess; a null actor skips that check.
        if (actor != null && !canAccess(actor, shop)) {
            return TokenReturn.NONE;
        }
        // Only the call that actually removes the shop continues, so deletion, menu closing and
        // the token return happen once.
        if (!registry.remove(shop)) {
            return TokenReturn.NONE;
        }
        if (persistence != null) {
            persistence.deleteShop(shop);
        }
        // Close the open menus of this shop.
        for (StallMenu menu : viewers.of(shop.id())) {
            close(menu);
        }
        closeStockViews(shop);
        if (extraStock != null) {
            extraStock.forget(shop.id());
        }
        // Clear the marker if the anchor still carries this shop's.
        block(shop)
                .filter(block -> !block.equals(broken) && PaperMarkers.carries(block, shop))
                .ifPresent(PaperMarkers::clear);
        // No token was consumed, so none is returned.
        if (!shop.tokenConsumed()) {
            return TokenReturn.NONE;
        }
        // Outcomes in order: an owner breaking the anchor gets the token dropped at the block
        // centre; an offline owner has it held as owed; an owner on another thread has it owed and
        // claimed there; otherwise it goes straight into the owner's inventory.
        boolean byOwner = actor != null && shop.isOwner(actor.getUniqueId());
        // The owner broke the anchor: drop the token there.
        if (broken != null && byOwner) {
            broken.getWorld().dropItemNaturally(broken.getLocation().add(0.5, 0.5, 0.5), createToken(1));
            return TokenReturn.DROPPED;
        }
        Player owner = Bukkit.getPlayer(shop.owner());
        if (owner == null) {
            // Owner offline: hold the token for /stall reclaim.
            synchronized (tokenReturns) {
                tokenReturns.add(shop.owner(), 1);
                saveReturns();
            }
            return TokenReturn.OWED;
        }
        // The token is recorded as owed first, then the task on the owner's thread pays it only if
        // claimOne succeeds under the lock; if the owner already reclaimed it or went offline,
        // this path gives nothing.
        if (!FoliaSupport.owns(owner)) {
            synchronized (tokenReturns) {
                tokenReturns.add(shop.owner(), 1);
                saveReturns();
            }
            scheduler.entity(
                    owner,
                    () -> {
                        if (!owner.isOnline()) {
                            return;
                        }
                        synchronized (tokenReturns) {
                            if (!tokenReturns.claimOne(shop.owner())) {
                                return;
                            }
                            saveReturns();
                        }
                        give(owner, createToken(1));
                        BukkitItems.send(
                                owner, lang.chat("shops.removed-notify", "location", shop.location().toString()));
                    });
            return TokenReturn.OWED;
        }
        // Reached only when this thread owns the online owner; the notice is sent only when
        // someone other than the owner removed the shop.
        give(owner, createToken(1));
        if (!byOwner) {
            BukkitItems.send(
                    owner, lang.chat("shops.removed-at-notify", "location", shop.location().toString()));
        }
        return TokenReturn.GIVEN;
    }

    ItemStack createToken(int count) {
        return PaperTokens.create(count, config, lang);
    }

    /**
     * Example: 130 tokens are given as stacks of 64, 64 and 2; left ends at -62 and the loop
     * stops.
     */
    void giveTokens(Player player, int count) {
        // Hand out in stacks of at most 64.
        int left = count;
        while (left > 0) {
            give(player, createToken(Math.min(left, 64)));
            left -= 64;
        }
    }

    /** Gives {@code stack}, dropping what does not fit at the player's feet. */
    static void give(Player player, ItemStack stack) {
        // addItem returns the stacks that did not fit, and each is dropped at the player's
        // location.
        for (ItemStack leftover : player.getInventory().addItem(stack).values()) {
            player.getWorld().dropItemNaturally(player.getLocation(), leftover);
        }
    }

    /** Opens the buyer view if the player can access the shop. */
    void openBuyerMenu(Player player, Shop<ItemStack> shop) {
        if (!canAccess(player, shop)) {
            return;
        }
        open(player, new BuyerMenu(this, player, shop));
    }

    /** Opens the owner view if the player can access the shop. */
    void openOwnerMenu(Player player, Shop<ItemStack> shop) {
        if (!canAccess(player, shop)) {
            return;
        }
        open(player, new OwnerMenu(this, player, shop));
    }

    /**
     * The viewer is registered only if the menu really became the top inventory, so a cancelled
     * open leaves nothing to track.
     */
    private void open(Player player, StallMenu menu) {
        player.openInventory(menu.getInventory());
        if (player.getOpenInventory().getTopInventory() == menu.getInventory()) {
            viewers.add(menu.shop().id(), menu);
        }
    }

    /**
     * Called on close so refreshes and validity checks stop reaching this menu.
     */
    void closed(StallMenu menu) {
        viewers.remove(menu.shop().id(), menu);
    }

    /** Whether menus, control messages and trades may still act on this shop snapshot. */
    boolean stillValid(StallMenu menu) {
        // Access, a resolvable stock and an active marker must all hold, then the player must be
        // in the shop's world with eyes within 9 blocks of the anchor's centre; eyes 6 blocks east
        // and 6 up give 72, inside the 81 limit.
        Shop<ItemStack> shop = menu.shop();
        Player player = menu.viewer();
        if (!canAccess(player, shop) || stock(shop).isEmpty() || !isActive(shop)) {
            return false;
        }
        ShopLocation location = shop.location();
        if (!player.getWorld().getKey().toString().equals(location.world())) {
            return false;
        }
        Block block = player.getWorld().getBlockAt(location.x(), location.y(), location.z());
        return player.getEyeLocation()
                        .distanceSquared(block.getLocation().add(0.5, 0.5, 0.5))
                <= MAX_DISTANCE_SQUARED;
    }

    void closeInvalidMenus() {
        // Each check runs on the viewer's entity thread because stillValid reads both the player
        // and the block.
        for (StallMenu menu : viewers.all()) {
            scheduler.entity(
                    menu.viewer(),
                    () -> {
                        if (!stillValid(menu)) {
                            close(menu);
                        }
                    });
        }
    }

    /**
     * Every menu goes through update, which re-checks validity on the viewer's thread before
     * rendering.
     */
    void refreshOpenMenus() {
        for (StallMenu menu : viewers.all()) {
            update(menu);
        }
    }

    /**
     * Stock views are closed once per distinct shop, since closeStockViews already scans every
     * view of that shop.
     */
    void closeAll() {
        for (StallMenu menu : viewers.all()) {
            close(menu);
        }
        // Close open stock views as well.
        stockViews.values().stream().map(StockView::shop).distinct().forEach(this::closeStockViews);
    }

    /** Refreshes live trade pages after stock or offers changed outside the menu. */
    void refresh(Shop<ItemStack> shop) {
        for (StallMenu menu : viewers.of(shop.id())) {
            update(menu);
        }
    }

    /** Persists an owner-configuration change, then refreshes open viewers. */
    void edited(Shop<ItemStack> shop) {
        save(shop);
        refresh(shop);
    }

    /**
     * updateOwned always runs on the viewer's entity thread, the only place menus are rendered
     * from here.
     */
    private void update(StallMenu menu) {
        scheduler.entity(menu.viewer(), () -> updateOwned(menu));
    }

    /**
     * A menu that fails stillValid is closed instead of rendered. When the wanted row count
     * differs, the reopen is scheduled only if claimReopen returns true; otherwise the menu is
     * left as is this round.
     */
    private void updateOwned(StallMenu menu) {
        if (!stillValid(menu)) {
            close(menu);
            return;
        }
        if (menu.wantedRows() == menu.rows()) {
            menu.render();
        } else if (menu.claimReopen()) {
            // The row count changed: reopen with the new size later.
            scheduler.laterEntity(menu.viewer(), () -> reopen(menu));
        }
    }

    /**
     * Skips if the player moved to another inventory or the shop became invalid meanwhile. The
     * cursor item is lifted before the replacement opens and put back afterwards, so what the
     * player holds survives the swap; the new menu is of the same kind.
     */
    private void reopen(StallMenu menu) {
        Player player = menu.viewer();
        if (player.getOpenInventory().getTopInventory() != menu.getInventory()
                || !stillValid(menu)) {
            return;
        }
        ItemStack cursor = player.getItemOnCursor();
        player.setItemOnCursor(null);
        open(
                player,
                menu instanceof OwnerMenu
                        ? new OwnerMenu(this, player, menu.shop())
                        : new BuyerMenu(this, player, menu.shop()));
        if (!BukkitItems.isEmpty(cursor)) {
            player.setItemOnCursor(cursor);
        }
    }

    /** Forgets transient control state when a player disconnects or is despawned. */
    void forget(UUID player) {
        signs.forget(player);
        signViews.forget(player);
        throttle.forget(player);
        tokenHints.forget(player);
        buyerPreview.remove(player);
    }

    /** Buys one of an offer from the shop's stock. */
    void buy(BuyerMenu menu, UUID offerId) {
        Player player = menu.viewer();
        // Read once: a /stall reload on another thread swaps the config field mid-call.
        StallConfig current = config;
        StallLang messages = lang;
        // The throttle comes first, so rapid clicks are dropped before any block or inventory
        // work.
        if (!throttle.tryAcquire(player.getUniqueId(), currentTick(), current.buyCooldownTicks())) {
            return;
        }
        Shop<ItemStack> shop = menu.shop();
        if (!stillValid(menu)) {
            return;
        }
        // A menu rendered against an older revision is re-rendered and the buy refused, so a
        // player can't buy an offer that changed under them.
        if (menu.revision() != shop.revision()) {
            menu.render();
            BukkitItems.send(player, messages.chat("trades.shop-changed"));
            return;
        }
        Optional<Offer<ItemStack>> offer = shop.offer(offerId);
        Optional<PaperStock> stock = stock(shop);
        if (offer.isEmpty() || stock.isEmpty()) {
            return;
        }
        // The plan is built for a quantity of 1 on copies of the buyer's slots; nothing in the
        // world changes until a Success is committed.
        TradePlan<ItemStack> plan =
                planner.plan(offer.get(), 1, buyerSlots(player), stock.get().slots());
        switch (plan) {
            case TradePlan.Failure<ItemStack> failure ->
                BukkitItems.send(player, messages.tradeFailure(failure.reason()));
            case TradePlan.Success<ItemStack> success -> {
                // Buyer changes are written to the live inventory first, then the stock changes to
                // the shop's stock.
                commit(player.getInventory(), success.buyerChanges());
                stock.get().commit(success.stockChanges());
                // Custom and extra stock are separate stores: mark and flush them right away.
                block(shop)
                        .ifPresent(
                                block -> {
                                    if (customStock != null
                                            && CustomBlocks.isSupportedCustomBlock(block, current)) {
                                        customStock.markDirty(shop);
                                        customStock.flush(shop, block);
                                    } else if (stock.get().large() && extraStock != null) {
                                        extraStock.markDirty(shop);
                                        extraStock.flush(shop, block);
                                    }
                                });
                // Buyers may turn purchase receipts off.
                if (playerSettings.shows(player.getUniqueId(), PlayerSettings.Message.PURCHASES)) {
                    BukkitItems.send(player, messages.chat("trades.complete"));
                }
                // The owner notice needs the config switch, a buyer who isn't the owner, the
                // owner's sales setting and an online owner; the task re-checks that the owner is
                // still online before sending.
                if (current.notifyOwnerOnSale() && !shop.isOwner(player.getUniqueId())
                        && playerSettings.shows(shop.owner(), PlayerSettings.Message.SALES)) {
                    Player owner = Bukkit.getPlayer(shop.owner());
                    if (owner != null) {
                        // Capture on the buyer's thread before switching to the owner's.
                        String buyerName = player.getName();
                        String location = shop.location().toString();
                        scheduler.entity(
                                owner,
                                () -> {
                                    if (owner.isOnline()) {
                                        BukkitItems.send(
                                                owner,
                                                lang.chat("trades.owner-sold", "buyer", buyerName, "location", location));
                                    }
                                });
                    }
                }
            }
        }
        // Runs after any attempt that reached the planner, success or failure, so every viewer
        // sees the current stock.
        refresh(shop);
    }

    /** Copies of the buyer's storage slots, for planning a trade. */
    static SlotInventory<ItemStack> buyerSlots(Player player) {
        PlayerInventory inventory = player.getInventory();
        return SlotInventory.playerStorage(
                copies(inventory.getStorageContents()),
                PaperStackRules.INSTANCE,
                inventory.getMaxStackSize());
    }

    private static List<ItemStack> copies(ItemStack[] stacks) {
        List<ItemStack> copies = new ArrayList<>(stacks.length);
        for (ItemStack stack : stacks) {
            copies.add(stack == null ? null : stack.clone());
        }
        return copies;
    }

    /**
     * Each planned change replaces the stack at its slot index in the live inventory.
     */
    private static void commit(Inventory inventory, List<SlotChange<ItemStack>> changes) {
        for (SlotChange<ItemStack> change : changes) {
            inventory.setItem(change.slot(), change.stack());
        }
    }

    /**
     * The inventory is compared by identity: checks use == against the view the player has open.
     */
    private record StockView(Shop<ItemStack> shop, Inventory inventory) {}

    /**
     * Grants large stock to a barrel or shulker box shop when the config allows it and the owner has
     * the matching permission. True when the shop has large stock on a single-block container.
     */
    boolean grantLargeStock(Player owner, Shop<ItemStack> shop, Block block) {
        // Only a shop without large stock can be upgraded, and only while combined inventories are
        // available; once enabled it stays and is saved. The result also needs a single-block
        // container, so a large shop on any other block reports false.
        if (!shop.largeStock() && CombinedInventories.available()) {
            // Each kind needs its config switch and its permission.
            boolean grantBarrel =
                    config.largeBarrelsAllowed()
                            && PaperContainers.isBarrel(block)
                            && owner.hasPermission("stall.barrel.large");
            boolean grantShulker =
                    config.largeShulkersAllowed()
                            && PaperContainers.isShulkerBox(block)
                            && owner.hasPermission("stall.shulker.large");
            if (grantBarrel || grantShulker) {
                shop.enableLargeStock();
                save(shop);
            }
        }
        return shop.largeStock() && PaperContainers.isSingleBlockContainer(block);
    }

    /**
     * Opens the stock of a custom block shop, or the combined container and extra slots of a
     * single-block container. Returns whether the view opened.
     */
    boolean openStock(Player player, Shop<ItemStack> shop) {
        // Custom stock opens directly; otherwise only single-block containers with extra stock and
        // combined-inventory support qualify. The view is recorded only when the opened top
        // inventory is exactly the one built here.
        Optional<Block> anchor = block(shop);
        if (!canAccess(player, shop) || anchor.isEmpty()) {
            return false;
        }
        Block block = anchor.get();
        Optional<CustomBlockSpec> customSpec = CustomBlocks.findSpec(block, config);
        if (customSpec.isPresent() && customStock != null) {
            Inventory customInv = customStock.inventory(shop, block, customSpec.get());
            InventoryView view = player.openInventory(customInv);
            if (view == null || view.getTopInventory() != customInv) {
                return false;
            }
            stockViews.put(player.getUniqueId(), new StockView(shop, customInv));
            return true;
        }
        if (!PaperContainers.isSingleBlockContainer(block)
                || extraStock == null
                || !CombinedInventories.available()) {
            return false;
        }
        Inventory extra = extraStock.inventory(shop, block);
        Optional<Inventory> own = PaperContainers.inventory(block);
        // A null extra inventory or an unreadable container inventory sends the extra-slots-newer
        // message and opens nothing.
        if (extra == null || own.isEmpty()) {
            BukkitItems.send(player, lang.chat("shops.extra-slots-newer"));
            return false;
        }
        Inventory combined = CombinedInventories.of(own.get(), extra);
        InventoryView view = player.openInventory(combined);
        if (view == null || view.getTopInventory() != combined) {
            return false;
        }
        // The title depends on the container type, a large shulker box or a large barrel, with the
        // owner's name filled in.
        String titleKey =
                PaperContainers.isShulkerBox(block) ? "menu.titles.large-shulker-box" : "menu.titles.large-barrel";
        view.setTitle(lang.text(titleKey, "owner", shop.ownerName()));
        stockViews.put(player.getUniqueId(), new StockView(shop, combined));
        return true;
    }

    /** Whether this exact live view is the player's open stock view. */
    boolean isStockView(Player player, Inventory inventory) {
        // Returns false when no stock view is recorded for the player.
        StockView view = stockViews.get(player.getUniqueId());
        return view != null && view.inventory() == inventory;
    }

    /** Makes a click or drag adjust persistent stock on the shop's owning region thread. */
    void stockViewChanged(Player player) {
        // The flush is queued on the shop's region thread only when markDirty returns true, and
        // the anchor block is looked up again inside that task before flushing.
        StockView view = stockViews.get(player.getUniqueId());
        if (view == null) {
            return;
        }
        ShopLocation location = view.shop().location();
        World world = player.getWorld();
        // Custom block shops flush their own store and skip the extra-stock path.
        if (customStock != null
                && block(view.shop()).map(b -> CustomBlocks.isSupportedCustomBlock(b, config)).orElse(false)) {
            if (customStock.markDirty(view.shop())) {
                scheduler.region(
                        world,
                        location.x() >> 4,
                        location.z() >> 4,
                        () -> block(view.shop()).ifPresent(b -> customStock.flush(view.shop(), b)));
            }
            return;
        }
        if (extraStock == null || !extraStock.markDirty(view.shop())) {
            return;
        }
        scheduler.region(
                world,
                location.x() >> 4,
                location.z() >> 4,
                () -> block(view.shop()).ifPresent(barrel -> extraStock.flush(view.shop(), barrel)));
    }

    /** Persists the stock of a closed stock view. */
    void stockViewClosed(Player player, Inventory inventory) {
        // Only the view holding this exact inventory is handled, and the two-argument remove
        // leaves a newer view by the same player in place. Custom stock is flushed directly; extra
        // stock is marked dirty before flushing, as flushAllExtraStock does.
        StockView view = stockViews.get(player.getUniqueId());
        if (view == null || view.inventory() != inventory) {
            return;
        }
        if (!stockViews.remove(player.getUniqueId(), view)) {
            return;
        }
        block(view.shop()).ifPresent(b -> {
            if (customStock != null && CustomBlocks.isSupportedCustomBlock(b, config)) {
                customStock.flush(view.shop(), b);
            } else if (extraStock != null) {
                extraStock.markDirty(view.shop());
                extraStock.flush(view.shop(), b);
            }
        });
    }

    /**
     * Closes and unregisters every stock viewer of a removed shop. A viewer may be offline
     * while the containing region removes the shop, so an offline record is dropped directly.
     */
    private void closeStockViews(Shop<ItemStack> shop) {
        // Records of offline viewers are dropped at once; online viewers are closed on their own
        // entity thread, and the record is removed only if it is still this view.
        for (Map.Entry<UUID, StockView> open : stockViews.entrySet()) {
            StockView view = open.getValue();
            if (view.shop() != shop) {
                continue;
            }
            Player viewer = Bukkit.getPlayer(open.getKey());
            if (viewer == null) {
                stockViews.remove(open.getKey(), view);
                continue;
            }
            scheduler.entity(
                    viewer,
                    () -> {
                        if (viewer.getOpenInventory().getTopInventory() == view.inventory()) {
                            viewer.closeInventory();
                        }
                        stockViews.remove(open.getKey(), view);
                    });
        }
    }

    /** Whether a large shop's extra stock is absent or empty; true when it cannot be checked. */
    boolean extraStockEmpty(Shop<ItemStack> shop) {
        // Returns true for small shops, before startStorage, and when the anchor isn't a readable
        // single-block container, so an uncheckable store counts as empty.
        if (!shop.largeStock() || extraStock == null) {
            return true;
        }
        return block(shop)
                .filter(PaperContainers::isSingleBlockContainer)
                .map(container -> extraStock.isEmpty(shop, container))
                .orElse(true);
    }

    /** Drops the extra and custom stock of a broken anchor. */
    void dropExtraStock(Shop<ItemStack> shop, Block broken) {
        // Extra stock spills only when the broken block is the shop's own single-block anchor;
        // custom stock spills whenever the broken block matches a configured custom spec. Stock
        // views close first so no one keeps editing contents being dropped.
        if (shop.largeStock()
                && extraStock != null
                && PaperContainers.isSingleBlockContainer(broken)
                && block(shop).filter(broken::equals).isPresent()) {
            closeStockViews(shop);
            extraStock.dropContents(shop, broken);
        }
        if (customStock != null) {
            CustomBlocks.findSpec(broken, config).ifPresent(spec -> {
                closeStockViews(shop);
                customStock.dropContents(shop, broken, spec);
            });
        }
    }

    /** Hands the shops of an unloading chunk to the extra stock. */
    void chunkUnloading(World world, int x, int z) {
        // extraStock gets the chunk's shops together with this::block to find each anchor while
        // the chunk is still loaded.
        if (extraStock != null) {
            extraStock.unload(registry.inChunk(world.getKey().toString(), x, z), this::block);
        }
    }

    /**
     * For each shop id held by extraStock the registry is scanned linearly; ids no longer
     * registered and anchors block() can't read are skipped. Each store is marked dirty before
     * flushing so every loaded store is written at shutdown.
     */
    private void flushAllExtraStock() {
        if (extraStock == null) {
            return;
        }
        for (UUID id : extraStock.loadedShops()) {
            registry.all().stream()
                    .filter(shop -> shop.id().equals(id))
                    .findFirst()
                    .ifPresent(
                            shop ->
                                    block(shop)
                                            .ifPresent(barrel -> {
                                                extraStock.markDirty(shop);
                                                extraStock.flush(shop, barrel);
                                            }));
        }
    }
}
