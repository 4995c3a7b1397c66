// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.core.component;

import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

/** Expected component values a stack must carry. */
public final class DataComponentPredicate implements Predicate<DataComponentMap> {
    public static final DataComponentPredicate EMPTY = new DataComponentPredicate(List.of());

    private final List<TypedDataComponent<?>> expected;

    private DataComponentPredicate(List<TypedDataComponent<?>> expected) {
        this.expected = expected;
    }

    @Override
    public boolean test(DataComponentMap map) {
        for (TypedDataComponent<?> component : expected) {
            if (!Objects.equals(map.get(component.type()), component.value())) return false;
        }
        return true;
    }

    public boolean test(DataComponentHolder holder) {
        return test(holder.getComponents());
    }

    public DataComponentPatch asPatch() {
        DataComponentPatch.Builder builder = DataComponentPatch.builder();
        for (TypedDataComponent<?> component : expected) setInto(builder, component);
        return builder.build();
    }

    private static <T> void setInto(DataComponentPatch.Builder builder, TypedDataComponent<T> component) {
        builder.set(component.type(), component.value());
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof DataComponentPredicate predicate && expected.equals(predicate.expected);
    }

    @Override
    public int hashCode() {
        return expected.hashCode();
    }
}
