package codes.castled.stall.config;

import codes.castled.stall.store.StoreLog;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Loads one config file over the bundled template and upgrades it on disk.
 *
 * <p>The file is rewritten in the template's own layout: the template's lines
 * are kept, and only keys whose value differs from the default are written out
 * with that value. The template carries a {@value #VERSION_KEY}, so schema
 * changes can run {@link Migration}s on older files.
 */
public final class ConfigFile {

    /**
     * Never merged as a setting and never listed as new. A missing or non-numeric value reads as
     * version 0.
     */
    public static final String VERSION_KEY = "config-version";

    private ConfigFile() {
    }

    /**
     * Loads one config file, upgrading it on disk when its schema changed. Any
     * file that cannot be read or upgraded degrades to the defaults with a warning.
     */
    public static Map<String, Object> load(Path file, String template, List<Migration> migrations, StoreLog log) {
        // A broken bundled template throws here instead of falling back, since there would be no
        // defaults to fall back to.
        Map<String, Object> defaults = defaults(template);
        // Keys whose default is a map hold data; the file's value under them is
        // kept whole rather than flattened into settings.
        Set<String> terminalMapKeys = new HashSet<>();
        // The template is flattened with no terminal keys, so flatten descends into every
        // non-empty map. Only keys whose template value is an empty map {} show up here as maps.
        for (Map.Entry<String, Object> entry : defaults.entrySet()) {
            if (entry.getValue() instanceof Map) {
                terminalMapKeys.add(entry.getKey());
            }
        }
        String name = file.getFileName().toString();
        // The new file is the template verbatim, and the defaults are returned even when writing
        // it fails.
        if (!Files.exists(file)) {
            try {
                write(file, template);
                log.info("Created " + name + ".");
            } catch (IOException e) {
                log.warn("Could not create " + file + "; using the default settings.", e);
            }
            return defaults;
        }
        String raw;
        Map<String, Object> user;
        try {
            raw = Files.readString(file, StandardCharsets.UTF_8);
            user = flatten(Yaml.parse(raw), terminalMapKeys);
        } catch (YamlException e) {
            // The unreadable file is left untouched so a hand fix is not overwritten. Only the
            // parse message is logged, without a stack trace.
            log.warn(name + " could not be read (" + e.getMessage() + "). Using the default settings until it is fixed.", null);
            return defaults;
        } catch (IOException e) {
            log.warn("Could not read " + file + "; using the default settings.", e);
            return defaults;
        }

        int latest = version(defaults);
        // A file without the key counts as version 0, so every migration up to latest runs on it.
        int current = user.containsKey(VERSION_KEY) ? version(user) : 0;
        if (current > latest) {
            // Written by a newer Stall: read what this version understands and leave
            // the file alone rather than erase settings it has never heard of.
            log.warn(name + " was written by a newer version of Stall (" + VERSION_KEY + " "
                    + current + ", this one knows " + latest + "). Settings this version knows are used; the file is left alone.", null);
            return merge(name, defaults, user, log);
        }
        // The list is copied before sorting so the caller's list, which may be unmodifiable, is
        // never reordered. The sort is stable, so steps with equal versions keep their given
        // order.
        List<Migration> steps = new ArrayList<>(migrations);
        steps.sort(Comparator.comparingInt(Migration::version));
        for (Migration step : steps) {
            // Only steps in (current, latest] run. For example, current 2 and latest 4 run steps 3
            // and 4.
            if (step.version() > current && step.version() <= latest) {
                // Steps mutate user in place, so the missing and unknown lists below already
                // reflect renames and removals.
                step.change().accept(user);
            }
        }
        Map<String, Object> values = merge(name, defaults, user, log);
        List<String> missing = new ArrayList<>();
        for (String key : defaults.keySet()) {
            if (!user.containsKey(key) && !key.equals(VERSION_KEY)) {
                missing.add(key);
            }
        }
        List<String> unknown = new ArrayList<>();
        for (String key : user.keySet()) {
            if (!defaults.containsKey(key)) {
                unknown.add(key);
            }
        }
        // Unknown keys alone are not a schema change. render writes only template keys, so they
        // disappear in the plain rewrite below without a report.
        boolean schemaChanged = current != latest || !missing.isEmpty();
        try {
            String rendered = render(template, defaults, values);
            // Carriage returns are ignored so a CRLF file equal in content is not rewritten just
            // for line endings. render always emits LF.
            if (!schemaChanged && rendered.equals(raw.replace("\r", ""))) {
                // The file already matches what would be written.
                return values;
            }
            if (schemaChanged) {
                // Only a schema change makes a backup and a report.
                Path backup = file.resolveSibling(name + ".bak");
                // Copied before the rewrite. REPLACE_EXISTING means only the most recent previous
                // file is kept.
                Files.copy(file, backup, StandardCopyOption.REPLACE_EXISTING);
                write(file, rendered);
                StringBuilder report = new StringBuilder("Updated ").append(name);
                if (current != latest) {
                    report.append(" from ").append(VERSION_KEY).append(' ').append(current)
                            .append(" to ").append(latest);
                }
                report.append(". Your settings were kept");
                if (!missing.isEmpty()) {
                    report.append("; new: ").append(String.join(", ", missing));
                }
                if (!unknown.isEmpty()) {
                    report.append("; no longer used: ").append(String.join(", ", unknown));
                }
                report.append(". The previous file is ").append(backup.getFileName()).append('.');
                log.info(report.toString());
            } else {
                // Same schema: the file is rewritten without a backup or a report.
                write(file, rendered);
            }
        } catch (IOException | YamlException e) {
            // The merged values are still returned. A backup may already exist even though the
            // rewrite failed.
            log.warn("Could not update " + file + ". Its settings are still used, with defaults for anything new.", e);
        }
        return values;
    }

    /** The bundled template flattened into dotted settings: the schema, and the defaults. */
    public static Map<String, Object> defaults(String template) {
        try {
            return flatten(Yaml.parse(template));
        } catch (YamlException e) {
            throw new IllegalStateException("Stall's bundled config is not valid: " + e.getMessage(), e);
        }
    }

    private static int version(Map<String, Object> values) {
        // A fractional version is truncated, so 2.5 reads as 2.
        return values.get(VERSION_KEY) instanceof Number number ? number.intValue() : 0;
    }

    /**
     * The file's values over the defaults, key by key, type-checked against the key's
     * default. One wrong key degrades to its default on its own; it never takes the
     * rest of the file down with it.
     */
    static Map<String, Object> merge(String name, Map<String, Object> defaults, Map<String, Object> user, StoreLog log) {
        // Starts from the defaults, so keys the template lacks never reach the result, and the
        // version key keeps the template's value.
        Map<String, Object> merged = new LinkedHashMap<>(defaults);
        for (Map.Entry<String, Object> entry : defaults.entrySet()) {
            String key = entry.getKey();
            if (!user.containsKey(key) || key.equals(VERSION_KEY)) {
                continue;
            }
            Object fallback = entry.getValue();
            // Null means the user value is rejected, not that it was null. An explicit null in a
            // text key becomes "".
            Object value = coerce(fallback, user.get(key));
            if (value == null) {
                log.warn(name + ": " + key + " should be " + kind(fallback)
                        + "; using the default, " + Yaml.format(fallback) + ".", null);
                continue;
            }
            merged.put(key, value);
        }
        return merged;
    }

    /** The value as the type the default demands, or null when it does not fit. */
    private static Object coerce(Object fallback, Object value) {
        if (fallback instanceof Map<?, ?>) {
            // A map default accepts any map or list as it is.
            return value instanceof Map || value instanceof List<?> ? value : null;
        }
        if (fallback instanceof Boolean) {
            return value instanceof Boolean ? value : null;
        }
        if (fallback instanceof Number) {
            // Any Number subtype is accepted as is, with no range check.
            return value instanceof Number ? value : null;
        }
        // A template key with no value is treated as text.
        if (fallback instanceof String || fallback instanceof List<?> || fallback == null) {
            if (value == null) {
                // An explicit null gives an empty value, not the default.
                return fallback instanceof List<?> ? List.of() : "";
            }
            // A list is accepted even for a text default. Its elements become strings, and nulls
            // become "".
            if (value instanceof List<?> list) {
                List<String> out = new ArrayList<>(list.size());
                for (Object element : list) {
                    out.add(element == null ? "" : element.toString());
                }
                return Collections.unmodifiableList(out);
            }
            // A stray number or flag in a text field degrades to its own spelling.
            return value instanceof Map<?, ?> ? null : value.toString();
        }
        return null;
    }

    private static String kind(Object fallback) {
        if (fallback instanceof Map) {
            return "a map of entries";
        }
        if (fallback instanceof Boolean) {
            return "true or false";
        }
        return fallback instanceof Number ? "a number" : "text";
    }

    /** Nested maps as dotted keys; lists and scalars stay as their raw parsed value. */
    static Map<String, Object> flatten(Map<String, Object> nested) {
        return flatten(nested, Set.of());
    }

    /**
     * A map is flattened one level further only when it has entries and its key is
     * not one of {@code terminalMapKeys}; otherwise it survives as a value.
     */
    static Map<String, Object> flatten(Map<String, Object> nested, Set<String> terminalMapKeys) {
        Map<String, Object> flat = new LinkedHashMap<>();
        flatten("", nested, flat, terminalMapKeys);
        return flat;
    }

    private static void flatten(String prefix, Map<?, ?> nested, Map<String, Object> flat, Set<String> terminalMapKeys) {
        for (Map.Entry<?, ?> entry : nested.entrySet()) {
            String key = prefix + entry.getKey();
            // A terminal map key keeps its whole value untouched: entries under it
            // are data, never settings.
            if (terminalMapKeys.contains(key)) {
                // This check comes before the map check, so a terminal key keeps even a scalar or
                // an empty value as written.
                flat.put(key, entry.getValue());
                continue;
            }
            // An empty map stays a value, which keeps a {} default as a map.
            if (entry.getValue() instanceof Map<?, ?> child && !child.isEmpty()) {
                flatten(key + ".", child, flat, terminalMapKeys);
                continue;
            }
            // Keys are joined with '.', so a literal "a.b" key and a nested a: b: collide. The
            // later one in the file wins.
            flat.put(key, entry.getValue());
        }
    }

    /** An open mapping key and its indentation; deeper lines are its children. */
    private record Parent(int indent, String key) {
    }

    /**
     * Renders {@code values} into the template's own layout: comment lines, blank
     * lines, nested structure and keys still at their default are copied verbatim;
     * keys with another value are written out with that value.
     */
    static String render(String template, Map<String, Object> defaults, Map<String, Object> values) throws YamlException {
        // The -1 limit keeps trailing empty strings, so "a: 1\n" splits into ["a: 1", ""] and
        // joins back with its final newline.
        String[] raw = template.replace("\r", "").split("\n", -1);
        List<String> out = new ArrayList<>(raw.length);
        Deque<Parent> parents = new ArrayDeque<>();

        int i = 0;
        while (i < raw.length) {
            String line = raw[i];
            int indent = indent(line);
            String content = line.substring(indent).stripTrailing();
            if (content.isEmpty() || content.startsWith("#")) {
                out.add(line);
                i++;
                continue;
            }
            // A parent at the same or deeper indent is a closed sibling, not an ancestor.
            while (!parents.isEmpty() && parents.peek().indent() >= indent) {
                parents.pop();
            }
            // i + 1 is the one-based line number the parser reports.
            Yaml.Entry entry = Yaml.entry(content, i + 1);
            if (entry == null) {
                // Not a key the parser accepts; leave it exactly as written.
                out.add(line);
                i++;
                continue;
            }
            String path = path(parents, entry.key());
            int end = i + 1;
            // A key with nothing after the colon opens a list block, a nested mapping, or is a
            // null value.
            if (Yaml.isBlank(entry.rest())) {
                int next = nextContent(raw, i + 1);
                if (next >= 0) {
                    int nextIndent = indent(raw[next]);
                    String nextContent = raw[next].substring(nextIndent).stripTrailing();
                    if (Yaml.isListItem(nextContent) && nextIndent >= indent) {
                        // Its own block, including dashes indented to the key's level
                        // -- which names no child, so it never becomes a parent.
                        for (int item = next; item >= 0 && indent(raw[item]) == nextIndent
                                && Yaml.isListItem(raw[item].substring(nextIndent).stripTrailing());
                                item = nextContent(raw, item + 1)) {
                            end = item + 1;
                        }
                    } else if (nextIndent > indent) {
                        // A nested mapping follows; its own lines are rendered beneath.
                        parents.push(new Parent(indent, entry.key()));
                        out.add(line);
                        i++;
                        continue;
                    }
                }
            }
            Object value = values.get(path);
            // Keys absent from values, such as one overwritten by a dotted-key collision, keep the
            // template's lines.
            if (!values.containsKey(path) || Objects.equals(value, defaults.get(path))) {
                // Still the default: the template's lines are copied.
                for (int copy = i; copy < end; copy++) {
                    out.add(raw[copy]);
                }
            } else {
                // A changed value is written with Yaml.format; the key keeps its quoting.
                String key = " ".repeat(indent)
                        + (content.startsWith("\"") || content.startsWith("'") ? Yaml.quote(entry.key()) : entry.key()) + ":";
                // An empty list falls through to the last branch and is written on the key's own
                // line by Yaml.format.
                if (value instanceof List<?> list && !list.isEmpty()) {
                    out.add(key);
                    for (Object item : list) {
                        out.add(" ".repeat(indent + 2) + "- " + Yaml.format(item));
                    }
                } else if (value instanceof Map<?, ?> map && !map.isEmpty()) {
                    out.add(key);
                    renderMap(out, map, indent + 2);
                } else if (value instanceof Map) {
                    out.add(key + " {}");
                } else {
                    out.add(key + " " + Yaml.format(value));
                }
            }
            // Skips the whole list block, whether it was copied or replaced.
            i = end;
        }
        return String.join("\n", out);
    }

    /** A map value in block style, each nesting level two spaces deeper. */
    private static void renderMap(List<String> out, Map<?, ?> map, int indent) {
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            // A null key cannot be written as YAML, so its entry is dropped.
            if (entry.getKey() == null) {
                continue;
            }
            String key = formatKey(entry.getKey().toString());
            String line = " ".repeat(indent) + key + ":";
            Object value = entry.getValue();
            if (value instanceof Map<?, ?> child && !child.isEmpty()) {
                out.add(line);
                renderMap(out, child, indent + 2);
            } else if (value instanceof Map) {
                out.add(line + " {}");
            } else if (value instanceof List<?> list && !list.isEmpty()) {
                out.add(line);
                for (Object item : list) {
                    out.add(" ".repeat(indent + 2) + "- " + Yaml.format(item));
                }
            } else if (value instanceof List) {
                out.add(line + " []");
            } else {
                out.add(line + " " + Yaml.format(value));
            }
        }
    }

    /** The key as is, or quoted when it holds a character YAML would read as syntax. */
    private static String formatKey(String key) {
        // Only these five characters trigger quoting.
        if (!key.contains(":") && !key.contains(" ") && !key.contains("#") && !key.contains("[") && !key.contains("{")) {
            return key;
        }
        return Yaml.quote(key);
    }

    private static String path(Deque<Parent> parents, String key) {
        StringBuilder path = new StringBuilder();
        // push adds to the head, so the descending order runs from outermost to innermost. With a
        // then b open, key c gives "a.b.c".
        Iterator<Parent> iterator = parents.descendingIterator();
        while (iterator.hasNext()) {
            path.append(iterator.next().key()).append('.');
        }
        return path.append(key).toString();
    }

    private static int indent(String line) {
        int indent = 0;
        // Only spaces count. A tab is read as part of the content.
        while (indent < line.length() && line.charAt(indent) == ' ') {
            indent++;
        }
        return indent;
    }

    private static int nextContent(String[] lines, int from) {
        for (int i = from; i < lines.length; i++) {
            // Comment lines at any indent are skipped, not only those at column zero.
            String content = lines[i].strip();
            if (!content.isEmpty() && !content.startsWith("#")) {
                return i;
            }
        }
        return -1;
    }

    /** Writes a temporary file, then moves it over the target, atomically where supported. */
    private static void write(Path file, String content) throws IOException {
        // Made absolute so a bare file name still yields a directory to create.
        Path parent = file.toAbsolutePath().getParent();
        if (parent != null) {
            Files.createDirectories(parent);
        }
        // The temporary file sits in the same directory so the move can be atomic. A leftover from
        // a failed run is simply overwritten.
        Path temporary = file.resolveSibling(file.getFileName() + ".tmp");
        Files.writeString(temporary, content, StandardCharsets.UTF_8);
        try {
            Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException e) {
            // Where atomic moves are unsupported, the replace is not atomic, but readers still
            // never see a half-written target.
            Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
