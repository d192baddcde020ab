/*
 * Turns the flat config map into an immutable settings object. The constructor reads every field
 * once, and each field has a built-in fallback for a missing key or a value of the wrong type.
 * load reads the file through ConfigFile with the bundled template and the migration list.
 * defaults() is built once from the template alone with no log, so out-of-range values there are
 * clamped silently. World names, command aliases and custom block ids are lower-cased when read,
 * and the lookup methods normalise their arguments the same way, so both sides compare alike.
 */
package codes.castled.stall.config;

import codes.castled.stall.shop.Shop;
import codes.castled.stall.shop.ShopContainers;
import codes.castled.stall.shop.ShopLimits;
import codes.castled.stall.shop.StallSigns;
import codes.castled.stall.shop.Tokens;
import codes.castled.stall.store.StoreLog;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

public final class StallConfig {
    public static final String FILE_NAME = "config.yml";
    /**
     * Loaded during class initialisation. If the resource is absent or unreadable, readBundled
     * throws and the class fails to initialise, so no instance can be obtained, not even the
     * defaults.
     */
    private static final String TEMPLATE = readBundled(FILE_NAME);
    /**
     * An empty list that is handed to ConfigFile.load on every load; any Migration added here is
     * passed along with it.
     */
    private static final List<Migration> MIGRATIONS = List.of();
    /**
     * Declared after TEMPLATE because static fields initialise in textual order; placed earlier,
     * it would see a null template.
     */
    private static final StallConfig DEFAULTS = new StallConfig(ConfigFile.defaults(TEMPLATE), null);

    private final boolean signCreation;
    private final boolean signDisplay;
    private final boolean tokenSignDisplay;
    private final boolean scrollSignItems;
    private final int signScrollStepTicks;
    private final int signScrollPauseTicks;
    private final int signScrollWidth;
    private final String signSellingFormat;
    /**
     * Always four entries, sign lines one to four in order, held in an immutable List.of.
     */
    private final List<String> signLines;
    private final int defaultShopLimit;
    private final int maxLimitTier;
    private final int maxOffers;
    private final long offerRemoveCooldownTicks;
    private final boolean barrelsAllowed;
    private final boolean chestsAllowed;
    private final boolean trappedChestsAllowed;
    private final boolean shulkerBoxesAllowed;
    private final boolean doubleChestsAllowed;
    private final boolean largeBarrelsAllowed;
    private final boolean largeShulkersAllowed;
    /**
     * Holds every alias of each configured world, already expanded by worldAliases, so a lookup
     * only needs a contains check for each alias of the queried name.
     */
    private final Set<String> disabledWorlds;

    private final boolean protectExplosions;
    private final boolean protectHopperExtract;
    private final boolean allowHopperInsert;
    private final long buyCooldownTicks;
    private final boolean notifyOwnerOnSale;
    private final int menuRefreshTicks;
    private final int maxTokensPerCommand;
    private final boolean consumeTokenInCreative;
    private final boolean tokenGlint;
    private final String tokenItem;
    private final int tokenCustomModelData;
    private final String tokenSkullTexture;
    /**
     * Keyed by lower-case block id, which may be namespaced. The map is immutable and has no
     * defined iteration order, because it comes from Map.copyOf.
     */
    private final Map<String, CustomBlockSpec> customBlocks;
    /**
     * Entries are lower-case, with no leading slash, with no duplicates and without the name
     * stall. Entries from the list key come before the one from the single key.
     */
    private final List<String> commandAliases;

    private final String iconEmptyCostSlot;
    private final String iconEmptyRewardSlot;
    private final String iconRemoveButton;
    private final String iconStatusAvailable;
    private final String iconStatusOutOfStock;
    private final String iconStatusCannotAfford;
    private final String iconStatusInventoryFull;
    private final String iconStatusShopFull;
    private final String iconStatusIncomplete;
    private final String iconStatusUnavailable;
    private final String iconStatusNewOffer;
    private final String iconBuyAvailable;
    private final String iconBuyUnavailable;

    public boolean signCreation() { return signCreation; }
    public boolean signDisplay() { return signDisplay; }
    public boolean tokenSignDisplay() { return tokenSignDisplay; }
    public boolean scrollSignItems() { return scrollSignItems; }
    public int signScrollStepTicks() { return signScrollStepTicks; }
    public int signScrollPauseTicks() { return signScrollPauseTicks; }
    public int signScrollWidth() { return signScrollWidth; }
    public String signSellingFormat() { return signSellingFormat; }

    public List<String> signLines() { return signLines; }

    /**
     * Reads every setting from a flat map keyed by dotted paths. log may be null, which only turns
     * off the range warnings.
     */
    private StallConfig(Map<String, Object> values, StoreLog log) {
        signCreation = bool(values, "signs.creation", true);
        signDisplay = bool(values, "signs.display", true);
        tokenSignDisplay = bool(values, "signs.token-display", true);
        scrollSignItems = bool(values, "signs.scroll-items", true);
        // An out-of-range number is pulled to the nearest bound: a scroll-width of 50 becomes 32
        // and logs a warning. A non-number, such as the string "10", falls back to the default.
        signScrollStepTicks = clamped(values, "signs.scroll-step-ticks", StallSigns.DEFAULT_SCROLL_STEP_TICKS, 1, 200, log);
        signScrollPauseTicks = clamped(values, "signs.scroll-pause-ticks", StallSigns.DEFAULT_SCROLL_PAUSE_TICKS, 0, 1200, log);
        signScrollWidth = clamped(values, "signs.scroll-width", StallSigns.DEFAULT_SCROLL_WIDTH, 4, 32, log);

        signSellingFormat = string(values, "signs.selling-format", "Selling {item_list}");

        signLines = List.of(
                signLine(values, "signs.line-1", "&a[Stall]"),
                signLine(values, "signs.line-2", "&0{owner}"),
                signLine(values, "signs.line-3", "&0{items} Item(s)"),
                signLine(values, "signs.line-4", "&0Stock: {stock}")
        );
        defaultShopLimit = clamped(values, "shops.default-limit", ShopLimits.DEFAULT_LIMIT, 0, 1000, log);
        maxLimitTier = clamped(values, "shops.max-limit-tier", ShopLimits.HIGHEST_TIER, 1, 1000, log);
        // Both the default and the upper bound are 6, so a configured 9 still yields 6.
        maxOffers = clamped(values, "shops.max-offers", Shop.MAX_OFFERS, 1, Shop.MAX_OFFERS, log);
        // clamped returns an int, which is widened into the long field; buyCooldownTicks works the
        // same way.
        offerRemoveCooldownTicks = clamped(values, "shops.offer-remove-cooldown-ticks", 15, 0, 200, log);
        barrelsAllowed = bool(values, "shops.containers.barrels", true);
        chestsAllowed = bool(values, "shops.containers.chests", true);
        trappedChestsAllowed = bool(values, "shops.containers.trapped-chests", true);
        shulkerBoxesAllowed = bool(values, "shops.containers.shulker-boxes", true);
        doubleChestsAllowed = bool(values, "shops.containers.double-chests", true);
        largeBarrelsAllowed = bool(values, "shops.containers.large-barrels", true);
        largeShulkersAllowed = bool(values, "shops.containers.large-shulkers", true);
        disabledWorlds = worlds(values.get("shops.disabled-worlds"));
        protectExplosions = bool(values, "protection.explosions", true);
        protectHopperExtract = bool(values, "protection.hopper-extract", true);
        allowHopperInsert = bool(values, "protection.hopper-insert", true);
        buyCooldownTicks = clamped(values, "trades.buy-cooldown-ticks", 4, 0, 200, log);
        notifyOwnerOnSale = bool(values, "trades.notify-owner", false);
        menuRefreshTicks = clamped(values, "trades.menu-refresh-ticks", 20, 1, 1200, log);
        maxTokensPerCommand = clamped(values, "tokens.max-per-command", Tokens.MAX_PER_COMMAND, 1, Tokens.MAX_PER_COMMAND, log);
        consumeTokenInCreative = bool(values, "tokens.consume-in-creative", false);
        tokenGlint = bool(values, "tokens.glint", true);
        tokenItem = string(values, "tokens.item", "paper");
        // The upper bound is Integer.MAX_VALUE, so mostly negatives get corrected: -5 becomes 0.
        // 3000000000 is read as a long and clamped to Integer.MAX_VALUE.
        tokenCustomModelData = clamped(values, "tokens.custom-model-data", 0, 0, Integer.MAX_VALUE, log);
        tokenSkullTexture = string(values, "tokens.skull-texture", "");
        customBlocks = customBlocks(values.get("shops.custom-blocks"));
        // The list key and the single key are merged, so either form, or both, can be used.
        commandAliases = aliases(values.get("commands.aliases"), values.get("commands.alias"));

        iconEmptyCostSlot = string(values, "menu.icons.empty-cost-slot", "light_gray_stained_glass_pane");
        iconEmptyRewardSlot = string(values, "menu.icons.empty-reward-slot", "light_gray_stained_glass_pane");
        iconRemoveButton = string(values, "menu.icons.remove-button", "barrier");
        iconStatusAvailable = string(values, "menu.icons.status-available", "lime_stained_glass_pane");
        iconStatusOutOfStock = string(values, "menu.icons.status-out-of-stock", "red_stained_glass_pane");
        iconStatusCannotAfford = string(values, "menu.icons.status-cannot-afford", "orange_stained_glass_pane");
        iconStatusInventoryFull = string(values, "menu.icons.status-inventory-full", "orange_stained_glass_pane");
        iconStatusShopFull = string(values, "menu.icons.status-shop-full", "gray_stained_glass_pane");
        iconStatusIncomplete = string(values, "menu.icons.status-incomplete", "gray_stained_glass_pane");
        iconStatusUnavailable = string(values, "menu.icons.status-unavailable", "gray_stained_glass_pane");
        iconStatusNewOffer = string(values, "menu.icons.status-new-offer", "white_stained_glass_pane");
        iconBuyAvailable = string(values, "menu.icons.buy-available", "lime_dye");
        iconBuyUnavailable = string(values, "menu.icons.buy-unavailable", "gray_dye");
    }

    public static StallConfig defaults() {
        return DEFAULTS;
    }

    /**
     * Each call builds a fresh instance from the file. An instance that was read earlier keeps its
     * values.
     */
    public static StallConfig load(Path directory, StoreLog log) {
        Map<String, Object> values = ConfigFile.load(directory.resolve(FILE_NAME), TEMPLATE, MIGRATIONS, log);
        return new StallConfig(values, log);
    }

    static String readBundled(String resource) {
        // The leading slash makes the name absolute, so it resolves from the classpath root rather
        // than from this class's package.
        try (InputStream stream = StallConfig.class.getResourceAsStream("/" + resource)) {
            // getResourceAsStream returns null instead of throwing when the resource is absent, so
            // that case is turned into an exception here.
            if (stream == null) {
                throw new IllegalStateException("Missing bundled resource /" + resource);
            }

            return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException failure) {
            throw new IllegalStateException("Could not read bundled resource /" + resource, failure);
        }
    }

    public int defaultShopLimit() { return defaultShopLimit; }
    public int maxLimitTier() { return maxLimitTier; }
    public int maxOffers() { return maxOffers; }
    public long offerRemoveCooldownTicks() { return offerRemoveCooldownTicks; }

    /**
     * Shulker boxes are matched first through ShopContainers, so any id it recognises uses the
     * shulker flag. Other ids must equal one of three exact namespaced strings; anything else is
     * refused, including an id without the minecraft prefix.
     */
    public boolean isContainerAllowed(String containerId) {
        if (ShopContainers.isShulkerBox(containerId)) return shulkerBoxesAllowed;
        return switch (containerId) {
            case ShopContainers.BARREL -> barrelsAllowed;
            case ShopContainers.CHEST -> chestsAllowed;
            case ShopContainers.TRAPPED_CHEST -> trappedChestsAllowed;
            default -> false;
        };
    }

    public boolean doubleChestsAllowed() { return doubleChestsAllowed; }
    public boolean largeBarrelsAllowed() { return largeBarrelsAllowed; }
    public boolean largeShulkersAllowed() { return largeShulkersAllowed; }

    /**
     * Takes several names so a caller can pass more than one name for the same world. Null or
     * blank names are skipped, and a call with no names returns false. Each name is expanded the
     * same way as the configured list, so disabling world also matches minecraft:overworld.
     */
    public boolean isWorldDisabled(String... worlds) {
        for (String world : worlds) {
            if (world == null || world.isBlank()) continue;
            for (String alias : worldAliases(world)) {
                if (disabledWorlds.contains(alias)) return true;
            }
        }
        return false;
    }

    public boolean protectExplosions() { return protectExplosions; }
    public boolean protectHopperExtract() { return protectHopperExtract; }
    public boolean allowHopperInsert() { return allowHopperInsert; }
    public long buyCooldownTicks() { return buyCooldownTicks; }
    public boolean notifyOwnerOnSale() { return notifyOwnerOnSale; }
    public int menuRefreshTicks() { return menuRefreshTicks; }
    public int maxTokensPerCommand() { return maxTokensPerCommand; }
    public boolean consumeTokenInCreative() { return consumeTokenInCreative; }
    public boolean tokenGlint() { return tokenGlint; }
    public String tokenItem() { return tokenItem; }
    public int tokenCustomModelData() { return tokenCustomModelData; }
    public String tokenSkullTexture() { return tokenSkullTexture; }
    public Map<String, CustomBlockSpec> customBlocks() { return customBlocks; }

    /**
     * Tries looser and looser matches on the trimmed, lower-cased id. It first tries the exact
     * key. For a namespaced id it then tries the bare path. For a bare id it then tries any
     * namespaced key with that path, and finally minecraft: plus the id. For example, mymod:crate
     * finds a key configured as crate, and crate finds mymod:crate.
     */
    public Optional<CustomBlockSpec> customBlock(String id) {
        if (id == null || id.isBlank() || customBlocks.isEmpty()) return Optional.empty();
        String lower = id.trim().toLowerCase(Locale.ROOT);
        CustomBlockSpec direct = customBlocks.get(lower);
        if (direct != null) return Optional.of(direct);
        int colon = lower.indexOf(':');
        if (colon >= 0) {
            String path = lower.substring(colon + 1);
            CustomBlockSpec withoutNamespace = customBlocks.get(path);
            if (withoutNamespace != null) return Optional.of(withoutNamespace);
        } else {
            // Unnamespaced id: match any configured key whose path part equals it
            for (Map.Entry<String, CustomBlockSpec> entry : customBlocks.entrySet()) {
                String key = entry.getKey();
                int keyColon = key.indexOf(':');
                if (keyColon >= 0 && key.substring(keyColon + 1).equals(lower)) return Optional.of(entry.getValue());
            }
            CustomBlockSpec withMinecraft = customBlocks.get("minecraft:" + lower);
            if (withMinecraft != null) return Optional.of(withMinecraft);
        }
        return Optional.empty();
    }

    public boolean isCustomBlock(String id) { return customBlock(id).isPresent(); }

    public String iconEmptyCostSlot() { return iconEmptyCostSlot; }
    public String iconEmptyRewardSlot() { return iconEmptyRewardSlot; }
    public String iconRemoveButton() { return iconRemoveButton; }
    public String iconStatusAvailable() { return iconStatusAvailable; }
    public String iconStatusOutOfStock() { return iconStatusOutOfStock; }
    public String iconStatusCannotAfford() { return iconStatusCannotAfford; }
    public String iconStatusInventoryFull() { return iconStatusInventoryFull; }
    public String iconStatusShopFull() { return iconStatusShopFull; }
    public String iconStatusIncomplete() { return iconStatusIncomplete; }
    public String iconStatusUnavailable() { return iconStatusUnavailable; }
    public String iconStatusNewOffer() { return iconStatusNewOffer; }
    public String iconBuyAvailable() { return iconBuyAvailable; }
    public String iconBuyUnavailable() { return iconBuyUnavailable; }

    public List<String> commandAliases() { return commandAliases; }

    /**
     * Returns the first merged alias. That comes from the list key whenever the list holds any
     * valid entry.
     */
    public Optional<String> commandAlias() { return commandAliases.isEmpty() ? Optional.empty() : Optional.of(commandAliases.getFirst()); }

    /**
     * A LinkedHashSet keeps first-seen order and drops repeats. For example, aliases [shop, Shop]
     * plus alias /shop yield just [shop].
     */
    private static List<String> aliases(Object rawAliases, Object rawAlias) {
        Set<String> result = new LinkedHashSet<>();
        addAliases(result, rawAliases);
        addAliases(result, rawAlias);
        return List.copyOf(result);
    }

    private static void addAliases(Set<String> result, Object raw) {
        if (raw instanceof List<?> list) {
            for (Object item : list) cleanAlias(item).ifPresent(result::add);
        } else if (raw != null) {
            cleanAlias(raw).ifPresent(result::add);
        }
    }

    /**
     * Normalises one alias: " /Market " becomes market. Empty results and stall itself are
     * dropped.
     */
    private static Optional<String> cleanAlias(Object item) {
        if (item == null) return Optional.empty();
        String clean = item.toString().trim().toLowerCase(Locale.ROOT);
        if (clean.startsWith("/")) clean = clean.substring(1).trim();
        if (clean.isEmpty() || clean.equals("stall")) return Optional.empty();
        return Optional.of(clean);
    }

    /**
     * Accepts several layouts. A map can hold id to size, id to a spec map with size or title, or
     * namespace to a map of ids. A list can hold maps that each carry id or block. Any other
     * value, including null, yields an empty map.
     */
    private static Map<String, CustomBlockSpec> customBlocks(Object raw) {
        if (raw instanceof Map<?, ?> map) {
            LinkedHashMap<String, CustomBlockSpec> result = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                if (entry.getKey() == null) continue;
                String id = entry.getKey().toString().trim().toLowerCase(Locale.ROOT);
                if (id.isEmpty()) continue;
                Object val = entry.getValue();

                // A bare number is the inventory size with no title, so crate: 54 gives size 54.
                if (val instanceof Number n) {
                    result.put(id, new CustomBlockSpec(id, n.intValue(), null));
                    continue;
                }

                if (val instanceof Map<?, ?> inner) {
                    // A nested map counts as a block spec only when it has size or title.
                    // Otherwise the key is treated as a namespace and each entry inside becomes a
                    // block.
                    boolean isSpec = inner.containsKey("size") || inner.containsKey("title");

                    if (isSpec) {
                        // Size defaults to 27 when it is missing or not a number. The number is
                        // not range-checked here.
                        int size = inner.get("size") instanceof Number sn ? sn.intValue() : 27;
                        String title = inner.get("title") != null ? inner.get("title").toString() : null;
                        result.put(id, new CustomBlockSpec(id, size, title));
                        continue;
                    }

                    // Otherwise the key is a namespace and each inner entry is a block under it
                    for (Map.Entry<?, ?> subEntry : inner.entrySet()) {
                        if (subEntry.getKey() == null) continue;
                        // Namespace mymod with entry Crate gives the key mymod:crate. The outer id
                        // was already trimmed and lower-cased above.
                        String subId = id + ":" + subEntry.getKey().toString().trim().toLowerCase(Locale.ROOT);
                        Object subVal = subEntry.getValue();
                        if (subVal instanceof Number sn) {
                            result.put(subId, new CustomBlockSpec(subId, sn.intValue(), null));
                        } else if (subVal instanceof Map<?, ?> subInner) {
                            int size = subInner.get("size") instanceof Number sn ? sn.intValue() : 27;
                            String title = subInner.get("title") != null ? subInner.get("title").toString() : null;
                            result.put(subId, new CustomBlockSpec(subId, size, title));
                        } else {
                            // Any other sub value, such as a string or true, registers the block
                            // with size 27 and no title.
                            result.put(subId, new CustomBlockSpec(subId, 27, null));
                        }
                    }
                    continue;
                }

                // A top-level string, boolean or other value still registers the id with the
                // default size.
                result.put(id, new CustomBlockSpec(id, 27, null));
            }
            return Map.copyOf(result);
        }

        if (raw instanceof List<?> list) {
            LinkedHashMap<String, CustomBlockSpec> result = new LinkedHashMap<>();
            for (Object item : list) {
                if (item instanceof Map<?, ?> entryMap) {
                    // id takes precedence over block. List items that are not maps are ignored.
                    Object idObj = entryMap.get("id") != null ? entryMap.get("id") : entryMap.get("block");
                    if (idObj == null) continue;
                    String id = idObj.toString().trim().toLowerCase(Locale.ROOT);
                    if (id.isEmpty()) continue;

                    int size = entryMap.get("size") instanceof Number n ? n.intValue() : 27;
                    String title = entryMap.get("title") != null ? entryMap.get("title").toString() : null;
                    // A later entry with the same id replaces an earlier one, in every layout.
                    result.put(id, new CustomBlockSpec(id, size, title));
                }
            }
            return Map.copyOf(result);
        }
        return Map.of();
    }

    /**
     * Only real booleans count; a quoted "true" arrives as a string and falls back to the default.
     */
    private static boolean bool(Map<String, Object> values, String path, boolean fallback) {
        return values.get(path) instanceof Boolean value ? value : fallback;
    }

    /**
     * Unlike string, this keeps blank lines and does not trim, so a sign line can be empty. Values
     * that are not strings fall back.
     */
    private static String signLine(Map<String, Object> values, String key, String fallback) {
        return values.get(key) instanceof String line ? line : fallback;
    }

    /**
     * Accepts any non-null type through toString, so the number 5 becomes "5". Blank values fall
     * back, and all others are trimmed.
     */
    private static String string(Map<String, Object> values, String path, String fallback) {
        Object value = values.get(path);
        return value != null && !value.toString().isBlank() ? value.toString().trim() : fallback;
    }

    /**
     * Reads the number as a long, so values beyond int range are clamped rather than wrapped.
     * Decimals are truncated: 2.9 becomes 2.
     */
    private static int clamped(Map<String, Object> values, String path, int fallback, int min, int max, StoreLog log) {
        if (values.get(path) instanceof Number number) {
            long raw = number.longValue();
            int clamped = Math.clamp(raw, min, max);
            // Warns only when the value was changed and a log exists, so the defaults instance
            // never warns.
            if (clamped != raw && log != null) {
                log.warn("config.yml: " + path + " must be from " + min + " to " + max + "; using " + clamped + ".", null);
            }
            return clamped;
        }
        return fallback;
    }

    private static Set<String> worlds(Object raw) {
        // Anything other than a non-empty list, including a single string, disables no worlds.
        if (!(raw instanceof List<?> list) || list.isEmpty()) return Set.of();
        Set<String> worlds = new LinkedHashSet<>();
        for (Object item : list) {
            if (item == null || item.toString().isBlank()) continue;
            worlds.addAll(worldAliases(item.toString()));
        }
        return Set.copyOf(worlds);
    }

    /**
     * Returns the names treated as equal to world. Each of the three vanilla dimensions maps to a
     * fixed group of names, and any member of a group matches all the others.
     */
    private static List<String> worldAliases(String world) {
        String lower = world.trim().toLowerCase(Locale.ROOT);
        int separator = lower.indexOf(':');
        String path = separator >= 0 ? lower.substring(separator + 1) : lower;
        String namespaced = separator >= 0 ? lower : "minecraft:" + lower;
        return switch (path) {
            case "world", "overworld" -> List.of("world", "overworld", "minecraft:overworld", "minecraft:world");
            case "world_nether", "the_nether", "nether" -> List.of("world_nether", "the_nether", "nether",
                    "minecraft:the_nether", "minecraft:world_nether");
            case "world_the_end", "the_end", "end" -> List.of("world_the_end", "the_end", "end",
                    "minecraft:the_end", "minecraft:world_the_end");
            // Other names give the lower-cased input, its path and a namespaced form. Sky gives
            // sky, sky, minecraft:sky, and mymod:sky gives mymod:sky, sky, mymod:sky. The repeats
            // do no harm, since callers only test membership or collect the names into a set.
            default -> List.of(lower, path, namespaced);
        };
    }
}
