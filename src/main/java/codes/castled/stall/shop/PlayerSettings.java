/*
 * Keeps each player's opt-outs from purchase and sale notices in memory and mirrors them to a JSON
 * file. The constructor loads the file once. shows reads the map without locking, while toggle and
 * toggleAll replace a player's set atomically through compute and then rewrite the whole file. An
 * unreadable file is renamed aside so saving can start fresh; when it cannot be moved, readOnly
 * stops every later save. With a null path, as from inMemory, load and save do nothing and
 * warnings are dropped.
 */
package codes.castled.stall.shop;

import codes.castled.stall.store.StoreLog;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Per-player message preferences. Read once, written on every change.
 *
 * <p>A player's absence from the file means they want everything. Only opt-outs
 * are stored, which keeps the file proportional to how many players changed
 * something rather than how many ever joined.
 */
public final class PlayerSettings {

    public static final String FILE_NAME = "player-settings.json";

    /** Layout version written into the file. */
    static final int SCHEMA = 1;

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /** The notices a player can switch off. */
    public enum Message {
        PURCHASES("purchase-messages"),
        SALES("sale-messages");

        private final String key;

        Message(String key) {
            this.key = key;
        }

        /** The JSON field for this notice. Stable: it is the file format. */
        public String key() {
            return key;
        }
    }

    private final Path file;
    private final StoreLog log;

    /** Immutable sets, replaced whole, so a reader never sees a half-built set. */
    private final Map<UUID, Set<Message>> hidden = new ConcurrentHashMap<>();

    private final Object saveLock = new Object();
    /**
     * Set when the file exists but cannot be read or moved out of the way. Writing
     * would overwrite whatever is there.
     */
    private volatile boolean readOnly;

    public PlayerSettings(Path file, StoreLog log) {
        this.file = file;
        this.log = log;
        load();
    }

    /** A store that is never written to disk. */
    public static PlayerSettings inMemory() {
        return new PlayerSettings(null, null);
    }

    /** Whether this player wants to hear {@code message}. */
    public boolean shows(UUID player, Message message) {
        Set<Message> off = hidden.get(player);
        // A player with no entry has opted out of nothing, so unknown players see every notice.
        return off == null || !off.contains(message);
    }

    /**
     * Flips one notice and saves it. Returns whether it is now shown.
     */
    public boolean toggle(UUID player, Message message) {
        // The lambda cannot assign a local variable, so the result travels out through a
        // one-element array.
        boolean[] shown = new boolean[1];
        hidden.compute(player, (id, off) -> {
            EnumSet<Message> next =
                off == null ? EnumSet.noneOf(Message.class) : EnumSet.copyOf(off);
            // add returns false when the notice was already hidden, so shown is true exactly when
            // this call turns it back on. Example: with SALES hidden, toggling SALES gives shown
            // true, the set empties and the entry is removed; toggling PURCHASES instead leaves
            // both hidden.
            shown[0] = !next.add(message);
            if (shown[0]) next.remove(message);
            // Empty sets are never stored, which keeps absence meaning all shown and keeps such
            // players out of the saved file.
            return next.isEmpty() ? null : Set.copyOf(next);
        });
        save();
        return shown[0];
    }

    /**
     * Switches every notice together, returning whether they are now all shown.
     *
     * <p>If anything is still showing, everything is hidden; otherwise everything
     * comes back.
     */
    public boolean toggleAll(UUID player) {
        boolean[] shown = new boolean[1];
        hidden.compute(player, (id, off) -> {
            // Everything comes back only when every notice was hidden; with one of the two hidden,
            // the player ends with both hidden and the call returns false.
            shown[0] = off != null && off.size() == Message.values().length;
            return shown[0] ? null : Set.of(Message.values());
        });
        save();
        return shown[0];
    }

    private void load() {
        if (file == null || !Files.exists(file)) {
            return;
        }
        JsonObject players;
        try {
            JsonObject root = GSON.fromJson(Files.readString(file, StandardCharsets.UTF_8), JsonObject.class);
            // A root that is not an object, or lacks a players object, is thrown into the same
            // catch as a parse failure, so every kind of unreadable file goes to setAside.
            if (root == null || !root.has("players") || !root.get("players").isJsonObject()) {
                throw new JsonParseException("no players object");
            }
            players = root.getAsJsonObject("players");
        } catch (IOException | JsonParseException | IllegalStateException | ClassCastException unreadable) {
            setAside(unreadable);
            return;
        }
        for (Map.Entry<String, JsonElement> member : players.entrySet()) {
            UUID player;
            try {
                // Keys that are not UUIDs, and values that are not objects, are skipped one by one
                // so a single bad entry does not discard the rest.
                player = UUID.fromString(member.getKey());
            } catch (IllegalArgumentException notAPlayer) {
                continue;
            }
            if (!member.getValue().isJsonObject()) {
                continue;
            }
            JsonObject values = member.getValue().getAsJsonObject();
            EnumSet<Message> off = EnumSet.noneOf(Message.class);
            for (Message message : Message.values()) {
                JsonElement value = values.get(message.key());
                // Only an explicit `false` opts out. Anything else falls back to
                // the default rather than silencing a message by accident.
                if (value != null && value.isJsonPrimitive()
                        && value.getAsJsonPrimitive().isBoolean() && !value.getAsBoolean()) {
                    off.add(message);
                }
            }
            if (!off.isEmpty()) {
                // Stored as an immutable set, the same form toggle stores, and only when at least
                // one notice is off.
                hidden.put(player, Set.copyOf(off));
            }
        }
    }

    private void setAside(Exception problem) {
        // The suffix carries the current time in milliseconds, so repeated failures give distinct
        // names rather than one replacing the other.
        Path aside = file.resolveSibling(file.getFileName() + ".broken-" + System.currentTimeMillis());
        try {
            Files.move(file, aside);
            warn(file.getFileName() + " could not be read (" + problem.getMessage()
                + "). It was moved to " + aside.getFileName()
                + " and every player's messages are on again.", null);
        } catch (IOException failure) {
            // The unreadable file is still in place and saving would overwrite it, so readOnly
            // makes every later save return at once.
            readOnly = true;
            warn(file.getFileName() + " could not be read (" + problem.getMessage()
                + ") or moved aside, so players' message settings won't be saved until it is fixed or removed.", failure);
        }
    }

    private void save() {
        if (file == null || readOnly) {
            return;
        }
        // The lock serialises whole save runs, so two toggles cannot interleave writes to the
        // shared temp file.
        synchronized (saveLock) {
            JsonObject players = new JsonObject();
            // Sorted by player id so the file's order does not change between saves.
            Map<String, Set<Message>> sorted = new TreeMap<>();
            hidden.forEach((player, off) -> sorted.put(player.toString(), off));
            sorted.forEach((player, off) -> {
                JsonObject values = new JsonObject();
                for (Message message : Message.values()) {
                    // Only false values are written; a notice left out of a player's object reads
                    // back as shown.
                    if (off.contains(message)) {
                        values.addProperty(message.key(), false);
                    }
                }
                players.add(player, values);
            });
            JsonObject root = new JsonObject();
            root.addProperty("schema", SCHEMA);
            root.add("players", players);
            try {
                Path parent = file.toAbsolutePath().getParent();
                if (parent != null) {
                    Files.createDirectories(parent);
                }
                // Write then rename, so an interruption leaves either the old file
                // or the new one and never a truncated half-file.
                Path temp = file.resolveSibling(file.getFileName() + ".tmp");
                Files.writeString(temp, GSON.toJson(root) + System.lineSeparator(), StandardCharsets.UTF_8);
                try {
                    // ATOMIC_MOVE replaces the target in one step; on file systems without it, the
                    // plain replacing move is used instead.
                    Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE);
                } catch (AtomicMoveNotSupportedException notAtomic) {
                    Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING);
                }
            } catch (IOException failure) {
                // A failed save leaves the in-memory choice in effect for this run; it is only
                // lost when the file is next loaded.
                warn("Could not save " + file + ": " + failure.getMessage(), failure);
            }
        }
    }

    private void warn(String message, Throwable error) {
        if (log != null) {
            log.warn(message, error);
        }
    }
}
