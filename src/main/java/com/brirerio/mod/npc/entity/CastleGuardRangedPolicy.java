/*
 * Static helpers that keep ranged dragon-castle guards tied to their hold post. isFixed decides
 * whether a guard is pinned to its post, and allowsMelee limits melee for pinned guards to threats
 * inside the post. beginLocalLane searches the 5x5 cells around the anchor for the nearest safe,
 * in-range cell with a clear shot. It starts a path there only if every path node stays supported
 * inside the post; post bounds and weapon range come from CastleGuardNavigationPolicy.
 */
package com.brirerio.mod.npc.entity;

import com.brirerio.mod.npc.core.CastleGuardNavigationPolicy;
import com.brirerio.mod.npc.core.NpcOrderType;
import com.brirerio.mod.npc.organization.SystemKingdoms;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.horse.Horse;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

final class CastleGuardRangedPolicy {
    private CastleGuardRangedPolicy() {
    }

    /**
     * Requires a ranged role, a castle id, the dragon castle guard tag and the Dragon Knights
     * kingdom. Unlike isFixed, it does not look at orders.
     */
    static boolean isCastleRanged(MedievalSoldierEntity soldier) {
        return soldier.isRangedRole()
            && soldier.getNpcIdentity().getCastleId() != null
            && soldier.getTags().contains("mm_dragon_castle_guard")
            && SystemKingdoms.DRAGON_KNIGHTS_ID.equals(soldier.getNpcIdentity().getKingdomId());
    }

    /**
     * Bodyguards and soldiers with a machine assignment are never fixed. The rest of the decision
     * is delegated, using role, hold order, presence of a hold position and whether the current
     * target was commanded.
     */
    static boolean isFixed(MedievalSoldierEntity soldier) {
        return soldier != null
            && !soldier.isGeneralBodyguard()
            && !soldier.brireRio$hasMachineAssignment()
            && CastleGuardNavigationPolicy.fixedRangedHold(
            soldier.isRangedRole(),
            soldier.getOrderType() == NpcOrderType.HOLD_POSITION,
            soldier.goalHoldPosition() != null,
            soldier.isCommandedCombatTarget(soldier.getTarget())
        );
    }

    static boolean withinPost(Vec3 position, Vec3 anchor) {
        return CastleGuardNavigationPolicy.withinPost(
            position.x,
            position.y,
            position.z,
            anchor.x,
            anchor.y,
            anchor.z
        );
    }

    /**
     * Unfixed soldiers may always melee; a fixed soldier with no target may not.
     */
    static boolean allowsMelee(MedievalSoldierEntity soldier, LivingEntity target) {
        if (!isFixed(soldier)) {
            return true;
        }
        if (target == null) {
            return false;
        }
        // Mounted guards are measured from the horse. It must be within 2.5 blocks of the anchor
        // horizontally (6.25 squared), horse or rider within 0.75 of the anchor's height, target
        // within 0.75 of the horse's height, and target within 3 blocks of the horse (9 squared).
        if (soldier.isActivelyMountedRole() && soldier.getVehicle() instanceof Horse horse) {
            Vec3 anchor = soldier.goalHoldPosition();
            double dx = horse.getX() - anchor.x;
            double dz = horse.getZ() - anchor.z;
            return dx * dx + dz * dz <= 6.25D
                && Math.min(Math.abs(horse.getY() - anchor.y), Math.abs(soldier.getY() - anchor.y)) <= 0.75D
                && Math.abs(horse.getY() - target.getY()) <= 0.75D
                && horse.distanceToSqr(target) <= 9.0D;
        }
        // On foot, both the target and the soldier must be inside the post, and the target must be
        // a close ranged threat within 3 blocks.
        return withinPost(target.position(), soldier.goalHoldPosition())
            && withinPost(soldier.position(), soldier.goalHoldPosition())
            && soldier.isTrueCloseRangedThreat(target, 3.0D);
    }

    /**
     * A cell is safe when it is inside the post and loaded, rests on a non-empty collision shape
     * whose top is within 0.08 of the position's y, and the soldier's box moved there collides
     * with nothing.
     */
    private static boolean safeCell(MedievalSoldierEntity soldier, Vec3 position, Vec3 anchor) {
        // The 0.999 offset makes the block below the feet the one whose top the position rests on.
        // Example: y 64.5 on a bottom slab at 64 gives feet 65 and support 64, whose shape top
        // 64.5 matches.
        BlockPos feet = BlockPos.containing(position.x, position.y + 0.999D, position.z);
        if (!withinPost(position, anchor) || !soldier.level().hasChunkAt(feet)) {
            return false;
        }
        BlockPos support = feet.below();
        VoxelShape shape = soldier.level().getBlockState(support).getCollisionShape(soldier.level(), support);
        return !shape.isEmpty()
            && Math.abs(support.getY() + shape.max(Direction.Axis.Y) - position.y) <= 0.08D
            && soldier.level().noCollision(soldier, soldier.getBoundingBox().move(position.subtract(soldier.position())));
    }

    /**
     * Returns the chosen cell when a path to it was started, otherwise null.
     */
    static Vec3 beginLocalLane(MedievalSoldierEntity soldier, LivingEntity target, Vec3 anchor, double maxRange, double speed) {
        if (!soldier.goalCombatMovementState().mayReposition()) {
            return null;
        }
        // Marked before the search, so the mark is set whether or not a usable cell is found.
        soldier.goalCombatMovementState().markRepositioned(20);
        int ax = BlockPos.containing(anchor).getX();
        int az = BlockPos.containing(anchor).getZ();
        Vec3 best = null;
        Path path = null;
        double bestScore = Double.MAX_VALUE;
        // Candidates are the centres of the 25 columns within two blocks of the anchor column, at
        // the anchor's y.
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                Vec3 candidate = new Vec3(ax + dx + 0.5D, anchor.y, az + dz + 0.5D);
                // Rejects cells that are unsafe, closer than 0.45 blocks to the soldier (0.2025
                // squared), out of weapon range of the target, or without a clear line of fire.
                if (!safeCell(soldier, candidate, anchor)
                    || candidate.distanceToSqr(soldier.position()) < 0.2025D
                    || !CastleGuardNavigationPolicy.inWeaponRange(candidate.distanceToSqr(target.position()), maxRange)
                    || !soldier.rangedHasClearLineFrom(candidate, target)) {
                    continue;
                }
                // The cell nearest the soldier wins. This score check runs before pathfinding, so
                // worse cells never call createPath.
                double score = candidate.distanceToSqr(soldier.position());
                if (score >= bestScore) {
                    continue;
                }
                // If the candidate's own block has collision, the path goal is the block above it.
                BlockPos feet = BlockPos.containing(candidate);
                if (!soldier.level().getBlockState(feet).getCollisionShape(
                    soldier.level(),
                    feet
                ).isEmpty()) {
                    feet = feet.above();
                }
                // Paths that are missing, cannot reach the goal or have no nodes are skipped.
                Path generated = soldier.getNavigation().createPath(feet, 0);
                if (generated == null || !generated.canReach() || generated.getNodeCount() == 0) {
                    continue;
                }
                // Only accept paths whose every node stays loaded, supported and inside the post.
                boolean local = true;
                for (int i = 0; i < generated.getNodeCount(); i++) {
                    Node node = generated.getNode(i);
                    BlockPos cell = new BlockPos(node.x, node.y, node.z);
                    if (!soldier.level().hasChunkAt(cell)) {
                        local = false;
                        break;
                    }
                    BlockPos support = cell.below();
                    VoxelShape shape = soldier.level().getBlockState(support).getCollisionShape(soldier.level(), support);
                    if (shape.isEmpty() || !withinPost(
                        new Vec3(node.x + 0.5D, support.getY() + shape.max(Direction.Axis.Y), node.z + 0.5D),
                        anchor
                    )) {
                        local = false;
                        break;
                    }
                }
                if (local) {
                    best = candidate;
                    path = generated;
                    bestScore = score;
                }
            }
        }
        // With no acceptable cell, the soldier does not move and the result is null.
        if (path == null) {
            return null;
        }
        // The adaptive navigation is stopped before vanilla navigation takes the path. Null is
        // returned if moveTo does not accept the path.
        soldier.adaptiveNavigation().stop();
        return soldier.getNavigation().moveTo(path, speed) ? best : null;
    }
}
