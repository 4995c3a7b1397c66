/*
 * Works out when a soldier heading for a target should look for a wooden door or fence gate, finds
 * one near its straight route, and opens it. Distance rules and the test for which blocks count as
 * passages come from the node evaluator, while block reads and writes go through the soldier's
 * level. Door positions are reduced to the lower half before opening or recording, so either half
 * of a door leads to the same stored position. Each door or gate this class opens is reported to
 * the soldier's navigation interaction state through recordOpenedPassage.
 */
package com.brirerio.mod.npc.navigation;

import com.brirerio.mod.npc.entity.MedievalSoldierEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

final class MedievalSoldierPassageController {
    private final MedievalSoldierEntity soldier;
    private final MedievalSoldierPathNodeEvaluator nodeEvaluator;

    MedievalSoldierPassageController(MedievalSoldierEntity soldier, MedievalSoldierPathNodeEvaluator nodeEvaluator) {
        this.soldier = soldier;
        this.nodeEvaluator = nodeEvaluator;
    }

    /**
     * Passes the squared horizontal distance and the absolute height gap to the evaluator; a
     * target 7 blocks east on the same level gives 49, which is over its limit of 36, so a search
     * is wanted.
     */
    boolean shouldSearchForPassage(double targetX, double targetY, double targetZ) {
        double dx = targetX - soldier.getX();
        double dz = targetZ - soldier.getZ();
        return nodeEvaluator.shouldSearchForPassage(dx * dx + dz * dz, Math.abs(targetY - soldier.getY()));
    }

    /**
     * Casts a collider-only ray from the soldier's lower body, at 45% of its height, to 0.8 above
     * the target, ignoring fluids; endpoints closer than 2 blocks (squared 4) never count as
     * blocked.
     */
    boolean isDirectTravelBlocked(double targetX, double targetY, double targetZ) {
        Vec3 from = new Vec3(soldier.getX(), soldier.getY(0.45D), soldier.getZ());
        Vec3 to = new Vec3(targetX, targetY + 0.8D, targetZ);
        if (from.distanceToSqr(to) < 4.0D) {
            return false;
        }

        HitResult hit = soldier.level().clip(new ClipContext(
                from,
                to,
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE,
                soldier
        ));
        // The hit must fall clearly short of the end point: its squared distance plus 0.5 must be
        // below the full squared distance. With the end 10 blocks away (100), a hit at 9.9 (98.51)
        // counts as blocked and a hit at 9.98 (about 100.1) does not.
        return hit.getType() == HitResult.Type.BLOCK
                && hit.getLocation().distanceToSqr(from) + 0.5D < to.distanceToSqr(from);
    }

    boolean isUsablePassage(BlockState state) {
        return nodeEvaluator.isUsablePassage(state);
    }

    boolean isPassageOpen(BlockState state) {
        return nodeEvaluator.isPassageOpen(state);
    }

    /**
     * Null gives null; the upper half of a door maps to the block below it; any other position
     * comes back unchanged but immutable, so callers can store the result.
     */
    BlockPos normalizePassagePos(BlockPos pos) {
        if (pos == null) {
            return null;
        }
        BlockState state = soldier.level().getBlockState(pos);
        if (state.getBlock() instanceof DoorBlock && state.hasProperty(BlockStateProperties.DOUBLE_BLOCK_HALF)
                && state.getValue(BlockStateProperties.DOUBLE_BLOCK_HALF) == DoubleBlockHalf.UPPER) {
            return pos.below().immutable();
        }
        return pos.immutable();
    }

    /**
     * Normalizes first, so the usable and open checks read the lower door half, then returns
     * without acting if the block is neither a wooden door nor a fence gate, or is already open.
     */
    void openPassageAt(BlockPos pos) {
        if (pos == null) {
            return;
        }
        Level world = soldier.level();
        pos = normalizePassagePos(pos);
        BlockState state = world.getBlockState(pos);
        if (!isUsablePassage(state) || isPassageOpen(state)) {
            return;
        }

        // Doors open through DoorBlock.setOpen with the soldier as the actor, while gates are
        // opened by writing OPEN=true directly to the block state.
        if (state.getBlock() instanceof DoorBlock door && state.is(BlockTags.WOODEN_DOORS)) {
            door.setOpen(soldier, world, state, pos, true);
            soldier.getNavigationInteractionStateForNavigation().recordOpenedPassage(pos);
        } else if (state.getBlock() instanceof FenceGateBlock) {
            world.setBlockAndUpdate(pos, state.setValue(BlockStateProperties.OPEN, true));
            soldier.getNavigationInteractionStateForNavigation().recordOpenedPassage(pos);
        }
    }

    @Nullable
    BlockPos findUsefulNearbyPassage(double targetX, double targetY, double targetZ) {
        BlockPos center = soldier.blockPosition();
        BlockPos best = null;
        double bestScore = Double.MAX_VALUE;

        for (int radius = 2; radius <= 16; radius++) {
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    // Visits only cells on the current ring's outline, since the inner cells were
                    // covered by smaller rings.
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != radius) {
                        continue;
                    }

                    for (int dy = -1; dy <= 2; dy++) {
                        BlockPos pos = center.offset(dx, dy, dz);
                        BlockState state = soldier.level().getBlockState(pos);
                        if (!isUsablePassage(state)) {
                            continue;
                        }

                        double sx = soldier.getX();
                        double sz = soldier.getZ();
                        double routeX = targetX - sx;
                        double routeZ = targetZ - sz;
                        double routeLenSq = routeX * routeX + routeZ * routeZ;
                        // A target less than one block away horizontally has no usable route
                        // direction, so every candidate is skipped.
                        if (routeLenSq < 1.0D) {
                            continue;
                        }

                        double px = pos.getX() + 0.5D - sx;
                        double pz = pos.getZ() + 0.5D - sz;
                        // Projection is the candidate's fraction along the route: 0 at the
                        // soldier, 1 at the target. Slightly behind (-0.05) up to 20% past the
                        // target is accepted.
                        double projection = (px * routeX + pz * routeZ) / routeLenSq;
                        if (projection < -0.05D || projection > 1.20D) {
                            continue;
                        }

                        double nearestX = routeX * projection;
                        double nearestZ = routeZ * projection;
                        double lateralSq = (px - nearestX) * (px - nearestX)
                                + (pz - nearestZ) * (pz - nearestZ);
                        double routeLen = Math.sqrt(routeLenSq);
                        // Allowed sideways offset is 20% of route length, held between 1.15 and
                        // 2.25; a route of 8 gives 1.6, a route of 3 gives 1.15, and a route of 20
                        // gives 2.25.
                        double maxLateral = Math.max(1.15D, Math.min(2.25D, routeLen * 0.20D));
                        if (lateralSq > maxLateral * maxLateral) {
                            continue;
                        }

                        double fromSoldierSq = px * px + pz * pz;
                        double tx = targetX - (pos.getX() + 0.5D);
                        double ty = targetY - pos.getY();
                        double tz = targetZ - (pos.getZ() + 0.5D);
                        double toTargetSq = tx * tx + tz * tz + ty * ty * 0.20D;
                        // Rejects candidates in the first 35% of the route whose distance to the
                        // target, with height weighted by 0.2, exceeds the soldier's own squared
                        // distance by more than 8%.
                        if (toTargetSq > routeLenSq * 1.08D && projection < 0.35D) {
                            continue;
                        }

                        // Distance from the soldier counts at 0.55, distance to the target at full
                        // weight, and sideways offset at 2.25. Off-route gates therefore lose to
                        // ones on the line.
                        double score = fromSoldierSq * 0.55D
                                + toTargetSq
                                + lateralSq * 2.25D;
                        if (score < bestScore) {
                            bestScore = score;
                            best = normalizePassagePos(pos);
                        }
                    }
                }
            }

            // A passage found at radius 2 to 4 keeps the scan going through radius 5 in case a
            // better one exists; from radius 5 on, the first ring that holds any match ends the
            // search.
            if (best != null && radius >= 5) {
                return best;
            }
        }
        return best;
    }

    /**
     * Probes points 0.55, 1.05 and 1.55 blocks ahead along the horizontal direction to the target,
     * at feet and head height. It opens the first closed wooden door or fence gate found, then
     * stops.
     */
    void tryOpenPassage(double targetX, double targetZ) {
        double dirX = targetX - soldier.getX();
        double dirZ = targetZ - soldier.getZ();
        double length = Math.sqrt(dirX * dirX + dirZ * dirZ);
        if (length < 0.001D) {
            return;
        }
        dirX /= length;
        dirZ /= length;

        Level world = soldier.level();
        for (double forward : new double[]{0.55D, 1.05D, 1.55D}) {
            int x = Mth.floor(soldier.getX() + dirX * forward);
            int z = Mth.floor(soldier.getZ() + dirZ * forward);
            for (int yOffset = 0; yOffset <= 1; yOffset++) {
                BlockPos pos = new BlockPos(x, Mth.floor(soldier.getY()) + yOffset, z);
                BlockState state = world.getBlockState(pos);
                // Blocks that have no OPEN property, or that are already open, are passed over.
                if (!state.hasProperty(BlockStateProperties.OPEN) || state.getValue(BlockStateProperties.OPEN)) {
                    continue;
                }

                if (state.getBlock() instanceof DoorBlock && state.is(BlockTags.WOODEN_DOORS)) {
                    // Whichever half of the door was hit, the door is opened and recorded at its
                    // lower half.
                    BlockPos managed = normalizePassagePos(pos);
                    BlockState managedState = world.getBlockState(managed);
                    if (managedState.getBlock() instanceof DoorBlock door) {
                        door.setOpen(soldier, world, managedState, managed, true);
                        soldier.getNavigationInteractionStateForNavigation().recordOpenedPassage(managed);
                        return;
                    }
                }

                if (state.getBlock() instanceof FenceGateBlock) {
                    world.setBlockAndUpdate(pos, state.setValue(BlockStateProperties.OPEN, true));
                    soldier.getNavigationInteractionStateForNavigation().recordOpenedPassage(pos);
                    return;
                }
            }
        }
    }
}
