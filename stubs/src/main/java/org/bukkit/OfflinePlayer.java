// A stand-in for the Paper server: a player who may or may not be online.
package org.bukkit;

import java.util.UUID;

public interface OfflinePlayer {
    /** The known name; for a name never seen, the name asked for. */
    String getName();

    UUID getUniqueId();

    /** Whether this player joined this server before. */
    boolean hasPlayedBefore();

    boolean isOnline();
}
