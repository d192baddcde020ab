/*
 * Where the store and config classes report what they did and what went wrong. The plugin adapts
 * its own logger to this; the core classes never depend on a platform logger.
 */
package codes.castled.stall.store;

/**
 * A sink for the messages of the store and config classes.
 */
public interface StoreLog {

    /** Something worth telling the server owner, not a problem. */
    void info(String message);

    /**
     * A problem the caller has already handled as well as it can.
     *
     * @param error the failure behind it, or {@code null} when the message says it all
     */
    void warn(String message, Throwable error);
}
