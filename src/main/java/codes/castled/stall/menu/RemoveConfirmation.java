package codes.castled.stall.menu;

import java.util.UUID;

/// Double-click-with-cooldown confirmation for removing an offer row: the first press arms
/// the offer, a second press on the same offer at least `minGapTicks` later and within
/// `WINDOW_TICKS` of the previous press confirms the removal.
public final class RemoveConfirmation {
    /// Default minimum gap between the previous press and the confirming press (15 ticks = 0.75 s).
    public static final long MIN_GAP_TICKS = 15L;
    /// Window after the previous press in which confirmation still counts (100 ticks = 5 s).
    public static final long WINDOW_TICKS = 100L;

    private UUID armedOffer;
    private long lastPress;

    /// Registers one press with the default minimum gap.
    public boolean press(UUID offerId, long tick) {
        return press(offerId, tick, MIN_GAP_TICKS);
    }

    /// Registers one press on `offerId` at `tick`; returns `true` when
    /// that press *confirms* the removal — the offer was already armed, at most `WINDOW_TICKS`
    /// ago, and at least `minGapTicks` after the previous press. A confirming press disarms;
    /// the first press, any press on another offer (re-arms instead), and a too-fast
    /// follow-up press return `false`.
    public boolean press(UUID offerId, long tick, long minGapTicks) {
        // A first press, a press on another offer or a press after the window has expired all arm
        // this offer from `tick`.
        if (!isArmed(offerId, tick)) {
            armedOffer = offerId;
            lastPress = tick;
            return false;
        }
        long gap = tick - lastPress;
        // Example with the default gap: presses at ticks 0, 10 and 30. The press at 10 is too fast
        // but moves `lastPress` to 10, and the press at 30 (gap 20) confirms.
        lastPress = tick;
        // A negative `minGapTicks` acts as 0.
        if (gap < Math.max(0L, minGapTicks)) {
            // A too-fast press still counts as the latest press but does not confirm
            return false;
        }
        reset();
        return true;
    }

    /// True when `offerId` is armed and its window has not expired at `tick`; does not change state.
    public boolean isArmed(UUID offerId, long tick) {
        // The window is inclusive: a press exactly 100 ticks later still counts. `offerId` must
        // not be null.
        return offerId.equals(armedOffer) && tick - lastPress <= WINDOW_TICKS;
    }

    /// Disarms without a confirming press.
    public void reset() {
        // `lastPress` is left as it is because `isArmed` already fails once `armedOffer` is null.
        armedOffer = null;
    }
}
