/*
 * While the soldier has a live target, health at or below a quarter of max and stored food, this
 * movement-and-look goal sprints straight away from the target and starts eating whenever the
 * hunger data allows. It starts at 25 percent health but continues until health reaches 45
 * percent, so the two thresholds form a band that keeps the goal from toggling on every small
 * heal. It also ends after 120 ticks, when the target is gone or dead, or when food runs out.
 * start and stop set and clear the soldier's recovery flag and sprinting as a pair.
 */
package com.brirerio.mod.npc.entity;

import java.util.EnumSet;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.Vec3;

/**
 * Backs away from the current target while health is low and stored food is
 * available, eating when possible until health recovers or time runs out.
 */
final class LowHealthRecoveryGoal extends Goal {
    private static final float START_HEALTH_FRACTION = 0.25F;
    private static final float RESUME_HEALTH_FRACTION = 0.45F;
    /**
     * Upper bound on the ticks counter, which tick() advances once per call and start() resets, so
     * one retreat lasts at most 120 ticks.
     */
    private static final int MAX_RECOVERY_TICKS = 120;
    /**
     * Retreat distance in blocks; tick() compares it squared against distanceToSqr, so 8 blocks is
     * 64.
     */
    private static final double DESIRED_DISTANCE = 8.0;

    private final MedievalSoldierEntity soldier;
    private int ticks;

    LowHealthRecoveryGoal(MedievalSoldierEntity soldier) {
        this.soldier = soldier;
        // Claiming MOVE and LOOK keeps other goals that use those controls from running while the
        // soldier retreats.
        this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        LivingEntity target = soldier.getTarget();
        // Example: 5 of 20 health gives 0.25 and qualifies; 6 of 20 gives 0.30 and does not.
        return target != null && target.isAlive()
                && soldier.getHealth() / soldier.getMaxHealth() <= START_HEALTH_FRACTION
                && soldier.hasFoodInStorage();
    }

    @Override
    public boolean canContinueToUse() {
        LivingEntity target = soldier.getTarget();
        // The strict comparison means that at exactly 9 of 20 health (0.45) the goal ends.
        return ticks < MAX_RECOVERY_TICKS && target != null && target.isAlive()
                && soldier.getHealth() / soldier.getMaxHealth() < RESUME_HEALTH_FRACTION
                && soldier.hasFoodInStorage();
    }

    @Override
    public void start() {
        ticks = 0;
        soldier.setLowHealthRecoveryActive(true);
        soldier.adaptiveNavigation().reset();
        soldier.setSprinting(true);
        tryStartEating();
    }

    @Override
    public void tick() {
        ticks++;
        LivingEntity target = soldier.getTarget();
        if (target == null) return;

        tryStartEating();
        soldier.getLookControl().setLookAt(target, 30.0F, 30.0F);
        Vec3 away = soldier.position().subtract(target.position());
        double horizontal = Math.sqrt(away.x * away.x + away.z * away.z);
        // A near-zero horizontal length would make the division below blow up, so a random unit
        // direction replaces it.
        if (horizontal < 0.001) {
            // Standing on top of the target: pick a random direction to back away in.
            double angle = soldier.getRandom().nextDouble() * Math.PI * 2.0;
            away = new Vec3(Math.cos(angle), 0.0, Math.sin(angle));
            horizontal = 1.0;
        }
        // Once 8 or more blocks away, the soldier holds position: the path stops and horizontal
        // velocity is zeroed, but vertical velocity is kept so falling and jumping continue.
        if (soldier.distanceToSqr(target) >= DESIRED_DISTANCE * DESIRED_DISTANCE) {
            soldier.adaptiveNavigation().stop();
            soldier.setDeltaMovement(0, soldier.getDeltaMovement().y, 0);
            return;
        }
        double nx = away.x / horizontal;
        double nz = away.z / horizontal;
        // Example: standing 3 blocks east of the target gives direction (1, 0), so the path point
        // is 5 blocks further east, walked at speed 1.2.
        soldier.adaptiveNavigation().tickToPoint(
                new Vec3(soldier.getX() + nx * 5.0, soldier.getY(), soldier.getZ() + nz * 5.0), 1.2);
    }

    private void tryStartEating() {
        // These checks let tick() call this every tick without restarting a meal that is already
        // in progress.
        if (!soldier.goalEatingState().isEating() && !soldier.isUsingItem()
                && soldier.goalHungerData().shouldEat(soldier)
                && soldier.hasFoodInStorage()) {
            soldier.beginEatingBestFood();
        }
    }

    @Override
    public void stop() {
        soldier.setLowHealthRecoveryActive(false);
        soldier.setSprinting(false);
        soldier.adaptiveNavigation().stop();
    }

}
