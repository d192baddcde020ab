package codes.castled.stall.paper;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.entity.Entity;

/**
 * Runtime detection of Folia's threaded regions, and region ownership checks that always pass
 * on servers without them. Detection is by class presence, so the same jar runs on Spigot,
 * Paper and Folia.
 */
final class FoliaSupport {
    /** Folia's threaded-region server class; absent on every other platform. */
    static final boolean PRESENT = present();

    private FoliaSupport() {}

    private static boolean present() {
        try {
            // Only the presence of the class matters; it is never used directly.
            Class.forName("io.papermc.paper.threadedregions.RegionizedServer");
            return true;
        } catch (ClassNotFoundException spigotOrPaper) {
            return false;
        }
    }

    /** Whether the current thread owns the region of this chunk. */
    static boolean owns(World world, int chunkX, int chunkZ) {
        // Without Folia, every thread counts as the owner. The ownership method is called by
        // reflection, so the jar doesn't link against it on other platforms.
        return !PRESENT || (boolean) SchedulerAdapter.invoke(Bukkit.class, null,
                "isOwnedByCurrentRegion", new Class[] {World.class, int.class, int.class},
                world, chunkX, chunkZ);
    }

    /** Whether the current thread owns this entity's region. */
    static boolean owns(Entity entity) {
        return !PRESENT || (boolean) SchedulerAdapter.invoke(Bukkit.class, null,
                "isOwnedByCurrentRegion", new Class[] {Entity.class}, entity);
    }
}
