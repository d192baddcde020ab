/*
 * Indexes shops three ways, by container location, by 16-block chunk and by sign location, and
 * keeps the indexes in step under one monitor. add and remove update all three; setSign and
 * clearSign change a shop's sign together with bySign and refuse shops no longer registered.
 * Lookups return Optionals or copied lists, so callers never hold the internal collections.
 */
package codes.castled.stall.shop;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

/**
 * Shops indexed by container location, by chunk and by sign.
 *
 * <p>A chunk key includes the world, so shops in the same chunk coordinates on
 * different worlds never collide. All access is synchronized.
 */
public final class ShopRegistry<I> {

    private record Chunk(String world, int x, int z) {
        static Chunk of(ShopLocation pos) {
            // The arithmetic shift floors negative coordinates, so x = -1 falls in chunk -1 and x
            // = 15 in chunk 0.
            return new Chunk(pos.world(), pos.x() >> 4, pos.z() >> 4);
        }
    }

    private final Map<ShopLocation, Shop<I>> byLocation = new HashMap<>();
    private final Map<Chunk, Set<Shop<I>>> byChunk = new HashMap<>();
    /** Shops by the location of their sign rather than their container. */
    private final Map<ShopLocation, Shop<I>> bySign = new HashMap<>();

    /** Resolves a sign to the shop it belongs to. */
    public synchronized Optional<Shop<I>> atSign(ShopLocation sign) {
        return Optional.ofNullable(bySign.get(sign));
    }

    public synchronized Optional<Shop<I>> at(ShopLocation location) {
        return Optional.ofNullable(byLocation.get(location));
    }

    /** Whether {@code shop} is still the instance registered at its location. */
    public synchronized boolean isCurrent(Shop<I> shop) {
        return byLocation.get(shop.location()) == shop;
    }

    public synchronized void add(Shop<I> shop) {
        // Both conflicts are checked before anything is written, so a rejected shop leaves no
        // entry in any index.
        if (shop.sign().filter(bySign::containsKey).isPresent()) {
            // A sign can belong to only one shop.
            throw new IllegalStateException("There is already a shop linked to this sign");
        }
        Shop<I> existing = byLocation.putIfAbsent(shop.location(), shop);
        if (existing != null) {
            throw new IllegalStateException("There is already a shop at " + shop.location());
        }
        shop.sign().ifPresent(sign -> bySign.put(sign, shop));
        // A LinkedHashSet keeps a chunk's shops in insertion order for inChunk and nearby.
        byChunk.computeIfAbsent(Chunk.of(shop.location()), ignored -> new LinkedHashSet<>()).add(shop);
    }

    /**
     * Unlinks a shop's sign.
     *
     * <p>Returns {@code false} if the shop is no longer registered or has no sign.
     */
    public synchronized boolean clearSign(Shop<I> shop) {
        // Comparing by identity means a stale Shop from an earlier lookup cannot change the sign
        // of a replacement registered at the same location.
        if (byLocation.get(shop.location()) != shop) {
            return false;
        }
        Optional<ShopLocation> old = shop.sign();
        if (old.isEmpty()) {
            return false;
        }
        // The two-argument remove deletes the entry only while it still points at this shop.
        bySign.remove(old.get(), shop);
        shop.clearSign();
        return true;
    }

    /**
     * Assigns {@code sign} to {@code shop}.
     *
     * <p>Identity decides, as in {@link #clearSign}: the shop may have been removed
     * since it was looked up. Fails if the sign already belongs to another shop.
     */
    public synchronized boolean setSign(Shop<I> shop, ShopLocation sign) {
        if (byLocation.get(shop.location()) != shop) {
            return false;
        }
        Shop<I> existing = bySign.get(sign);
        // Reassigning a shop its own sign passes; a sign held by another shop fails with nothing
        // changed.
        if (existing != null && existing != shop) {
            return false;
        }
        Optional<ShopLocation> old = shop.sign();
        // Shop.setSign checks for the same world and a distance of one or two blocks, throwing
        // IllegalArgumentException otherwise, before the index changes.
        shop.setSign(sign);
        old.ifPresent(previous -> bySign.remove(previous, shop));
        bySign.put(sign, shop);
        return true;
    }

    /** True means the exact shop instance was present and removed. */
    public synchronized boolean remove(Shop<I> shop) {
        // Removes only when the location maps to this very instance, so another shop later placed
        // at the same spot stays registered.
        if (!byLocation.remove(shop.location(), shop)) {
            return false;
        }
        shop.sign().ifPresent(sign -> bySign.remove(sign, shop));
        Chunk chunk = Chunk.of(shop.location());
        Set<Shop<I>> entries = byChunk.get(chunk);
        entries.remove(shop);
        if (entries.isEmpty()) {
            byChunk.remove(chunk);
        }
        return true;
    }

    public synchronized Collection<Shop<I>> all() {
        return List.copyOf(byLocation.values());
    }

    public synchronized List<Shop<I>> inChunk(String world, int x, int z) {
        return List.copyOf(byChunk.getOrDefault(new Chunk(world, x, z), Set.of()));
    }

    /** Shops within a cubic radius. */
    public synchronized List<Shop<I>> nearby(String world, int x, int y, int z, int range) {
        ArrayList<Shop<I>> result = new ArrayList<>();
        // The loops visit every chunk overlapping the square; for x = 10 and range 12 they scan
        // chunks (-2)>>4 = -1 through 22>>4 = 1, and the cube test below drops shops in those
        // chunks that are still too far away, including on y.
        for (int cx = (x - range) >> 4; cx <= (x + range) >> 4; cx++) {
            for (int cz = (z - range) >> 4; cz <= (z + range) >> 4; cz++) {
                for (Shop<I> shop : byChunk.getOrDefault(new Chunk(world, cx, cz), Set.of())) {
                    ShopLocation pos = shop.location();
                    if (Math.abs((long) pos.x() - x) <= range
                        && Math.abs((long) pos.y() - y) <= range
                        && Math.abs((long) pos.z() - z) <= range) {
                        result.add(shop);
                    }
                }
            }
        }
        return result;
    }

    public synchronized long countOwnedBy(UUID owner) {
        // Scans every registered shop, so the cost grows with the total number of shops.
        return byLocation.values().stream().filter(shop -> shop.isOwner(owner)).count();
    }
}
