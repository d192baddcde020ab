// A stand-in for the Paper server: the main-thread scheduler, driven one tick at a time.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import org.bukkit.plugin.Plugin;

/** Tasks run on {@link #tick}; a task scheduled during a tick runs on a later one. */
public final class BukkitScheduler {
    private final List<BukkitTask> tasks = new ArrayList<>();
    private long currentTick;
    private int lastId;

    /** Runs the task on the next tick. */
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return schedule(plugin, task, 1, -1);
    }

    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return schedule(plugin, task, delay, -1);
    }

    /** Runs the task after {@code delay} ticks (at least one), then every {@code period} ticks. */
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, task, delay, Math.max(1, period));
    }

    private BukkitTask schedule(Plugin plugin, Runnable task, long delay, long period) {
        if (!plugin.isEnabled()) {
            throw new IllegalStateException("Plugin attempted to register task while disabled");
        }
        BukkitTask scheduled = new BukkitTask(++lastId, plugin, task, currentTick + Math.max(1, delay), period);
        tasks.add(scheduled);
        return scheduled;
    }

    public void cancelTasks(Plugin plugin) {
        tasks.forEach(task -> {
            if (task.getOwner() == plugin) {
                task.cancel();
            }
        });
        tasks.removeIf(BukkitTask::isCancelled);
    }

    /** Tasks waiting to run, in the order they were scheduled. */
    public List<BukkitTask> getPendingTasks() {
        return tasks.stream().filter(task -> !task.isCancelled()).toList();
    }

    /** Stand-in: ticks this scheduler has run. */
    public long getCurrentTick() {
        return currentTick;
    }

    /** Stand-in: runs one tick, every task due in the order scheduled; a task that throws is logged. */
    public void tick() {
        currentTick++;
        for (BukkitTask task : tasks.stream().filter(due -> due.next <= currentTick).toList()) {
            if (task.isCancelled()) {
                continue;
            }
            if (task.period < 0) {
                task.cancel();
            } else {
                task.next = currentTick + task.period;
            }
            try {
                task.task.run();
            } catch (Throwable failure) {
                task.getOwner().getLogger().log(Level.WARNING, "Task #" + task.getTaskId() + " for "
                        + task.getOwner().getName() + " generated an exception", failure);
            }
        }
        tasks.removeIf(BukkitTask::isCancelled);
    }
}
