// A stand-in for the Paper server: a string tag.
package net.minecraft.nbt;

/** A string value. */
public record StringTag(String value) implements Tag {
    @Override
    public byte getId() {
        return STRING;
    }
}
