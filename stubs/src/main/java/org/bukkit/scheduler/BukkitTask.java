// A stand-in for the Paper server: a task the scheduler runs once or repeatedly.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

public final class BukkitTask {
    private final int id;
    private final Plugin owner;
    final Runnable task;
    /** Ticks between runs, or -1 for a task that runs once. */
    final long period;
    /** The tick the task runs next. */
    long next;
    boolean cancelled;

    BukkitTask(int id, Plugin owner, Runnable task, long next, long period) {
        this.id = id;
        this.owner = owner;
        this.task = task;
        this.next = next;
        this.period = period;
    }

    public int getTaskId() {
        return id;
    }

    public Plugin getOwner() {
        return owner;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void cancel() {
        cancelled = true;
    }
}
