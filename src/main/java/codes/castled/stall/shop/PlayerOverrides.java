package codes.castled.stall.shop;

import codes.castled.stall.store.StoreLog;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.OptionalInt;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Persisted per-player override of the shop limit +
 * the offer-slot count the player is allowed to use. Each entry carries up
 * to two independent values; setting one does not clear the other.
 * <pre>
 * JSON shape:
 *   {
 *     "&lt;uuid&gt;": { "limit": 5, "offers": 3, "name": "PlayerOne" },
 *     "&lt;uuid&gt;": { "offers": 6, "name": "PlayerTwo" }
 *   }
 * </pre>
 * Clearing an override removes the matching field; once both are cleared
 * the entry is dropped entirely.
 */
public final class PlayerOverrides {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private final Path file;
    private final StoreLog log;

    /** One player's overrides — either or both fields may be null = absent. */
    public static final class Entry {
        private Integer limit;
        private Integer offers;
        private String name;

        public Entry(Integer limit, Integer offers, String name) {
            this.limit = limit;
            this.offers = offers;
            this.name = name;
        }

        public Integer limit() { return limit; }
        public Integer offers() { return offers; }
        public String name() { return name; }
        public boolean isEmpty() { return limit == null && offers == null; }
    }

    /**
     * Holds only entries with at least one of limit or offers set. The set methods always store a
     * value, load skips name-only entries, and the clear methods drop an entry once it is empty.
     */
    private final Map<UUID, Entry> entries = new ConcurrentHashMap<>();

    public PlayerOverrides(Path file, StoreLog log) {
        this.file = file;
        this.log = log;
        load();
    }

    /** In-memory overrides with no backing file. */
    public static PlayerOverrides inMemory() {
        // With a null file and log, load and save return straight away and nothing is ever logged,
        // so state lasts only as long as this object.
        return new PlayerOverrides(null, null);
    }

    public OptionalInt limitOverride(UUID playerId) {
        if (playerId == null) return OptionalInt.empty();
        Entry e = entries.get(playerId);
        // Read once, so a clear in between cannot leave a null to unbox.
        Integer value = e == null ? null : e.limit;
        return value == null ? OptionalInt.empty() : OptionalInt.of(value);
    }

    public OptionalInt offersOverride(UUID playerId) {
        if (playerId == null) return OptionalInt.empty();
        Entry e = entries.get(playerId);
        Integer value = e == null ? null : e.offers;
        return value == null ? OptionalInt.empty() : OptionalInt.of(value);
    }

    /** Set a per-player limit; updates the display name and persists. */
    public void setLimit(UUID playerId, String name, int limit) {
        entries.compute(playerId, (id, prior) -> {
            // A null or blank name keeps the stored name. So setLimit(id, "", 5) after a prior
            // "PlayerOne" still stores "PlayerOne".
            String storedName = name != null && !name.isBlank() ? name : (prior != null ? prior.name : null);
            // A new Entry is built rather than mutating prior, and the offers value is carried
            // over so setting the limit never clears it.
            Integer offers = (prior != null) ? prior.offers : null;
            return new Entry(limit, offers, storedName);
        });
        save();
    }

    /** Set a per-player offer-slot count; updates the display name and persists. */
    public void setOffers(UUID playerId, String name, int offers) {
        entries.compute(playerId, (id, prior) -> {
            String storedName = name != null && !name.isBlank() ? name : (prior != null ? prior.name : null);
            // The limit value is carried over so setting offers never clears it.
            Integer limit = (prior != null) ? prior.limit : null;
            return new Entry(limit, offers, storedName);
        });
        save();
    }

    /** Remove the limit override for {@code playerId}; drop the entry when both fields are cleared. */
    public boolean clearLimit(UUID playerId) {
        // The lambda cannot assign a local, so a one-element array carries the changed flag out of
        // it.
        boolean[] changed = { false };
        entries.computeIfPresent(playerId, (id, prior) -> {
            if (prior.limit != null) { changed[0] = true; prior.limit = null; }
            // Returning null from computeIfPresent removes the mapping, which drops an entry once
            // both fields are null.
            return prior.isEmpty() ? null : prior;
        });
        // Saves only when a field actually went from set to cleared. A missing entry or an
        // already-absent field writes nothing and returns false.
        if (changed[0]) save();
        return changed[0];
    }

    /** Remove the offers override; drop the entry when both fields are cleared. */
    public boolean clearOffers(UUID playerId) {
        boolean[] changed = { false };
        entries.computeIfPresent(playerId, (id, prior) -> {
            // Same shape as clearLimit. It mutates prior in place inside computeIfPresent, so the
            // change and the removal happen under the map's per-key lock.
            if (prior.offers != null) { changed[0] = true; prior.offers = null; }
            return prior.isEmpty() ? null : prior;
        });
        if (changed[0]) save();
        return changed[0];
    }

    /** Remove the entire overrides entry for {@code playerId}. */
    public boolean reset(UUID playerId) {
        Entry removed = entries.remove(playerId);
        if (removed != null) {
            save();
            return true;
        }
        return false;
    }

    public boolean hasOverride(UUID playerId) {
        Entry e = entries.get(playerId);
        return e != null && !e.isEmpty();
    }

    private void load() {
        // A missing or unset file means starting with no overrides, not an error.
        if (file == null || !Files.exists(file)) return;
        try {
            String content = Files.readString(file);
            JsonObject obj = GSON.fromJson(content, JsonObject.class);
            // Gson returns null for empty content, which also means no overrides.
            if (obj == null) return;
            for (var entry : obj.entrySet()) {
                try {
                    // A non-UUID key throws IllegalArgumentException, and so does a non-numeric
                    // string under "limit" or "offers" (NumberFormatException). Either way only
                    // that one entry is skipped.
                    UUID id = UUID.fromString(entry.getKey());
                    if (entry.getValue().isJsonObject()) {
                        JsonObject j = entry.getValue().getAsJsonObject();
                        Integer limit = j.has("limit") && !j.get("limit").isJsonNull()
                                ? j.get("limit").getAsInt() : null;
                        Integer offers = j.has("offers") && !j.get("offers").isJsonNull()
                                ? j.get("offers").getAsInt() : null;
                        String name = j.has("name") && !j.get("name").isJsonNull()
                                ? j.get("name").getAsString() : null;
                        // An entry carrying only a name is not loaded, which keeps the
                        // no-empty-entries rule.
                        if (limit != null || offers != null) {
                            entries.put(id, new Entry(limit, offers, name));
                        }
                    }
                } catch (IllegalArgumentException ignored) {
                    // skip non-UUID keys
                }
            }
        } catch (Exception ex) {
            // Entries read before the failure stay loaded. The warning is logged only when a log
            // was supplied.
            if (log != null) log.warn("Could not read overrides file " + file + ": " + ex.getMessage(), ex);
        }
    }

    /**
     * Synchronized so two saves never write the shared .tmp file at once. Iteration over the
     * ConcurrentHashMap is weakly consistent, so a change made mid-save may land in this write or
     * the next.
     */
    private synchronized void save() {
        if (file == null) return;
        try {
            Files.createDirectories(file.getParent());
            JsonObject root = new JsonObject();
            for (var entry : entries.entrySet()) {
                if (entry.getValue().isEmpty()) continue;
                JsonObject j = new JsonObject();
                if (entry.getValue().limit() != null) j.addProperty("limit", entry.getValue().limit());
                if (entry.getValue().offers() != null) j.addProperty("offers", entry.getValue().offers());
                if (entry.getValue().name() != null) j.addProperty("name", entry.getValue().name());
                root.add(entry.getKey().toString(), j);
            }
            // Write to a temp file, then atomically replace the real one.
            Path tmp = file.resolveSibling(file.getFileName().toString() + ".tmp");
            Files.writeString(tmp, GSON.toJson(root));
            // ATOMIC_MOVE means a reader sees either the old file or the new one, never a partial
            // write. On IOException the in-memory state stays as it is and only a warning is
            // logged.
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException ex) {
            if (log != null) log.warn("Could not save overrides file " + file + ": " + ex.getMessage(), ex);
        }
    }
}
