// A stand-in for the Paper server: something that holds permissions.
package org.bukkit.permissions;

import java.util.Set;

public interface Permissible {
    boolean isOp();

    /** Set explicitly, granted by a declared default or a parent's children; else op-only. */
    boolean hasPermission(String name);

    /** Every permission set for this holder, with its value. */
    Set<PermissionAttachmentInfo> getEffectivePermissions();
}
