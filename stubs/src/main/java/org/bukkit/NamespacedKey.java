// A stand-in for the Paper server: the namespaced keys of items, worlds and persistent data.
package org.bukkit;

import java.util.Objects;

/**
 * A {@code namespace:key} pair such as {@code minecraft:paper} or {@code stall:token}. The
 * namespace may hold {@code a-z 0-9 . _ -}, the key also {@code /}.
 */
public final class NamespacedKey {
    public static final String MINECRAFT = "minecraft";

    private final String namespace;
    private final String key;

    public NamespacedKey(String namespace, String key) {
        if (!valid(namespace, false) || !valid(key, true)) {
            throw new IllegalArgumentException("Invalid key: " + namespace + ":" + key);
        }
        this.namespace = namespace;
        this.key = key;
    }

    public static NamespacedKey minecraft(String key) {
        return new NamespacedKey(MINECRAFT, key);
    }

    /** Reads {@code namespace:key}, or a bare key in the minecraft namespace; null when malformed. */
    public static NamespacedKey fromString(String string) {
        if (string == null || string.isEmpty()) {
            return null;
        }
        int colon = string.indexOf(':');
        String namespace = colon < 0 || colon == 0 ? MINECRAFT : string.substring(0, colon);
        String key = colon < 0 ? string : string.substring(colon + 1);
        return valid(namespace, false) && valid(key, true) ? new NamespacedKey(namespace, key) : null;
    }

    public String getNamespace() {
        return namespace;
    }

    public String getKey() {
        return key;
    }

    private static boolean valid(String part, boolean slash) {
        if (part == null || part.isEmpty()) {
            return false;
        }
        for (int i = 0; i < part.length(); i++) {
            char c = part.charAt(i);
            boolean ok = (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '.' || c == '_' || c == '-'
                    || (slash && c == '/');
            if (!ok) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof NamespacedKey that && namespace.equals(that.namespace) && key.equals(that.key);
    }

    @Override
    public int hashCode() {
        return Objects.hash(namespace, key);
    }

    @Override
    public String toString() {
        return namespace + ":" + key;
    }
}
