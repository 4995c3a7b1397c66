// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.level.entity;

import net.minecraft.world.entity.Entity;

public interface EntityTypeTest<B, T extends B> {
    T tryCast(B entity);
}
