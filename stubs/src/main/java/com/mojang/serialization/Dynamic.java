// A stand-in for the Paper server: a serialized value together with its format.
package com.mojang.serialization;

/** A value of format {@code T} with the ops that read and build it. */
public final class Dynamic<T> {
    private final DynamicOps<T> ops;
    private final T value;

    public Dynamic(DynamicOps<T> ops, T value) {
        this.ops = ops;
        this.value = value;
    }

    public DynamicOps<T> getOps() {
        return ops;
    }

    public T getValue() {
        return value;
    }
}
