/*
 * Keeps an idle mounted soldier's horse wandering around an anchor, which is set to the horse's
 * position the first time none exists. Each tick it first leads the horse back toward the anchor
 * if it is more than 16 blocks away. Otherwise it continues to the current destination until
 * arrival or a timeout, then pauses. While no pause is left, it picks a new random destination
 * within 12 blocks of the anchor on staggered ticks. The destination, travel ticks and pause ticks
 * are kept in the shared MedievalSoldierMountedState.
 */
package com.brirerio.mod.npc.entity;

import com.brirerio.mod.npc.navigation.MedievalSoldierMountedNavigation;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.animal.horse.Horse;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/** Owns the shared anchored random walk for idle mounted mercenaries. */
final class MedievalSoldierMountedIdleWander {
    private static final double MAX_RADIUS_SQ = 16.0 * 16.0;
    private static final int TARGET_RADIUS = 12;
    private MedievalSoldierMountedIdleWander() {
    }

    static void tick(
            MedievalSoldierEntity soldier,
            Horse horse,
            MedievalSoldierMountedNavigation navigation,
            MedievalSoldierMountedState state) {
        // The anchor is set once and persists on the soldier, so later ticks wander around the
        // same spot.
        Vec3 anchor = soldier.goalIdleWanderAnchor();
        if (anchor == null) {
            anchor = horse.position();
            soldier.goalSetIdleWanderAnchor(anchor);
        }
        // Bodyguard duty, supply movement or item use suspends the idle walk.
        if (soldier.isGeneralBodyguard() || soldier.hasSupplyMovementOverride() || soldier.isUsingItem()) {
            clear(state, navigation);
            return;
        }
        // Beyond 16 blocks (256 squared) the destination is dropped, and the horse returns at
        // 0.88, a little faster than the 0.84 wander speed.
        if (horse.position().distanceToSqr(anchor) > MAX_RADIUS_SQ) {
            state.idleWanderDestination = null;
            navigation.moveTo(anchor, 0.88);
            return;
        }

        Vec3 target = state.idleWanderDestination;
        if (target != null) {
            state.idleWanderTravelTicks++;
            // Stop on arrival or after 180 travel ticks, then pause before the next destination.
            if (horse.position().distanceToSqr(target) <= 6.25 || state.idleWanderTravelTicks > 180) {
                navigation.stop();
                state.idleWanderDestination = null;
                state.idleWanderTravelTicks = 0;
                state.idleWanderPauseTicks = 22 + soldier.getRandom().nextInt(55);
            } else {
                navigation.moveTo(target, 0.84);
            }
            return;
        }
        // A new destination is sought only when no pause is left and isStaggeredAiTick(14) allows
        // it.
        if (state.idleWanderPauseTicks > 0 || !soldier.isStaggeredAiTick(14)) {
            return;
        }

        Vec3 next = chooseDestination(soldier, horse, anchor);
        if (next == null) {
            // A failed search waits 20 ticks before trying again.
            state.idleWanderPauseTicks = 20;
            return;
        }
        state.idleWanderDestination = next;
        state.idleWanderTravelTicks = 0;
        navigation.moveTo(next, 0.84);
    }

    /**
     * Makes up to 12 attempts, each offset -12 to 12 blocks on x and z from the anchor in a loaded
     * chunk. A candidate is accepted only if it is a walkable point near the probe, within 16
     * blocks of the anchor, at least 5 blocks from the horse, a usable staging point, and leaves
     * the horse's bounding box free of collisions there. Returns null if every attempt fails.
     */
    @Nullable
    private static Vec3 chooseDestination(MedievalSoldierEntity soldier, Horse horse, Vec3 anchor) {
        for (int attempt = 0; attempt < 12; ++attempt) {
            int dx = soldier.getRandom().nextInt(TARGET_RADIUS * 2 + 1) - TARGET_RADIUS;
            int dz = soldier.getRandom().nextInt(TARGET_RADIUS * 2 + 1) - TARGET_RADIUS;
            BlockPos probe = BlockPos.containing(anchor.x + dx, anchor.y, anchor.z + dz);
            if (!horse.level().hasChunkAt(probe)) {
                continue;
            }
            Vec3 candidate = soldier.adaptiveNavigation().findWalkableNear(probe, 2);
            if (candidate != null
                    && candidate.distanceToSqr(anchor) <= MAX_RADIUS_SQ
                    && candidate.distanceToSqr(horse.position()) >= 25.0
                    && MedievalSoldierMountedPolicy.stagingPointIsUsable(horse, candidate)
                    && horse.level().noCollision(
                    horse,
                    horse.getBoundingBox().move(
                            candidate.x - horse.getX(),
                            candidate.y - horse.getY(),
                            candidate.z - horse.getZ()))) {
                return candidate;
            }
        }
        return null;
    }
    /**
     * Navigation is stopped only if a wander destination was active, so other movement is left
     * alone; pause ticks are kept.
     */
    private static void clear(MedievalSoldierMountedState state, MedievalSoldierMountedNavigation navigation) {
        if (state.idleWanderDestination != null) {
            navigation.stop();
        }
        state.idleWanderDestination = null;
        state.idleWanderTravelTicks = 0;
    }
}
