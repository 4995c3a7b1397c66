package com.brirerio.mod.catapult;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/** Model-local attachment points of the catapult.
 *
 * Local points are rotated by the entity's yaw and offset by its position to
 * obtain world coordinates.
 */
public final class CatapultAnchors {
    private CatapultAnchors() {}

    /** Small downward offset of the authored model. */
    public static final double MODEL_Y_OFFSET = -0.25D / 12.0D;
    /**
     * The height is 47/12, about 3.92 blocks above the entity's position.
     */
    public static final Vec3 LAUNCH_LOCAL = new Vec3(0.0D, 47.0D / 12.0D, -0.2375D);

    /**
     * Only yaw is applied; y is added unrotated. At yaw 0 a local z of -0.2375 lands 0.2375 blocks
     * toward +Z. At yaw 90 local z maps onto world X.
     */
    public static Vec3 rootAnchorToWorld(Entity entity, Vec3 local) {
        double yaw = Math.toRadians(entity.getYRot());
        double sin = Math.sin(yaw);
        double cos = Math.cos(yaw);
        double worldX = entity.getX() + local.x * cos + local.z * sin;
        double worldZ = entity.getZ() + local.x * sin - local.z * cos;
        return new Vec3(worldX, entity.getY() + local.y, worldZ);
    }

    public static Vec3 launchWorld(Entity entity) {
        return rootAnchorToWorld(entity, LAUNCH_LOCAL);
    }
}
