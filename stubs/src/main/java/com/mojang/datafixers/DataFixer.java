// A stand-in for the Paper server: upgrades saved data from an older data version.
package com.mojang.datafixers;

import com.mojang.serialization.Dynamic;

/** Upgrades saved data of one kind from {@code version} to {@code newVersion}. */
public interface DataFixer {
    <T> Dynamic<T> update(DSL.TypeReference type, Dynamic<T> input, int version, int newVersion);
}
