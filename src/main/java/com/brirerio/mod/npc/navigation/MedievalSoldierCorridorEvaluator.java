/*
 * Answers geometric questions for one soldier about the space toward a target point: which block
 * cell ahead is walkable, whether the way is a door, gate or one-block gap, and whether soldiers
 * or other collidable bodies sit on the path, the destination or a detour. Each probe reads the
 * soldier's current position and the live world on every call and caches nothing. The body tests
 * share one obstacle filter and one padded-box helper, so they agree on what counts as blocking.
 * Walkability of block cells comes from the path node evaluator given to the constructor.
 */
package com.brirerio.mod.npc.navigation;

import com.brirerio.mod.npc.entity.MedievalSoldierEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/** Soldier-owned movement topology probes and physical entity body tests. */
final class MedievalSoldierCorridorEvaluator {
    private final MedievalSoldierEntity soldier;
    /**
     * Supplies the walkability rule for projectedPassageCell; this class never redefines it.
     */
    private final MedievalSoldierPathNodeEvaluator nodeEvaluator;

    MedievalSoldierCorridorEvaluator(MedievalSoldierEntity soldier,
                                     MedievalSoldierPathNodeEvaluator nodeEvaluator) {
        this.soldier = soldier;
        this.nodeEvaluator = nodeEvaluator;
    }

    /** Finds a walkable cell a short distance ahead toward the target, at feet level or one block up. */
    @Nullable
    BlockPos projectedPassageCell(double targetX, double targetZ) {
        double dx = targetX - soldier.getX();
        double dz = targetZ - soldier.getZ();
        double len = Math.sqrt(dx * dx + dz * dz);
        // A target within 0.001 blocks horizontally gives no usable direction, so the probe
        // returns null instead of dividing by almost zero.
        if (len < 0.001) return null;
        dx /= len;
        dz /= len;

        int y = Mth.floor(soldier.getY());
        // Tries each distance in order and returns the first hit, so the nearest cell wins, and
        // feet level wins over one block up. For a soldier at x=10.5 heading +x, the distances
        // give floor(11.65)=11, floor(12.25)=12 and floor(12.75)=12, so a cell can be probed
        // twice.
        for (double forward : new double[]{1.15D, 1.75D, 2.25D}) {
            BlockPos feet = new BlockPos(
                    Mth.floor(soldier.getX() + dx * forward),
                    y,
                    Mth.floor(soldier.getZ() + dz * forward));
            if (nodeEvaluator.isWalkableFeet(soldier.level(), feet)) return feet;
            if (nodeEvaluator.isWalkableFeet(soldier.level(), feet.above())) return feet.above();
        }
        return null;
    }

    /**
     * Returns true if a door or fence gate sits in the feet-level cell 0.65 or 1.20 blocks ahead.
     * Otherwise it returns true only when the columns 0.85 blocks to both sides of the soldier's
     * current position are blocked. The side test is taken beside the soldier, not ahead of it.
     */
    boolean isNarrowPassage(double targetX, double targetZ) {
        double dirX = targetX - soldier.getX();
        double dirZ = targetZ - soldier.getZ();
        double length = Math.sqrt(dirX * dirX + dirZ * dirZ);
        if (length < 0.001) return false;
        dirX /= length;
        dirZ /= length;

        // Rotating the unit direction by 90 degrees gives one side; negating it gives the other.
        double sideX = -dirZ;
        double sideZ = dirX;
        int baseY = Mth.floor(soldier.getY());
        for (double forward : new double[]{0.65D, 1.20D}) {
            BlockPos center = new BlockPos(Mth.floor(soldier.getX() + dirX * forward), baseY,
                    Mth.floor(soldier.getZ() + dirZ * forward));
            BlockState state = soldier.level().getBlockState(center);
            if (state.getBlock() instanceof DoorBlock || state.getBlock() instanceof FenceGateBlock) return true;
        }
        // One blocked side is not enough; both must be blocked at feet or head height.
        return passageSideBlocked(sideX, sideZ, 0.85D) && passageSideBlocked(-sideX, -sideZ, 0.85D);
    }

    /**
     * Counts only other living soldiers, never the target. The search box is swept 2.75 blocks
     * toward the target and padded 0.55 horizontally and 0.20 vertically.
     */
    boolean hasSoldierBlockingAhead(double targetX, double targetZ, @Nullable Entity targetEntity) {
        double dirX = targetX - soldier.getX();
        double dirZ = targetZ - soldier.getZ();
        double length = Math.sqrt(dirX * dirX + dirZ * dirZ);
        if (length < 0.001) return false;
        dirX /= length;
        dirZ /= length;

        AABB ahead = soldier.getBoundingBox()
                .expandTowards(dirX * 2.75D, 0.0D, dirZ * 2.75D)
                .inflate(0.55D, 0.20D, 0.55D);
        return !soldier.level().getEntitiesOfClass(MedievalSoldierEntity.class, ahead,
                other -> other != soldier && other != targetEntity && other.isAlive()).isEmpty();
    }

    /**
     * Finds the nearest living, collidable body on the immediate movement segment toward the target.
     */
    @Nullable
    AABB physicalEntityBlockingAhead(double targetX, double targetZ, @Nullable Entity targetEntity) {
        // Returns the nearest blocker's unpadded hitbox, or null when nothing is in the way.
        // Nearness is measured from the segment start to the centre of the padded box.
        double dx = targetX - soldier.getX();
        double dz = targetZ - soldier.getZ();
        double length = Math.sqrt(dx * dx + dz * dz);
        if (length < 0.001D) return null;
        // Capping reach at the target distance ignores bodies beyond the target. A target 2 blocks
        // away gives a 2-block segment, and one 10 blocks away gives 3.5.
        double reach = Math.min(3.5D, length);
        // All segment tests lift both ends by 0.35, so they probe the same height.
        Vec3 start = new Vec3(soldier.getX(), soldier.getY() + 0.35D, soldier.getZ());
        Vec3 end = start.add(dx / length * reach, 0.0D, dz / length * reach);
        AABB search = soldier.getBoundingBox()
                .expandTowards(end.x - start.x, 0.0D, end.z - start.z)
                .inflate(0.65D, 0.10D, 0.65D);

        AABB nearest = null;
        double nearestDistanceSq = Double.POSITIVE_INFINITY;
        for (Entity entity : soldier.level().getEntities(soldier, search,
                other -> isPhysicalObstacle(other, targetEntity))) {
            // The padding is half the soldier's width plus 0.12 on each horizontal side, so a
            // segment traced by the soldier's centre stands for its whole body.
            AABB body = expandedBody(entity);
            boolean blocks;
            if (body.contains(start)) {
                // Already inside the padded body: test the endpoints and segment against a
                // narrower box built from the real hitbox.
                AABB core = entity.getBoundingBox()
                        .inflate(soldier.getBbWidth() * 0.5D, 0.0D, soldier.getBbWidth() * 0.5D);
                // The core box leaves out the extra 0.12 margin, so a soldier that only overlaps
                // that margin is not counted as blocked.
                blocks = core.contains(start) || core.contains(end) || core.clip(start, end).isPresent();
            } else {
                blocks = body.clip(start, end).isPresent();
            }
            if (blocks) {
                double distanceSq = body.getCenter().distanceToSqr(start);
                if (distanceSq < nearestDistanceSq) {
                    nearestDistanceSq = distanceSq;
                    // The box returned is the real hitbox, not the padded one used for the test.
                    nearest = entity.getBoundingBox();
                }
            }
        }
        return nearest;
    }

    /** Checks at chest height that no obstacle body covers either endpoint or the segment between them. */
    boolean isPhysicalSegmentClear(Vec3 from, Vec3 to, @Nullable Entity targetEntity) {
        // Unlike the detour check, a body covering the start point also fails this test.
        Vec3 start = from.add(0.0D, 0.35D, 0.0D);
        Vec3 end = to.add(0.0D, 0.35D, 0.0D);
        // The search box is padded 0.75, wider than the body padding, so bodies whose padded box
        // reaches the segment are still returned by the query.
        AABB search = new AABB(start, end).inflate(0.75D, 0.20D, 0.75D);
        for (Entity entity : soldier.level().getEntities(soldier, search,
                other -> isPhysicalObstacle(other, targetEntity))) {
            AABB body = expandedBody(entity);
            if (body.contains(start) || body.contains(end) || body.clip(start, end).isPresent()) return false;
        }
        return true;
    }

    /** A detour target must be free of obstacle bodies at the destination and along the way there. */
    boolean isPhysicalDetourClear(Vec3 destination, @Nullable Entity targetEntity) {
        Vec3 start = soldier.position().add(0.0D, 0.35D, 0.0D);
        Vec3 end = destination.add(0.0D, 0.35D, 0.0D);
        // This is the soldier's own box moved to the destination, used to test whether it can
        // stand there.
        AABB destinationBody = soldier.getBoundingBox().move(
                destination.x - soldier.getX(), destination.y - soldier.getY(), destination.z - soldier.getZ());
        AABB search = soldier.getBoundingBox()
                .expandTowards(destination.x - soldier.getX(), destination.y - soldier.getY(),
                        destination.z - soldier.getZ())
                .inflate(0.65D);
        for (Entity entity : soldier.level().getEntities(soldier, search,
                other -> isPhysicalObstacle(other, targetEntity))) {
            // Rejects in three steps: a raw hitbox overlapping the destination body, a padded body
            // covering the endpoint, then a padded body crossing the segment.
            if (entity.getBoundingBox().intersects(destinationBody)) return false;
            AABB body = expandedBody(entity);
            if (body.contains(end)) return false;
            // A body already covering the start is skipped here, so contact with it alone does not
            // block a detour; it still fails if it covers the endpoint.
            if (!body.contains(start) && body.clip(start, end).isPresent()) return false;
        }
        return true;
    }

    /** Standing-space check: rejects any obstacle whose exact body box overlaps the destination body. */
    boolean isStandingSpaceFree(Vec3 destination, @Nullable Entity targetEntity) {
        // Only raw hitboxes are compared, with no padding, so this is stricter about contact and
        // looser about clearance than the detour check.
        AABB destinationBody = soldier.getBoundingBox().move(
                destination.x - soldier.getX(), destination.y - soldier.getY(), destination.z - soldier.getZ());
        return soldier.level().getEntities(soldier, destinationBody,
                other -> isPhysicalObstacle(other, targetEntity) && other.getBoundingBox().intersects(destinationBody)).isEmpty();
    }

    /**
     * Excludes the soldier, the target, dead entities, the soldier's vehicle and anything riding
     * the soldier. Anything collidable or pushable counts.
     */
    private boolean isPhysicalObstacle(Entity entity, @Nullable Entity targetEntity) {
        return entity != soldier && entity != targetEntity && entity.isAlive()
                && entity != soldier.getVehicle() && entity.getVehicle() != soldier
                && (entity.canBeCollidedWith() || entity.isPushable());
    }

    /**
     * Pads only horizontally, leaving height unchanged. For a soldier 0.6 wide the clearance is
     * 0.42, so a body 0.6 wide becomes 1.44 wide.
     */
    private AABB expandedBody(Entity entity) {
        AABB body = entity.getBoundingBox();
        double clearance = soldier.getBbWidth() * 0.5D + 0.12D;
        return new AABB(body.minX - clearance, body.minY, body.minZ - clearance,
                body.maxX + clearance, body.maxY, body.maxZ + clearance);
    }

    /**
     * Probes one column offset from the soldier's current position. It counts as blocked if either
     * the feet block or the block above has any collision shape.
     */
    private boolean passageSideBlocked(double sideX, double sideZ, double distance) {
        int x = Mth.floor(soldier.getX() + sideX * distance);
        int z = Mth.floor(soldier.getZ() + sideZ * distance);
        int y = Mth.floor(soldier.getY());
        BlockPos feet = new BlockPos(x, y, z);
        BlockPos head = feet.above();
        return !soldier.level().getBlockState(feet).getCollisionShape(soldier.level(), feet).isEmpty()
                || !soldier.level().getBlockState(head).getCollisionShape(soldier.level(), head).isEmpty();
    }
}
