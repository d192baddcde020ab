/*
 * Turns a custom block definition into a normal form: the id is trimmed and lower-cased, the size
 * is clamped to 9–54 and rounded up to whole rows, and a missing title is built from the id.
 */
package codes.castled.stall.config;

import java.util.Locale;

public record CustomBlockSpec(String id, int size, String title) {
    public CustomBlockSpec(String id, int size, String title) {
        if (id == null || id.isBlank()) throw new IllegalArgumentException("Custom block id cannot be blank");
        this.id = id.trim().toLowerCase(Locale.ROOT);
        int clamped = Math.clamp(size, 9, 54);
        // Rounded up to whole rows of nine.
        this.size = clamped % 9 != 0 ? (clamped / 9 + 1) * 9 : clamped;
        this.title = title == null || title.isBlank() ? defaultTitle(this.id) : title;
    }

    private static String defaultTitle(String id) {
        // For example "stall:gift_box" becomes "Gift box", while "shop:" leaves nothing and falls
        // back to "Stall".
        String value = id.contains(":") ? id.substring(id.indexOf(':') + 1) : id;
        value = value.replace('_', ' ').replace('-', ' ');
        return value.isEmpty() ? "Stall" : Character.toUpperCase(value.charAt(0)) + value.substring(1);
    }
}
