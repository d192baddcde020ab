// A stand-in for the Paper server: the outcome of encoding or decoding, a value or an error.
package com.mojang.serialization;

import java.util.Optional;

/** Either a result or an error message. */
public final class DataResult<R> {
    private final R result;
    private final String error;

    private DataResult(R result, String error) {
        this.result = result;
        this.error = error;
    }

    public static <R> DataResult<R> success(R result) {
        return new DataResult<>(result, null);
    }

    public static <R> DataResult<R> error(String message) {
        return new DataResult<>(null, message);
    }

    /** The result, or empty on an error. */
    public Optional<R> result() {
        return error == null ? Optional.of(result) : Optional.empty();
    }

    /** The result; an error is thrown as an IllegalStateException with its message. */
    public R getOrThrow() {
        if (error != null) {
            throw new IllegalStateException(error);
        }
        return result;
    }

    @Override
    public String toString() {
        return error == null ? "DataResult[" + result + "]" : "DataResult[error: " + error + "]";
    }
}
