/*
 * Thrown when a whole shop or stock document can't be read. fromNewerVersion marks one that is
 * intact but was written by a newer version: ShopPersistence leaves such a file alone instead of
 * moving it aside, and the stock classes leave such stock untouched.
 */
package codes.castled.stall.store;

/**
 * A document that is malformed or from a newer version.
 */
public final class ShopDataException extends Exception {

    private final boolean fromNewerVersion;

    public ShopDataException(String message, Throwable cause) {
        this(message, cause, false);
    }

    private ShopDataException(String message, Throwable cause, boolean fromNewerVersion) {
        super(message, cause);
        this.fromNewerVersion = fromNewerVersion;
    }

    /** For a document stamped with a schema newer than this build reads. */
    public static ShopDataException fromNewerVersion(int schema) {
        return new ShopDataException("it was written by a newer version of Stall (schema " + schema + ")", null, true);
    }

    /** Whether the document is intact but too new for this build. */
    public boolean isFromNewerVersion() {
        return fromNewerVersion;
    }
}
