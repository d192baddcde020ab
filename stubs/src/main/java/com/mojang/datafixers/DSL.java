// A stand-in for the Paper server: the data fixer's names for kinds of saved data.
package com.mojang.datafixers;

/** Holds {@link TypeReference}. */
public interface DSL {
    /** Names a kind of saved data, such as an item stack. */
    interface TypeReference {
        String typeName();
    }
}
