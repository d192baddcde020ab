package codes.castled.stall.trade;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Per-player, per-tick click rate limiter. Holds the most recent accepted
 * tick per player; a click only succeeds when at least {@code cooldownTicks}
 * server ticks have passed since the last accepted one.
 */
public final class ClickThrottle {

    private final long cooldownTicks;
    /**
     * A plain HashMap is used because every access is inside a synchronized method. It keeps one
     * entry per player until forget is called.
     */
    private final Map<UUID, Long> lastAccepted = new HashMap<>();

    public ClickThrottle(long cooldownTicks) {
        // A cooldown of 0 is allowed and accepts every click.
        if (cooldownTicks < 0L) {
            throw new IllegalArgumentException("cooldownTicks must not be negative, was " + cooldownTicks);
        }
        this.cooldownTicks = cooldownTicks;
    }

    /**
     * Returns {@code true} if the click should be processed and records it as
     * the latest accepted tick for {@code player}. Returns {@code false} when
     * still inside the cooldown window — caller should drop the click.
     */
    public synchronized boolean tryAcquire(UUID player, long tick) {
        return tryAcquire(player, tick, cooldownTicks);
    }

    /**
     * As {@link #tryAcquire(UUID, long)} but with an explicit cooldown
     * instead of the constructor's default. Same accept/reject semantics.
     */
    public synchronized boolean tryAcquire(UUID player, long tick, long cooldownTicksOverride) {
        Long last = lastAccepted.get(player);
        // With last 100 and cooldown 4, tick 103 is rejected and tick 104 accepted. A tick earlier
        // than last gives a negative gap, so it is rejected whenever the cooldown is positive.
        if (last != null && tick - last < cooldownTicksOverride) {
            return false;
        }
        // Only accepted clicks are recorded, so rejected clicks never push the window forward.
        lastAccepted.put(player, tick);
        return true;
    }

    /** Drops the player's last-accepted record. */
    public synchronized void forget(UUID player) {
        lastAccepted.remove(player);
    }
}
