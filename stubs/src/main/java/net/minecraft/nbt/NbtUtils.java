// A stand-in for the Paper server: the data version stamped on saved tags.
package net.minecraft.nbt;

/** Stamps and reads the {@code DataVersion} of a saved compound. */
public final class NbtUtils {
    /** The stand-in's data version; see DataFixers for what changed on the way here. */
    private static final int CURRENT_DATA_VERSION = 2;
    private static final String KEY = "DataVersion";

    private NbtUtils() {
    }

    /** Stamps the current data version on {@code tag} and returns it. */
    public static CompoundTag addCurrentDataVersion(CompoundTag tag) {
        tag.put(KEY, new IntTag(CURRENT_DATA_VERSION));
        return tag;
    }

    /** The stamped data version, or {@code fallback} when there is none. */
    public static int getDataVersion(CompoundTag tag, int fallback) {
        return tag.get(KEY) instanceof IntTag version ? version.value() : fallback;
    }
}
