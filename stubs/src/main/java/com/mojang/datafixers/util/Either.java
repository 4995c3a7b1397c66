// Stand-in for DataFixerUpper (not served here): only the members this mod calls.
package com.mojang.datafixers.util;

import java.util.Objects;
import java.util.function.Function;

public abstract class Either<L, R> {
    private Either() {
    }

    public static <L, R> Either<L, R> left(L value) {
        return new Left<>(value);
    }

    public static <L, R> Either<L, R> right(R value) {
        return new Right<>(value);
    }

    public abstract <C> C map(Function<? super L, ? extends C> l, Function<? super R, ? extends C> r);

    private static final class Left<L, R> extends Either<L, R> {
        private final L value;

        Left(L value) { this.value = value; }

        @Override public <C> C map(Function<? super L, ? extends C> l, Function<? super R, ? extends C> r) { return l.apply(value); }
        @Override public String toString() { return "Left[" + value + "]"; }
        @Override public boolean equals(Object o) { return o instanceof Left<?, ?> other && Objects.equals(other.value, value); }
        @Override public int hashCode() { return Objects.hashCode(value); }
    }

    private static final class Right<L, R> extends Either<L, R> {
        private final R value;

        Right(R value) { this.value = value; }

        @Override public <C> C map(Function<? super L, ? extends C> l, Function<? super R, ? extends C> r) { return r.apply(value); }
        @Override public String toString() { return "Right[" + value + "]"; }
        @Override public boolean equals(Object o) { return o instanceof Right<?, ?> other && Objects.equals(other.value, value); }
        @Override public int hashCode() { return 31 + Objects.hashCode(value); }
    }
}
