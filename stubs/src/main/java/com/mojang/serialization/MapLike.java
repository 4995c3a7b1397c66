// Stand-in for DataFixerUpper (not served here): only the members this mod calls.
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import javax.annotation.Nullable;

/** Read access to a map-shaped value of some DynamicOps. */
public interface MapLike<T> {
    @Nullable
    T get(String key);

    Stream<Pair<T, T>> entries();

    static <T> MapLike<T> forMap(Map<T, T> map, DynamicOps<T> ops) {
        return new MapLike<>() {
            @Override public T get(String key) { return map.get(ops.createString(key)); }
            @Override public Stream<Pair<T, T>> entries() { return map.entrySet().stream().map(e -> Pair.of(e.getKey(), e.getValue())); }
            @Override public String toString() { return "MapLike[" + map + "]"; }
        };
    }

    /** Builds a MapLike over the key/value pairs of a map value (keys are compared as strings where possible). */
    static <T> MapLike<T> ofEntries(Stream<Pair<T, T>> entries, DynamicOps<T> ops) {
        Map<T, T> map = entries.collect(Collectors.toMap(Pair::getFirst, Pair::getSecond, (a, b) -> b, java.util.LinkedHashMap::new));
        return forMap(map, ops);
    }
}
