// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.level.entity;

import net.minecraft.world.entity.Entity;

public interface EntityTypeTest<B, T extends B> {
    static <B, T extends B> EntityTypeTest<B, T> forClass(Class<T> type) {
        return new EntityTypeTest<>() {
            @Override
            public T tryCast(B entity) { return type.isInstance(entity) ? type.cast(entity) : null; }

            @Override
            public Class<? extends B> getBaseClass() { return type; }
        };
    }

    T tryCast(B entity);

    Class<? extends B> getBaseClass();
}
