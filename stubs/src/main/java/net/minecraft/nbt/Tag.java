// A stand-in for the Paper server: a node of a named binary tag tree.
package net.minecraft.nbt;

/** A tag: a byte, int, string, list or compound, each with its type id for the binary form. */
public sealed interface Tag permits ByteTag, IntTag, StringTag, ListTag, CompoundTag {
    byte END = 0;
    byte BYTE = 1;
    byte INT = 3;
    byte STRING = 8;
    byte LIST = 9;
    byte COMPOUND = 10;

    byte getId();
}
