// A stand-in for the Paper server: who holds a declared permission by default.
package org.bukkit.permissions;

import java.util.Locale;

public enum PermissionDefault {
    TRUE, FALSE, OP, NOT_OP;

    public boolean getValue(boolean op) {
        return this == TRUE || (this == OP && op) || (this == NOT_OP && !op);
    }

    /** A plugin.yml value: true, false, op (isop, operator) or not op (notop, !op, not operator). */
    public static PermissionDefault getByName(String name) {
        return switch (name.toLowerCase(Locale.ROOT).replaceAll("[\\s_-]", "")) {
            case "true" -> TRUE;
            case "false" -> FALSE;
            case "op", "isop", "operator", "isoperator" -> OP;
            case "notop", "!op", "notoperator", "!operator" -> NOT_OP;
            default -> throw new IllegalArgumentException("Not a permission default: " + name);
        };
    }
}
