// A stand-in for the Paper server: Mojang's two-way codec.
package com.mojang.serialization;

/** Encodes and decodes an {@code A}. */
public interface Codec<A> extends Encoder<A>, Decoder<A> {
}
