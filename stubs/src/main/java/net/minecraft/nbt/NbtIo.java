// A stand-in for the Paper server: the compressed binary form of a compound tag.
package net.minecraft.nbt;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Writes a compound as GZIP over a tag tree: each tag is its type id then its payload (byte;
 * int; string as length and UTF-8; list as count then typed elements; compound as typed named
 * entries ending with the end id).
 */
public final class NbtIo {
    private NbtIo() {
    }

    public static void writeCompressed(CompoundTag tag, OutputStream out) throws IOException {
        // Unlike the game's format, the root has no name, a string is an int length then standard
        // UTF-8 rather than a short length then modified UTF-8, and each list element has its own
        // type id rather than one for the whole list.
        DataOutputStream data = new DataOutputStream(new BufferedOutputStream(new GZIPOutputStream(out)));
        data.writeByte(tag.getId());
        writePayload(tag, data);
        data.close();
    }

    /** Reads what writeCompressed wrote; anything else is an IOException. */
    public static CompoundTag readCompressed(InputStream in, NbtAccounter accounter) throws IOException {
        DataInputStream data = new DataInputStream(new BufferedInputStream(new GZIPInputStream(in)));
        byte type = data.readByte();
        if (type != Tag.COMPOUND) {
            throw new IOException("The root tag is not a compound (type " + type + ")");
        }
        return (CompoundTag) readPayload(type, data, accounter);
    }

    private static void writePayload(Tag tag, DataOutputStream out) throws IOException {
        switch (tag) {
            case ByteTag b -> out.writeByte(b.value());
            case IntTag i -> out.writeInt(i.value());
            case StringTag s -> {
                byte[] bytes = s.value().getBytes(StandardCharsets.UTF_8);
                out.writeInt(bytes.length);
                out.write(bytes);
            }
            case ListTag list -> {
                out.writeInt(list.elements().size());
                for (Tag element : list.elements()) {
                    out.writeByte(element.getId());
                    writePayload(element, out);
                }
            }
            case CompoundTag compound -> {
                for (String name : compound.getAllKeys()) {
                    Tag element = compound.get(name);
                    out.writeByte(element.getId());
                    writePayload(new StringTag(name), out);
                    writePayload(element, out);
                }
                out.writeByte(Tag.END);
            }
        }
    }

    /**
     * Only five tag types are known here; the game's format also has short, long, float, double
     * and array tags.
     */
    private static Tag readPayload(byte type, DataInputStream in, NbtAccounter accounter) throws IOException {
        switch (type) {
            case Tag.BYTE -> {
                return new ByteTag(in.readByte());
            }
            case Tag.INT -> {
                return new IntTag(in.readInt());
            }
            case Tag.STRING -> {
                return new StringTag(readString(in));
            }
            case Tag.LIST -> {
                accounter.pushDepth();
                int size = in.readInt();
                if (size < 0) {
                    throw new IOException("Negative list size " + size);
                }
                ListTag list = new ListTag();
                for (int i = 0; i < size; i++) {
                    list.add(readPayload(in.readByte(), in, accounter));
                }
                accounter.popDepth();
                return list;
            }
            case Tag.COMPOUND -> {
                accounter.pushDepth();
                CompoundTag compound = new CompoundTag();
                for (byte entry = in.readByte(); entry != Tag.END; entry = in.readByte()) {
                    String name = readString(in);
                    compound.put(name, readPayload(entry, in, accounter));
                }
                accounter.popDepth();
                return compound;
            }
            default -> throw new IOException("Unknown tag type " + type);
        }
    }

    private static String readString(DataInputStream in) throws IOException {
        int length = in.readInt();
        if (length < 0) {
            throw new IOException("Negative string length " + length);
        }
        byte[] bytes = in.readNBytes(length);
        if (bytes.length < length) {
            throw new IOException("Tag data ends inside a string");
        }
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
