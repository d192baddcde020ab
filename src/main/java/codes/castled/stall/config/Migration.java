/*
 * Pairs a version number with an in-place edit of a flat config map. Three factories build edits
 * that rename a key, append a line to a list value at most once, or delete a key.
 */
package codes.castled.stall.config;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public record Migration(int version, Consumer<Map<String, Object>> change) {
    public static Migration rename(int version, String from, String to) {
        return new Migration(version, values -> {
            // A rename happens only when the source exists and the target is absent. If both
            // exist, the target keeps its value and the source stays.
            if (values.containsKey(from) && !values.containsKey(to)) {
                values.put(to, values.remove(from));
            }
        });
    }

    public static Migration appendLine(int version, String path, String marker, String line) {
        return new Migration(version, values -> {
            Object value = values.get(path);
            // The line is skipped when any element's string form already contains marker. The
            // value is copied into a new ArrayList, so an unmodifiable list can still be extended.
            if (value instanceof List<?> lines
                    && lines.stream().noneMatch(candidate -> String.valueOf(candidate).contains(marker))) {
                List<Object> updated = new ArrayList<>(lines);
                updated.add(line);
                values.put(path, updated);
            }
        });
    }

    public static Migration remove(int version, String path) {
        return new Migration(version, values -> values.remove(path));
    }
}
