package codes.castled.stall.shop;

import java.util.function.Predicate;

/**
 * Central vocabulary for the {@code limit} permission namespace. The number
 * of shops a player can own is granted as a tier range:
 * {@code limit.0} (no shops) … {@code limit.N} (N shops), plus an unlimited
 * sentinel. {@link #limitFor} resolves the player's effective cap by
 * scanning tiers from the top down, so the highest granted tier wins even
 * when a lower one is also granted.
 */
public final class ShopLimits {

    /** Default cap when no {@code limit.N} tier is granted. */
    public static final int DEFAULT_LIMIT = 3;

    /** Highest explicitly-granted integer tier scanned. */
    public static final int HIGHEST_TIER = 100;

    /** Sentinel returned when the player holds the unlimited permission. */
    public static final int UNLIMITED = Integer.MAX_VALUE;

    /** Permission node that grants an unlimited shop cap. */
    public static final String UNLIMITED_PERMISSION = "limit.unlimited";

    private ShopLimits() {
        // not instantiable
    }

    /** Returns {@code "limit." + limit} — the literal permission node for a tier. */
    public static String tierPermission(int limit) {
        return "limit." + limit;
    }

    /** Returns {@code "offers.N"} — the offer-slot-count permission node. */
    public static String offersPermission(int offers) {
        return "offers." + offers;
    }

    /**
     * Resolves the player's offer-slot count from granted {@code offers.N} tiers.
     * Scans {@code 6 → 5 → … → 1} and returns the highest granted tier;
     * falls back to {@code defaultOffers} clamped to {@code [1, 6]} when none is held.
     */
    public static int offersFor(Predicate<String> hasPermission, int defaultOffers) {
        // Top-down, and the first hit wins. Holding offers.2 and offers.5 yields 5, using at most
        // six permission checks.
        for (int n = Shop.MAX_OFFERS; n >= 1; n--) {
            if (hasPermission.test(offersPermission(n))) return n;
        }
        // Only the fallback is clamped, so a default of 0 gives 1 and 9 gives 6.
        return Math.clamp(defaultOffers, 1, Shop.MAX_OFFERS);
    }

    /**
     * Returns the player's effective shop cap.
     * Order of checks:
     *   1. {@code limit.unlimited} → {@link #UNLIMITED}
     *   2. Highest integer tier in [0, {@link #HIGHEST_TIER}] the
     *      {@code hasPermission} predicate returns true for.
     *   3. Otherwise {@link #DEFAULT_LIMIT}.
     */
    public static int limitFor(Predicate<String> hasPermission) {
        return limitFor(hasPermission, DEFAULT_LIMIT, HIGHEST_TIER);
    }

    /**
     * As {@link #limitFor(Predicate)} but with an
     * explicit fallback default and tier ceiling.
     */
    public static int limitFor(Predicate<String> hasPermission,
                               int fallbackDefault, int tierCeiling) {
        // Checked before any tier, so limit.unlimited beats every limit.N.
        if (hasPermission.test(UNLIMITED_PERMISSION)) return UNLIMITED;
        // This makes up to tierCeiling + 1 checks (101 by default). Holding only limit.0 returns
        // 0, not the fallback. A negative ceiling goes straight to the fallback.
        for (int limit = tierCeiling; limit >= 0; limit--) {
            if (hasPermission.test(tierPermission(limit))) return limit;
        }
        return fallbackDefault;
    }
}
