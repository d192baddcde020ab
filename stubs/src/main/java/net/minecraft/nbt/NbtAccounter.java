// A stand-in for the Paper server: limits applied while reading binary tags.
package net.minecraft.nbt;

import java.io.IOException;

/**
 * Tracks a read's nesting depth, which is always capped so malformed input cannot recurse
 * without end.
 */
public final class NbtAccounter {
    private static final int MAX_DEPTH = 512;

    private int depth;

    private NbtAccounter() {
    }

    /** No cap on the bytes read. */
    public static NbtAccounter unlimitedHeap() {
        return new NbtAccounter();
    }

    void pushDepth() throws IOException {
        if (++depth > MAX_DEPTH) {
            throw new IOException("Tags nested deeper than " + MAX_DEPTH);
        }
    }

    void popDepth() {
        depth--;
    }
}
