// A stand-in for the Vault plugin: its permission service, backed by the stand-in players' own
// permissions.
package net.milkbowl.vault.permission;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

/** Grants and takes nodes of online players (the world is ignored); true when done. */
public class Permission {

    public boolean playerAdd(String world, OfflinePlayer player, String permission) {
        if (!(player instanceof Player online)) {
            return false;
        }
        online.setPermission(permission, true);
        return true;
    }

    public boolean playerRemove(String world, OfflinePlayer player, String permission) {
        if (!(player instanceof Player online)) {
            return false;
        }
        online.unsetPermission(permission);
        return true;
    }
}
