// Stand-in for DataFixerUpper (not served here): only the members this mod calls.
package com.mojang.serialization.codecs;

import com.mojang.datafixers.Products;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.MapLike;
import com.mojang.serialization.RecordBuilder;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/**
 * One part of a record codec: how to read a value F from a map, and how to write the part of an O it
 * stands for. Fields come from MapCodec.forGetter; Instance.group(...).apply(...) joins them into a
 * builder for the whole record O.
 */
public abstract class RecordCodecBuilder<O, F> {
    private RecordCodecBuilder() {
    }

    protected abstract <T> DataResult<F> decodePart(DynamicOps<T> ops, MapLike<T> input);

    protected abstract <T> RecordBuilder<T> encodePart(O object, DynamicOps<T> ops, RecordBuilder<T> builder);

    public static <O> Instance<O> instance() {
        return new Instance<>();
    }

    public static <O, F> RecordCodecBuilder<O, F> of(Function<O, F> getter, MapCodec<F> codec) {
        return new RecordCodecBuilder<>() {
            @Override
            protected <T> DataResult<F> decodePart(DynamicOps<T> ops, MapLike<T> input) {
                return codec.decode(ops, input);
            }

            @Override
            protected <T> RecordBuilder<T> encodePart(O object, DynamicOps<T> ops, RecordBuilder<T> builder) {
                return codec.encode(getter.apply(object), ops, builder);
            }
        };
    }

    /** Plumbing for Products.Pn.apply: decodes every part (joining their errors), then builds the value. */
    @SafeVarargs
    public static <O, R> RecordCodecBuilder<O, R> combine(Function<Object[], R> constructor, RecordCodecBuilder<O, ?>... parts) {
        return new RecordCodecBuilder<>() {
            @Override
            protected <T> DataResult<R> decodePart(DynamicOps<T> ops, MapLike<T> input) {
                Object[] values = new Object[parts.length];
                List<String> errors = new ArrayList<>();
                for (int i = 0; i < parts.length; i++) {
                    DataResult<?> r = parts[i].decodePart(ops, input);
                    if (r instanceof DataResult.Error<?> e) errors.add(e.message());
                    else values[i] = r.result().get();
                }
                // The error carries no partial record here, and the partial values of failing
                // parts are dropped, whereas DataFixerUpper's record decoding still builds a
                // partial record when every failing part has a partial value.
                if (!errors.isEmpty()) return DataResult.error(() -> String.join("; ", errors));
                return DataResult.success(constructor.apply(values));
            }

            @Override
            protected <T> RecordBuilder<T> encodePart(O object, DynamicOps<T> ops, RecordBuilder<T> builder) {
                for (RecordCodecBuilder<O, ?> part : parts) builder = part.encodePart(object, ops, builder);
                return builder;
            }
        };
    }

    public static <O> Codec<O> create(Function<Instance<O>, ? extends RecordCodecBuilder<O, O>> builder) {
        return build(builder.apply(instance())).codec();
    }

    public static <O> MapCodec<O> mapCodec(Function<Instance<O>, ? extends RecordCodecBuilder<O, O>> builder) {
        return build(builder.apply(instance()));
    }

    public static <O> MapCodec<O> build(RecordCodecBuilder<O, O> builder) {
        return new MapCodec<>() {
            @Override
            public <T> DataResult<O> decode(DynamicOps<T> ops, MapLike<T> input) {
                return builder.decodePart(ops, input);
            }

            @Override
            public <T> RecordBuilder<T> encode(O input, DynamicOps<T> ops, RecordBuilder<T> prefix) {
                return builder.encodePart(input, ops, prefix);
            }

            @Override public String toString() { return "RecordCodec"; }
        };
    }

    public static final class Instance<O> {
        public <T1> Products.P1<O, T1> group(RecordCodecBuilder<O, T1> t1) {
            return new Products.P1<>(t1);
        }

        public <T1, T2> Products.P2<O, T1, T2> group(RecordCodecBuilder<O, T1> t1, RecordCodecBuilder<O, T2> t2) {
            return new Products.P2<>(t1, t2);
        }

        public <T1, T2, T3, T4, T5> Products.P5<O, T1, T2, T3, T4, T5> group(RecordCodecBuilder<O, T1> t1, RecordCodecBuilder<O, T2> t2, RecordCodecBuilder<O, T3> t3, RecordCodecBuilder<O, T4> t4, RecordCodecBuilder<O, T5> t5) {
            return new Products.P5<>(t1, t2, t3, t4, t5);
        }

        public <T1, T2, T3, T4, T5, T6> Products.P6<O, T1, T2, T3, T4, T5, T6> group(RecordCodecBuilder<O, T1> t1, RecordCodecBuilder<O, T2> t2, RecordCodecBuilder<O, T3> t3, RecordCodecBuilder<O, T4> t4, RecordCodecBuilder<O, T5> t5, RecordCodecBuilder<O, T6> t6) {
            return new Products.P6<>(t1, t2, t3, t4, t5, t6);
        }
    }
}
