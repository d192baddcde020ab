/*
 * Identifies a block by world name and coordinates; as a record it compares by value, so it serves
 * as a map key for containers and signs.
 */
package codes.castled.stall.shop;

import java.util.Objects;

/**
 * A block position, independent of any server API.
 */
public record ShopLocation(String world, int x, int y, int z) {

    public ShopLocation {
        Objects.requireNonNull(world, "world");
    }

    /** Manhattan distance: 1 means directly touching on a face. */
    public boolean isAdjacentTo(ShopLocation other) {
        // Same world and distance exactly 1, so diagonal neighbours such as x+1, y+1 do not count.
        return world.equals(other.world)
            && Math.abs((long) x - other.x)
                + Math.abs((long) y - other.y)
                + Math.abs((long) z - other.z) == 1L;
    }

    @Override
    public String toString() {
        return world + " " + x + " " + y + " " + z;
    }
}
