package codes.castled.stall.shop;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/// Which viewers have which shop open.
///
/// Generic over the viewer so the model stays free of any menu type.
public final class ShopViewers<V> {
    private final Map<UUID, Set<V>> byShop = new HashMap<>();

    /// Remember that a viewer has this shop open.
    public synchronized void add(UUID shop, V viewer) {
        // The linked set keeps opening order and holds a viewer once, even if it is added twice.
        byShop.computeIfAbsent(shop, id -> new LinkedHashSet<>()).add(viewer);
    }

    /// Forget one viewing; the shop's entry goes once its last viewer leaves.
    public synchronized void remove(UUID shop, V viewer) {
        var viewers = byShop.get(shop);
        // Removing an unknown shop or viewer does nothing. The entry is dropped only when this
        // removal empties it, so no empty sets linger.
        if (viewers != null && viewers.remove(viewer) && viewers.isEmpty()) byShop.remove(shop);
    }

    /// The viewers of one shop.
    public synchronized List<V> of(UUID shop) {
        var viewers = byShop.get(shop);
        return viewers == null ? List.of() : List.copyOf(viewers);
    }

    /// Every viewer across all shops.
    public synchronized List<V> all() {
        // A viewer with several shops open appears once per shop. The list is a fresh copy, so
        // callers can iterate it outside the lock.
        return byShop.values().stream().flatMap(Collection::stream).toList();
    }
}
