// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.level;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

public interface CollisionGetter extends BlockGetter {
    boolean noCollision(Entity entity, AABB box);

    Iterable<VoxelShape> getBlockCollisions(Entity entity, AABB box);

    default boolean noCollision(Entity entity) { return noCollision(entity, entity.getBoundingBox()); }

    default boolean noCollision(AABB box) { return noCollision(null, box); }
}
