/*
 * Sends an idle soldier to random points around a stored anchor. The anchor is taken from the
 * soldier's own position the first time it is needed. canUse picks the destination in advance,
 * tick steers toward it through adaptive navigation, and the goal ends within 1 block of it, when
 * the soldier leaves the anchor's range, or when the soldier stops being idle. A rally anchor
 * narrows the pick radius and the minimum step.
 */
package com.brirerio.mod.npc.entity;

import com.brirerio.mod.npc.core.NpcOrderType;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Idle wandering around a fixed anchor; never strays more than 16 blocks from it.
 */
final class OrderAwareWanderGoal extends Goal {
    private static final int RANDOM_RADIUS = 12;
    private static final int RALLY_RANDOM_RADIUS = 4;
    private static final double MAX_IDLE_WANDER_DISTANCE_SQ = 16.0D * 16.0D;

    private final MedievalSoldierEntity soldier;
    private final double speed;
    @Nullable private Vec3 destination;

    OrderAwareWanderGoal(MedievalSoldierEntity soldier, double speed) {
        this.soldier = soldier;
        this.speed = speed;
        setFlags(EnumSet.of(Flag.MOVE));
    }

    @Override
    public boolean canUse() {
        // The checks run only on staggered ticks, with 10 passed when a rally anchor is in use and
        // 14 otherwise.
        if (!soldier.isStaggeredAiTick(soldier.goalUsesIdleRallyAnchor() ? 10 : 14)) {
            return false;
        }
        if (!canWander()) {
            return false;
        }
        Vec3 anchor = soldier.goalIdleWanderAnchor();
        if (anchor == null) {
            anchor = soldier.position();
            soldier.goalSetIdleWanderAnchor(anchor);
        }
        // A soldier that is already beyond range of its anchor gets no wander point, and this goal
        // does not pull it back.
        if (soldier.position().distanceToSqr(anchor) > MAX_IDLE_WANDER_DISTANCE_SQ) {
            return false;
        }

        int radius = soldier.goalUsesIdleRallyAnchor() ? RALLY_RANDOM_RADIUS : RANDOM_RADIUS;
        destination = chooseDestination(anchor, radius);
        return destination != null;
    }

    /**
     * Wandering needs an idle order, no combat target, no mount, no bodyguard duty, no supply
     * movement override and no item in use.
     */
    private boolean canWander() {
        return !soldier.isPassenger()
            && !soldier.isGeneralBodyguard()
            && !soldier.hasSupplyMovementOverride()
            && soldier.getOrderType() == NpcOrderType.IDLE
            && soldier.getTarget() == null
            && !soldier.isUsingItem();
    }

    @Nullable
    private Vec3 chooseDestination(Vec3 anchor, int radius) {
        int attempts = soldier.goalUsesIdleRallyAnchor() ? 10 : 10;
        for (int i = 0; i < attempts; i++) {
            int dx = soldier.getRandom().nextInt(radius * 2 + 1) - radius;
            int dz = soldier.getRandom().nextInt(radius * 2 + 1) - radius;
            // Offsets closer than 2 blocks to the anchor are rejected. For example, dx 1 and dz 1
            // give 2, which is under 4, so that attempt is skipped.
            if (dx * dx + dz * dz < 4) {
                continue;
            }
            BlockPos probe = BlockPos.containing(anchor.x + dx, anchor.y, anchor.z + dz);
            // The probed column is snapped to a walkable spot within 2 blocks. That spot must stay
            // within the anchor's range and lie at least 1.5 blocks (with a rally anchor) or 4
            // blocks from the soldier, so tiny shuffles are never picked.
            Vec3 candidate = soldier.adaptiveNavigation().findWalkableNear(probe, 2);
            if (candidate != null
                && candidate.distanceToSqr(anchor) <= MAX_IDLE_WANDER_DISTANCE_SQ
                && candidate.distanceToSqr(soldier.position()) >=
                (soldier.goalUsesIdleRallyAnchor() ? 1.5D * 1.5D : 4.0D * 4.0D)) {
                return candidate;
            }
        }
        return null;
    }

    @Override
    public void start() {
        soldier.adaptiveNavigation().reset();
    }

    @Override
    public boolean canContinueToUse() {
        Vec3 anchor = soldier.goalIdleWanderAnchor();
        return destination != null
            && canWander()
            && anchor != null
            && soldier.position().distanceToSqr(anchor) <= MAX_IDLE_WANDER_DISTANCE_SQ
            && soldier.position().distanceToSqr(destination) > 1.0D;
    }

    @Override
    public void tick() {
        if (destination != null) {
            soldier.adaptiveNavigation().tickToPoint(destination, speed);
        }
    }

    @Override
    public void stop() {
        soldier.adaptiveNavigation().stop();
        destination = null;
    }
}
