// A stand-in for the Paper server: Mojang's encoder of values into a serialized format.
package com.mojang.serialization;

/** Encodes an {@code A} into any format. */
public interface Encoder<A> {
    <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input);
}
