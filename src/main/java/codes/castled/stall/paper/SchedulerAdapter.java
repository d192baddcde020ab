/*
 * Runs plugin tasks on Folia's global, entity and region schedulers through reflection, and on the
 * Bukkit scheduler when FoliaSupport reports Folia absent. Every Folia call goes through invoke,
 * which looks up a public method by name and parameter types. The scheduler interfaces are loaded
 * by simple name from their package through api. Tasks are wrapped as consumers that ignore the
 * scheduled-task argument Folia passes in.
 */
package codes.castled.stall.paper;

import java.lang.reflect.InvocationTargetException;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * Folia's schedulers, called reflectively so the same build falls back to the Bukkit scheduler
 * where Folia is absent.
 */
final class SchedulerAdapter {

    private SchedulerAdapter() {}

    /**
     * Unwraps InvocationTargetException so that a runtime exception thrown by the called method
     * reaches the caller unchanged; checked causes and lookup failures become
     * IllegalStateException.
     */
    static Object invoke(Class<?> api, Object receiver, String name, Class<?>[] types, Object... arguments) {
        try {
            return api.getMethod(name, types).invoke(receiver, arguments);
        } catch (ReflectiveOperationException error) {
            Throwable cause = error instanceof InvocationTargetException failure ? failure.getCause() : error;
            if (cause instanceof RuntimeException runtime) throw runtime;
            throw new IllegalStateException("Could not call " + api.getName() + "." + name, cause);
        }
    }

    private static Class<?> api(String name) {
        try {
            return Class.forName("io.papermc.paper.threadedregions.scheduler." + name);
        } catch (ClassNotFoundException incompatible) {
            throw new IllegalStateException(incompatible);
        }
    }

    /**
     * Calls a static no-argument getter on Bukkit, hence the null receiver.
     */
    static Object scheduler(String getter) { return invoke(Bukkit.class, null, getter, new Class<?>[0]); }

    static Runnable repeatGlobal(Plugin plugin, Runnable task) {
        if (!FoliaSupport.PRESENT) {
            // Both the delay and the period are one tick, matching the Folia branch.
            BukkitTask scheduled = Bukkit.getScheduler().runTaskTimer(plugin, task, 1L, 1L);
            return scheduled::cancel;
        }
        Object scheduled = invoke(api("GlobalRegionScheduler"), scheduler("getGlobalRegionScheduler"), "runAtFixedRate",
                new Class<?>[]{Plugin.class, Consumer.class, long.class, long.class},
                plugin, (Consumer<Object>) ignored -> task.run(), 1L, 1L);
        // The returned Runnable cancels the task through reflection on its ScheduledTask handle.
        return () -> invoke(api("ScheduledTask"), scheduled, "cancel", new Class<?>[0]);
    }

    static void entity(Plugin plugin, Entity entity, Runnable task) {
        if (!FoliaSupport.PRESENT) {
            Bukkit.getScheduler().runTask(plugin, task);
            return;
        }
        Object scheduler = invoke(Entity.class, entity, "getScheduler", new Class<?>[0]);
        // The last argument is the retired callback, which runs if the entity is removed before
        // the task; here it does nothing.
        invoke(api("EntityScheduler"), scheduler, "run",
                new Class<?>[]{Plugin.class, Consumer.class, Runnable.class},
                plugin, (Consumer<Object>) ignored -> task.run(), (Runnable) () -> {});
    }

    static void region(Plugin plugin, World world, int chunkX, int chunkZ, Runnable task) {
        if (!FoliaSupport.PRESENT) {
            Bukkit.getScheduler().runTask(plugin, task);
            return;
        }
        invoke(api("RegionScheduler"), scheduler("getRegionScheduler"), "run",
                new Class<?>[]{Plugin.class, World.class, int.class, int.class, Consumer.class},
                plugin, world, chunkX, chunkZ, (Consumer<Object>) ignored -> task.run());
    }
}
