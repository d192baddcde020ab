// A stand-in for the Paper server: Mojang's format-neutral view of serialized data.
package com.mojang.serialization;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Builds and reads values of one serialized format {@code T}: strings, bytes, ints, lists and
 * maps with string keys.
 */
public interface DynamicOps<T> {
    T createString(String value);

    T createByte(byte value);

    T createInt(int value);

    T createList(List<T> values);

    T createMap(Map<String, T> entries);

    DataResult<String> getStringValue(T input);

    /** A Byte for a byte value, an Integer for an int value. */
    DataResult<Number> getNumberValue(T input);

    DataResult<List<T>> getList(T input);

    DataResult<Map<String, T>> getMap(T input);

    /** The same value built in another format. */
    default <U> U convertTo(DynamicOps<U> out, T input) {
        Optional<Map<String, T>> map = getMap(input).result();
        if (map.isPresent()) {
            Map<String, U> entries = new LinkedHashMap<>();
            map.get().forEach((key, value) -> entries.put(key, convertTo(out, value)));
            return out.createMap(entries);
        }
        Optional<List<T>> list = getList(input).result();
        if (list.isPresent()) {
            return out.createList(list.get().stream().map(value -> convertTo(out, value)).toList());
        }
        Optional<String> string = getStringValue(input).result();
        if (string.isPresent()) {
            return out.createString(string.get());
        }
        Number number = getNumberValue(input).getOrThrow();
        return number instanceof Byte b ? out.createByte(b) : out.createInt(number.intValue());
    }
}
