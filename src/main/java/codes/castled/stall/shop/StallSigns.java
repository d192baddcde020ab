/*
 * Turns a shop into sign text and links a newly placed sign to the container its placer picks
 * next. summarize collects the distinct reward kinds of complete offers and their summed stock
 * into a Display, and Display.lines fills the configured templates from it, optionally scrolling
 * the item list across one line as ticks advance. begin records a player's sign with a timestamp,
 * and takeAdjacent later consumes it only if it is fresh, in the same world and touching the
 * chosen container.
 */
package codes.castled.stall.shop;

import codes.castled.stall.config.LegacyText;
import codes.castled.stall.offer.Offer;
import codes.castled.stall.offer.OfferItem;
import codes.castled.stall.trade.SlotInventory;
import codes.castled.stall.trade.StackRules;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

/**
 * What a shop sign says, and the hand-off between placing a sign and picking
 * the container it belongs to.
 */
public final class StallSigns {

    /** Range in blocks. */
    public static final int RANGE = 12;

    /** Update interval in ticks. */
    public static final int UPDATE_TICKS = 5;

    public static final int DEFAULT_SCROLL_STEP_TICKS = 10;
    public static final int DEFAULT_SCROLL_PAUSE_TICKS = 60;
    public static final int DEFAULT_SCROLL_WIDTH = 14;

    /** A snapshot shared by everyone looking at the same shop. */
    public record Display(String owner, List<String> items, long stock) {

        public List<String> lines(List<String> templates, String sellingFormat, boolean scroll, long ticks) {
            return lines(templates, sellingFormat, scroll, DEFAULT_SCROLL_STEP_TICKS, DEFAULT_SCROLL_PAUSE_TICKS,
                DEFAULT_SCROLL_WIDTH, ticks);
        }

        /**
         * Fills the templates. When scrolling, the first line with {@code {items}}
         * shows the count during the pause and then scrolls the item list, keeping
         * that line's leading colour codes.
         */
        public List<String> lines(List<String> templates, String sellingFormat, boolean scroll, int scrollStepTicks,
                int scrollPauseTicks, int scrollWidth, long ticks) {
            List<String> lines = new ArrayList<>(4);
            int countLine = -1;
            String countColor = "";
            for (String template : templates) {
                String translated = LegacyText.translate(template);
                // Only the first line containing {items} is chosen for scrolling; any later ones
                // keep the plain count.
                if (countLine < 0 && translated.contains("{items}")) {
                    countLine = lines.size();
                    countColor = leadingFormat(translated);
                }
                lines.add(translated.replace("{owner}", owner)
                    .replace("{items}", Integer.toString(items.size()))
                    .replace("{stock}", Long.toString(stock)));
            }
            String selling = sellingFormat.replace("{item_list}", String.join(", ", items));
            // Works in code points, so the window never splits a character outside the basic
            // plane.
            int[] characters = selling.codePoints().toArray();
            int width = Math.max(1, scrollWidth);
            long step = Math.max(1, scrollStepTicks);
            long pause = Math.max(0, scrollPauseTicks);
            // The scroll takes one step per window position. With "Selling: Dirt, Stone" (20 code
            // points), width 14 and step 10 there are 7 positions and 70 ticks, so with a 60-tick
            // pause the cycle is 130 ticks. A text no longer than the width still gets one
            // position.
            long scrollTicks = step * Math.max(1, characters.length - width + 1);
            long frame = Math.floorMod(ticks, pause + scrollTicks);
            if (scroll && countLine >= 0 && !items.isEmpty() && frame >= pause) {
                // Continuing the example, ticks 100 gives frame 100 and start 4, showing code
                // points 4 to 17; the last frame, 129, gives start 6, whose window ends exactly at
                // the text's end. Math.min keeps shorter texts in range.
                int start = (int) ((frame - pause) / step);
                lines.set(countLine,
                    countColor + new String(characters, start, Math.min(width, characters.length - start)));
            }
            return List.copyOf(lines);
        }

        /** The run of section-sign format codes at the start of a line. */
        private static String leadingFormat(String line) {
            int end = 0;
            // Each format code is two chars, a section sign and its code, so "§a§lHello" yields
            // "§a§l"; a lone section sign at the very end is left out.
            while (end + 1 < line.length() && line.charAt(end) == LegacyText.SECTION) {
                end += 2;
            }
            return line.substring(0, end);
        }
    }

    /** Names the kinds of items on offer and counts how many of them are in stock. */
    public static <I> Display summarize(Shop<I> shop, SlotInventory<I> stock, StackRules<I> rules,
            Function<I, String> name) {
        List<I> kinds = new ArrayList<>();
        for (Offer<I> offer : shop.completeOffers()) {
            for (OfferItem<I> reward : offer.rewards().items()) {
                // Deduplicated by the stack rules rather than equality.
                if (kinds.stream().noneMatch(kind -> rules.sameItem(kind, reward.item()))) {
                    kinds.add(reward.item());
                }
            }
        }
        // The total sums stock.countMatching over every kind, giving one figure for the whole shop
        // rather than one per offer.
        long count = kinds.stream().mapToLong(item -> stock.countMatching(item, rules)).sum();
        List<String> names = kinds.stream().map(name).toList();
        return new Display(shop.ownerName(), names, count);
    }

    // --- the hand-off between sign placement and shop creation ----------------

    /** How long a pending sign waits for its container. */
    private static final long REQUEST_LIFETIME = TimeUnit.SECONDS.toNanos(30);

    private record Request(ShopLocation sign, long created) {}

    private final ConcurrentHashMap<UUID, Request> pending = new ConcurrentHashMap<>();

    /** Whether a sign's first line asks for a shop. */
    public static boolean isHeader(String text) {
        // Trimmed and compared case-insensitively, so " [stall] " also qualifies.
        return text != null && "[Stall]".equalsIgnoreCase(text.trim());
    }

    /** Remembers the sign this player just placed, for the container they pick next. */
    public void begin(UUID player, ShopLocation sign) {
        // A later sign from the same player replaces the earlier request.
        pending.put(player, new Request(sign, System.nanoTime()));
    }

    public void forget(UUID player) {
        pending.remove(player);
    }

    /**
     * Returns the sign {@code player} placed if it touches {@code container}, and
     * consumes the request.
     *
     * <p>An expired request, or one from another world, is removed here rather than
     * by a timer.
     */
    public ShopLocation takeAdjacent(UUID player, ShopLocation container) {
        Request request = pending.get(player);
        if (request == null) {
            return null;
        }
        // nanoTime values are only meaningful as a difference, so age is measured that way; a
        // request older than 30 seconds, or from another world, is dropped.
        if (System.nanoTime() - request.created() >= REQUEST_LIFETIME
            || !container.world().equals(request.sign().world())) {
            pending.remove(player, request);
            return null;
        }
        // A fresh, same-world request whose sign does not touch this container stays pending. The
        // conditional remove consumes the request only if it is still this one, so if a newer
        // begin replaced it meanwhile, this call returns null and the newer request survives.
        return container.isAdjacentTo(request.sign()) && pending.remove(player, request)
            ? request.sign()
            : null;
    }
}
