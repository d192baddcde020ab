// A stand-in for the Paper server: Mojang's decoder of values from a serialized format.
package com.mojang.serialization;

/** Decodes an {@code A} from any format. */
public interface Decoder<A> {
    <T> DataResult<A> parse(DynamicOps<T> ops, T input);
}
