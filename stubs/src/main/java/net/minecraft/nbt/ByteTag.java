// A stand-in for the Paper server: a byte tag.
package net.minecraft.nbt;

/** A byte value; booleans are kept as 0 or 1. */
public record ByteTag(byte value) implements Tag {
    @Override
    public byte getId() {
        return BYTE;
    }
}
