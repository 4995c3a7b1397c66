/*
 * Picks the nearer of primed TNT and fire or lava around the soldier and runs to a point on its
 * far side. canUse scans only on ticks where isStaggeredAiTick(4) holds. Once running, tick
 * rescans every fifth tick, and each empty rescan adds 5 to safeTicks. Three empty rescans in a
 * row reach 15, past the limit of 12, and end the goal. An empty rescan keeps the last flee
 * target, so the soldier keeps running toward it meanwhile.
 */
package com.brirerio.mod.npc.entity;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.item.PrimedTnt;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Temporary flee behavior for primed TNT and dangerous fire/lava blocks.
 *
 * <p>The goal only suspends movement. Equipment, combat, supply, and other
 * owner commands are not cleared or reinterpreted.
 */
final class HazardAvoidanceGoal extends Goal {
    private final MedievalSoldierEntity soldier;
    private @Nullable Vec3 fleeTarget;
    private int rescanTicks;
    private int safeTicks;

    HazardAvoidanceGoal(MedievalSoldierEntity soldier) {
        this.soldier = soldier;
        this.setFlags(EnumSet.of(Flag.MOVE));
    }

    @Override
    public boolean canUse() {
        if (soldier.isInventoryGuiOpen()) return false;
        if (!soldier.isStaggeredAiTick(4)) return false;
        fleeTarget = findFleeTarget();
        return fleeTarget != null;
    }

    @Override
    public boolean canContinueToUse() {
        return fleeTarget != null && safeTicks < 12;
    }

    @Override
    public void start() {
        soldier.adaptiveNavigation().reset();
        rescanTicks = 0;
        safeTicks = 0;
    }

    @Override
    public void tick() {
        // Starting from 0, the first tick scans at once. Resetting to 4 then skips four ticks,
        // which gives a scan every fifth tick.
        if (rescanTicks-- <= 0) {
            Vec3 updated = findFleeTarget();
            rescanTicks = 4;
            if (updated != null) {
                fleeTarget = updated;
                // Finding any danger again resets the safe count.
                safeTicks = 0;
            } else {
                safeTicks += 5;
            }
        }
        if (fleeTarget != null) {
            soldier.adaptiveNavigation().tickToPoint(fleeTarget, 1.25D);
            soldier.setSprinting(true);
        }
    }

    @Override
    public void stop() {
        soldier.setSprinting(false);
        soldier.adaptiveNavigation().stop();
        fleeTarget = null;
        safeTicks = 0;
    }

    private @Nullable Vec3 findFleeTarget() {
        Entity tnt = nearestPrimedTnt();
        BlockPos fire = nearestFireOrLava();
        Vec3 dangerPos = null;
        // With no TNT this stays at Double.MAX_VALUE, so any fire or lava wins. With both present,
        // the one at the smaller squared distance is used.
        double urgency = Double.MAX_VALUE;
        boolean selectedTnt = false;
        if (tnt != null) {
            dangerPos = tnt.position();
            urgency = soldier.distanceToSqr(tnt);
            selectedTnt = true;
        }
        if (fire != null) {
            double fireSq = soldier.distanceToSqr(fire.getX() + 0.5D, fire.getY() + 0.5D, fire.getZ() + 0.5D);
            if (dangerPos == null || fireSq < urgency) {
                dangerPos = Vec3.atCenterOf(fire);
                selectedTnt = false;
            }
        }
        if (dangerPos == null) return null;

        Vec3 away = soldier.position().subtract(dangerPos);
        // A danger at almost the same point gives no direction, so +X is used instead.
        if (away.lengthSqr() < 0.01D) away = new Vec3(1.0D, 0.0D, 0.0D);
        away = new Vec3(away.x, 0.0D, away.z).normalize();
        // TNT is fled by 8 blocks, fire or lava by only 4. The angles 0, +25, -25, +50 and -50
        // degrees are tried in that order. The first candidate that isSafeCombatPosition accepts
        // is returned, and if none pass the result is null.
        double fleeDistance = selectedTnt ? 8.0D : 4.0D;
        for (int i = 0; i < 5; i++) {
            double angle = switch (i) {
                case 1 -> Math.toRadians(25.0D);
                case 2 -> Math.toRadians(-25.0D);
                case 3 -> Math.toRadians(50.0D);
                case 4 -> Math.toRadians(-50.0D);
                default -> 0.0D;
            };
            double cos = Math.cos(angle);
            double sin = Math.sin(angle);
            // This rotates the flattened away direction in the XZ plane. For a danger due west,
            // away is (1,0,0), and at 25 degrees the TNT candidate lies about 7.25 blocks east and
            // 3.38 along +Z.
            double rx = away.x * cos - away.z * sin;
            double rz = away.x * sin + away.z * cos;
            Vec3 candidate = new Vec3(
                    soldier.getX() + rx * fleeDistance,
                    soldier.getY(),
                    soldier.getZ() + rz * fleeDistance);
            if (soldier.isSafeCombatPosition(candidate)) return candidate;
        }
        return null;
    }

    private @Nullable Entity nearestPrimedTnt() {
        Entity best = null;
        // The search box is a cube inflated by 10. Starting bestSq at 100 keeps only TNT strictly
        // within 10 blocks.
        double bestSq = 100.0D;
        AABB area = soldier.getBoundingBox().inflate(10.0D);
        for (PrimedTnt tnt : soldier.level().getEntitiesOfClass(PrimedTnt.class, area, Entity::isAlive)) {
            double sq = soldier.distanceToSqr(tnt);
            if (sq < bestSq) {
                bestSq = sq;
                best = tnt;
            }
        }
        return best;
    }

    private @Nullable BlockPos nearestFireOrLava() {
        BlockPos origin = soldier.blockPosition();
        BlockPos best = null;
        double bestSq = Double.MAX_VALUE;
        // Scans a 7 by 4 by 7 block box, from one block below the feet to two above, comparing
        // squared block-to-block distances.
        for (int dx = -3; dx <= 3; dx++) for (int dy = -1; dy <= 2; dy++) for (int dz = -3; dz <= 3; dz++) {
            BlockPos pos = origin.offset(dx, dy, dz);
            BlockState state = soldier.level().getBlockState(pos);
            boolean dangerous = state.is(Blocks.LAVA)
                    || state.is(Blocks.FIRE)
                    || state.is(Blocks.SOUL_FIRE);
            if (!dangerous) continue;
            double sq = pos.distSqr(origin);
            if (sq < bestSq) {
                bestSq = sq;
                best = pos.immutable();
            }
        }
        return best;
    }
}
