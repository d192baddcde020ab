package codes.castled.stall.shop;

import java.util.UUID;

/// Classifies whether a shop's recorded location still holds its container and marker.
public final class ShopAnchor {
    private ShopAnchor() {}

    public enum Status {
        /// The location is not loaded.
        UNAVAILABLE,
        /// The stored marker is present and matches this shop's id.
        ACTIVE,
        /// The container is there but carries no marker.
        PAUSED,
        /// A different shop's marker is there, or the container is gone.
        ORPHANED
    }

    /// Classify a shop's location.
    ///
    /// @param loaded whether the location is loaded
    /// @param holdsContainer whether the container block is still there
    /// @param storedMarker the id the container carries, or null when it carries none
    public static Status inspect(boolean loaded, boolean holdsContainer, String storedMarker, UUID shop) {
        // Order matters. An unloaded location cannot be inspected at all, and a missing container
        // is orphaned whatever marker was stored.
        if (!loaded) return Status.UNAVAILABLE;
        if (!holdsContainer) return Status.ORPHANED;
        if (storedMarker == null) return Status.PAUSED;
        // The marker is compared against UUID.toString, which is lowercase and hyphenated. An
        // uppercase marker with the same id reads ORPHANED.
        return storedMarker.equals(shop.toString()) ? Status.ACTIVE : Status.ORPHANED;
    }
}
