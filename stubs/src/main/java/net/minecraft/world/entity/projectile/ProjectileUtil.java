// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.entity.projectile;

import java.util.Optional;
import java.util.function.Predicate;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** Hit detection along a projectile's motion: the first block hit, or an entity crossed before it. */
public final class ProjectileUtil {
    private static final float DEFAULT_ENTITY_HIT_RESULT_MARGIN = 0.3F;

    private ProjectileUtil() {
    }

    public static HitResult getHitResultOnMoveVector(Entity projectile, Predicate<Entity> filter) {
        Vec3 motion = projectile.getDeltaMovement();
        Level level = projectile.level();
        Vec3 from = projectile.position();
        return getHitResult(from, projectile, filter, motion, level, DEFAULT_ENTITY_HIT_RESULT_MARGIN, ClipContext.Block.COLLIDER);
    }

    private static HitResult getHitResult(Vec3 from, Entity projectile, Predicate<Entity> filter, Vec3 motion, Level level, float margin, ClipContext.Block blockMode) {
        Vec3 to = from.add(motion);
        HitResult hit = level.clip(new ClipContext(from, to, blockMode, ClipContext.Fluid.NONE, projectile));
        if (hit.getType() != HitResult.Type.MISS) to = hit.getLocation();
        HitResult entityHit = getEntityHitResult(level, projectile, from, to,
                projectile.getBoundingBox().expandTowards(motion).inflate(1.0), filter, margin);
        return entityHit != null ? entityHit : hit;
    }

    /** The entity nearest to the shooter whose box (grown by its pick radius) the segment crosses, within maxDistanceSqr. */
    public static EntityHitResult getEntityHitResult(Entity shooter, Vec3 start, Vec3 end, AABB box, Predicate<Entity> filter, double maxDistanceSqr) {
        Level level = shooter.level();
        double best = maxDistanceSqr;
        Entity bestEntity = null;
        Vec3 bestLocation = null;
        for (Entity candidate : level.getEntities(shooter, box, filter)) {
            AABB candidateBox = candidate.getBoundingBox().inflate(candidate.getPickRadius());
            Optional<Vec3> clip = candidateBox.clip(start, end);
            if (candidateBox.contains(start)) {
                if (best >= 0.0) {
                    bestEntity = candidate;
                    bestLocation = clip.orElse(start);
                    best = 0.0;
                }
            } else if (clip.isPresent()) {
                Vec3 location = clip.get();
                double dist = start.distanceToSqr(location);
                if (dist < best || best == 0.0) {
                    if (candidate.getRootVehicle() == shooter.getRootVehicle()) {
                        if (best == 0.0) {
                            bestEntity = candidate;
                            bestLocation = location;
                        }
                    } else {
                        bestEntity = candidate;
                        bestLocation = location;
                        best = dist;
                    }
                }
            }
        }
        return bestEntity == null ? null : new EntityHitResult(bestEntity, bestLocation);
    }

    public static EntityHitResult getEntityHitResult(Level level, Entity projectile, Vec3 start, Vec3 end, AABB box, Predicate<Entity> filter, float margin) {
        double best = Double.MAX_VALUE;
        Entity bestEntity = null;
        for (Entity candidate : level.getEntities(projectile, box, filter)) {
            AABB candidateBox = candidate.getBoundingBox().inflate(margin);
            Optional<Vec3> clip = candidateBox.clip(start, end);
            if (clip.isPresent()) {
                double dist = start.distanceToSqr(clip.get());
                if (dist < best) {
                    bestEntity = candidate;
                    best = dist;
                }
            }
        }
        return bestEntity == null ? null : new EntityHitResult(bestEntity);
    }
}
