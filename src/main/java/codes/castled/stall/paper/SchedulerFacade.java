package codes.castled.stall.paper;

import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;

/**
 * Runs tasks on the scheduler that owns their entity or region, and drops them once stopped.
 */
final class SchedulerFacade {

    private final Plugin plugin;
    private Runnable cancelClock = () -> {};
    /**
     * volatile, so tasks running on other scheduler threads see stop() promptly.
     */
    private volatile boolean stopped;

    SchedulerFacade(Plugin plugin) { this.plugin = plugin; }

    /** Starts the global clock that calls {@code tick} every tick. */
    void start(Runnable tick) { cancelClock = SchedulerAdapter.repeatGlobal(plugin, tick); }

    /** Runs the task now if this thread owns the entity, otherwise on the entity's scheduler. */
    void entity(Entity entity, Runnable task) {
        if (stopped) return;
        // Runs inline only on the thread that owns the entity; any other caller has it deferred.
        if (FoliaSupport.owns(entity)) task.run();
        else laterEntity(entity, task);
    }

    void laterEntity(Entity entity, Runnable task) {
        // stopped is checked both when scheduling and when running, so tasks queued before stop()
        // never run.
        if (!stopped) SchedulerAdapter.entity(plugin, entity, () -> { if (!stopped) task.run(); });
    }

    /** Schedules the task on the region's scheduler; skipped when the chunk isn't loaded. */
    void region(World world, int chunkX, int chunkZ, Runnable task) {
        // Tasks for unloaded chunks are dropped without notice. afterChunkLoad skips this check
        // for callers that know the chunk is loaded.
        if (world.isChunkLoaded(chunkX, chunkZ)) afterChunkLoad(world, chunkX, chunkZ, task);
    }

    void afterChunkLoad(World world, int chunkX, int chunkZ, Runnable task) {
        if (!stopped) SchedulerAdapter.region(plugin, world, chunkX, chunkZ, () -> { if (!stopped) task.run(); });
    }

    void stop() {
        stopped = true;
        // A no-op if start was never called.
        cancelClock.run();
    }
}
