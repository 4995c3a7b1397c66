// Stand-in for DataFixerUpper (not served here): only the members this mod calls.
package com.mojang.serialization;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Collects the fields of a map value being encoded, along with any errors. */
public interface RecordBuilder<T> {
    DynamicOps<T> ops();

    RecordBuilder<T> add(T key, DataResult<T> value);

    RecordBuilder<T> add(DataResult<T> key, DataResult<T> value);

    RecordBuilder<T> withErrorsFrom(DataResult<?> result);

    DataResult<T> build(T prefix);

    default RecordBuilder<T> add(String key, DataResult<T> value) {
        return add(ops().createString(key), value);
    }

    final class MapBuilder<T> implements RecordBuilder<T> {
        private final DynamicOps<T> ops;
        private final Map<T, T> entries = new LinkedHashMap<>();
        private final List<String> errors = new ArrayList<>();

        public MapBuilder(DynamicOps<T> ops) {
            this.ops = ops;
        }

        @Override public DynamicOps<T> ops() { return ops; }

        @Override
        public RecordBuilder<T> add(T key, DataResult<T> value) {
            value.error().ifPresent(e -> errors.add(e.message()));
            value.resultOrPartial().ifPresent(v -> entries.put(key, v));
            return this;
        }

        @Override
        public RecordBuilder<T> add(DataResult<T> key, DataResult<T> value) {
            key.error().ifPresent(e -> errors.add(e.message()));
            value.error().ifPresent(e -> errors.add(e.message()));
            if (key.resultOrPartial().isPresent() && value.resultOrPartial().isPresent()) {
                entries.put(key.resultOrPartial().get(), value.resultOrPartial().get());
            }
            return this;
        }

        @Override
        public RecordBuilder<T> withErrorsFrom(DataResult<?> result) {
            result.error().ifPresent(e -> errors.add(e.message()));
            return this;
        }

        /**
         * Entries and errors are kept after build here, so building the same builder twice repeats
         * them; DataFixerUpper's builders reset to empty after each build.
         */
        @Override
        public DataResult<T> build(T prefix) {
            DataResult<T> merged = ops.mergeToMap(prefix, entries);
            if (errors.isEmpty()) return merged;
            String message = String.join("; ", errors);
            return merged.result().<DataResult<T>>map(v -> DataResult.error(() -> message, v)).orElseGet(() -> DataResult.error(() -> message));
        }
    }
}
