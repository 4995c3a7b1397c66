// Stand-in for DataFixerUpper (not served here): only the members this mod calls.
package com.mojang.serialization;

/** A value together with the ops that can read it. */
public class Dynamic<T> {
    private final DynamicOps<T> ops;
    private final T value;

    public Dynamic(DynamicOps<T> ops) {
        this(ops, ops.empty());
    }

    public Dynamic(DynamicOps<T> ops, T value) {
        this.ops = ops;
        this.value = value == null ? ops.empty() : value;
    }

    public T getValue() { return value; }

    public <R> Dynamic<R> convert(DynamicOps<R> outOps) {
        return new Dynamic<>(outOps, cast(outOps));
    }

    @SuppressWarnings("unchecked")
    public <U> U cast(DynamicOps<U> outOps) {
        return ops == outOps ? (U) value : ops.convertTo(outOps, value);
    }

    @Override public String toString() { return "Dynamic[" + value + "]"; }
}
