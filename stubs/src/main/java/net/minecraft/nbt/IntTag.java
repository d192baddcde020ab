// A stand-in for the Paper server: an int tag.
package net.minecraft.nbt;

/** An int value. */
public record IntTag(int value) implements Tag {
    @Override
    public byte getId() {
        return INT;
    }
}
