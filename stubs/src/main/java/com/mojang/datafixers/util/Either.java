// Stand-in for DataFixerUpper (not served here): only the members this mod calls.
package com.mojang.datafixers.util;

import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

public abstract class Either<L, R> {
    private Either() {
    }

    public static <L, R> Either<L, R> left(L value) {
        return new Left<>(value);
    }

    public static <L, R> Either<L, R> right(R value) {
        return new Right<>(value);
    }

    public abstract Optional<L> left();

    public abstract Optional<R> right();

    public abstract <C> C map(Function<? super L, ? extends C> l, Function<? super R, ? extends C> r);

    public static <U> U unwrap(Either<? extends U, ? extends U> either) {
        return either.map(Function.identity(), Function.identity());
    }

    private static final class Left<L, R> extends Either<L, R> {
        private final L value;

        Left(L value) { this.value = value; }

        @Override public Optional<L> left() { return Optional.of(value); }
        @Override public Optional<R> right() { return Optional.empty(); }
        @Override public <C> C map(Function<? super L, ? extends C> l, Function<? super R, ? extends C> r) { return l.apply(value); }
        @Override public String toString() { return "Left[" + value + "]"; }
        @Override public boolean equals(Object o) { return o instanceof Left<?, ?> other && Objects.equals(other.value, value); }
        @Override public int hashCode() { return Objects.hashCode(value); }
    }

    private static final class Right<L, R> extends Either<L, R> {
        private final R value;

        Right(R value) { this.value = value; }

        @Override public Optional<L> left() { return Optional.empty(); }
        @Override public Optional<R> right() { return Optional.of(value); }
        @Override public <C> C map(Function<? super L, ? extends C> l, Function<? super R, ? extends C> r) { return r.apply(value); }
        @Override public String toString() { return "Right[" + value + "]"; }
        @Override public boolean equals(Object o) { return o instanceof Right<?, ?> other && Objects.equals(other.value, value); }
        @Override public int hashCode() { return 31 + Objects.hashCode(value); }
    }
}
