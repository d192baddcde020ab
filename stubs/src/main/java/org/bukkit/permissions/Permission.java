// A stand-in for the Paper server: a permission a plugin declares.
package org.bukkit.permissions;

import java.util.Locale;
import java.util.Map;

/** A node with its default and its children; granting it grants each child with its value. */
public final class Permission {
    private final String name;
    private final PermissionDefault defaultValue;
    private final Map<String, Boolean> children;

    public Permission(String name, PermissionDefault defaultValue, Map<String, Boolean> children) {
        this.name = name.toLowerCase(Locale.ROOT);
        this.defaultValue = defaultValue;
        this.children = Map.copyOf(children);
    }

    public String getName() {
        return name;
    }

    public PermissionDefault getDefault() {
        return defaultValue;
    }

    public Map<String, Boolean> getChildren() {
        return children;
    }
}
