package codes.castled.stall.paper;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

import org.bukkit.Bukkit;
import org.bukkit.inventory.Inventory;

/**
 * Joins two block inventories into one double-chest inventory, using the server's own classes
 * through reflection. The lookup is done once; if it fails, the failure is kept for reporting.
 */
final class CombinedInventories {
    /**
     * Looked up once when the class loads. A failure is stored rather than thrown, so loading this
     * class never fails.
     */
    private static final Binding BINDING = bind();

    private CombinedInventories() {}

    private record Binding(Method handle, Constructor<?> compound, Constructor<?> combined,
            Throwable failure) {}

    private static Binding bind() {
        try {
            // The implementation package is taken from the running server's own class, not from a
            // fixed name.
            String craft = Bukkit.getServer().getClass().getPackageName() + ".inventory.";
            Class<?> container = Class.forName("net.minecraft.world.Container");
            Class<?> compound = Class.forName("net.minecraft.world.CompoundContainer");
            return new Binding(Class.forName(craft + "CraftInventory").getMethod("getInventory"),
                    compound.getConstructor(container, container),
                    Class.forName(craft + "CraftInventoryDoubleChest").getConstructor(compound), null);
        } catch (ReflectiveOperationException | LinkageError failure) {
            // Any lookup failure leaves all three members null and keeps only the cause. Callers
            // must check available() first.
            return new Binding(null, null, null, failure);
        }
    }

    /** Whether the server can hand us a combined chest view at all. */
    static boolean available() {
        return BINDING.failure() == null;
    }

    /** The reason combining failed, for the log, or null when it works. */
    static Throwable failure() {
        return BINDING.failure();
    }

    /** The two containers shown as one, top first. */
    static Inventory of(Inventory top, Inventory bottom) {
        // Precondition: the lookup succeeded. The stored cause is attached for the log.
        if (!available()) {
            throw new IllegalStateException("Combined inventories are not available on this server",
                    BINDING.failure());
        }
        try {
            // Each Bukkit inventory is unwrapped to its server container. The first argument
            // becomes the top half.
            Object joined = BINDING.compound().newInstance(
                    BINDING.handle().invoke(top), BINDING.handle().invoke(bottom));
            return (Inventory) BINDING.combined().newInstance(joined);
        } catch (ReflectiveOperationException failure) {
            throw new IllegalStateException("Could not join two inventories", failure);
        }
    }
}
