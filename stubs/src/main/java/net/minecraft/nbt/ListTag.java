// A stand-in for the Paper server: a list tag.
package net.minecraft.nbt;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** An ordered list of tags. */
public final class ListTag implements Tag {
    private final List<Tag> elements = new ArrayList<>();

    public ListTag() {
    }

    public void add(Tag element) {
        elements.add(element);
    }

    /** A read-only view of the elements. */
    public List<Tag> elements() {
        return Collections.unmodifiableList(elements);
    }

    @Override
    public byte getId() {
        return LIST;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ListTag that && elements.equals(that.elements);
    }

    @Override
    public int hashCode() {
        return elements.hashCode();
    }

    @Override
    public String toString() {
        return elements.toString();
    }
}
