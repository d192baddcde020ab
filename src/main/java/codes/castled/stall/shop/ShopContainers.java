package codes.castled.stall.shop;

/**
 * Container ids a Stall shop can be placed on, and helpers to recognise
 * and describe them.
 */
public final class ShopContainers {

    private ShopContainers() {}

    /** Vanilla barrel. */
    public static final String BARREL = "minecraft:barrel";

    /** Vanilla chest. */
    public static final String CHEST = "minecraft:chest";

    /** Vanilla trapped chest. */
    public static final String TRAPPED_CHEST = "minecraft:trapped_chest";

    /** Vanilla shulker box (dyed variants are covered by {@link #isShulkerBox}). */
    public static final String SHULKER_BOX = "minecraft:shulker_box";

    /** True for every dyed shulker-box id ({@code minecraft:*_shulker_box}), including the bare one. */
    public static boolean isShulkerBox(String id) {
        // Any minecraft: id ending in _shulker_box matches, e.g. "minecraft:red_shulker_box".
        return id != null && (id.equals(SHULKER_BOX)
                || (id.startsWith("minecraft:") && id.endsWith("_shulker_box")));
    }

    /**
     * A short human-facing word for the host, for lore and messages — "barrel",
     * "chest", "shulker box", "trapped chest". Unknown ids fall back to the id
     * path with underscores and dashes turned into spaces.
     */
    public static String describe(String id) {
        if (id == null || id.isBlank()) return "shop";
        // Checked before the switch so dyed shulker ids never reach the default branch.
        if (isShulkerBox(id)) return "shulker box";
        return switch (id) {
            case BARREL -> "barrel";
            case CHEST -> "chest";
            case TRAPPED_CHEST -> "trapped chest";
            // "custom:" is stripped first, then anything up to the first colon. E.g.
            // "custom:oak_crate" gives "oak crate", and "mymod:gold-safe" gives "gold safe".
            default -> {
                String path = id;
                if (path.startsWith("custom:")) path = path.substring("custom:".length());
                if (path.contains(":")) path = path.substring(path.indexOf(':') + 1);
                yield path.replace('_', ' ').replace('-', ' ');
            }
        };
    }
}
