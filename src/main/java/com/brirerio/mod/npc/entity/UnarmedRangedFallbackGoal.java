package com.brirerio.mod.npc.entity;

import java.util.EnumSet;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.Vec3;

/**
 * Fallback used by a ranged-role NPC when it has no usable bow/crossbow but
 * still has an enemy target.
 *
 * <p>The NPC retreats away from its target to a safe nearby position; it never
 * attacks. The goal ends as soon as a weapon is regained or the target is
 * lost.</p>
 */
final class UnarmedRangedFallbackGoal extends Goal {
    private final MedievalSoldierEntity soldier;
    private final double speed;
    private int recalcTicks;

    UnarmedRangedFallbackGoal(MedievalSoldierEntity soldier, double speed) {
        this.soldier = soldier;
        this.speed = speed;
        this.setFlags(EnumSet.of(Flag.MOVE));
    }

    @Override
    public boolean canUse() {
        LivingEntity target = this.soldier.getTarget();
        return this.soldier.isRangedRole()
                && target != null
                && target.isAlive()
                && !this.soldier.isHoldingRangedWeapon()
                && !this.soldier.hasCarriedRangedWeapon()
                && !this.soldier.isCloseCombatWeapon(this.soldier.getMainHandItem())
                && !this.soldier.hasSupplyMovementOverride()
                // A fixed Castle Guard archer only falls back here when its
                // policy allows melee against this target.
                && (!CastleGuardRangedPolicy.isFixed(this.soldier)
                || CastleGuardRangedPolicy.allowsMelee(this.soldier, target));
    }

    @Override
    public boolean canContinueToUse() {
        return this.canUse();
    }

    @Override
    public void start() {
        this.soldier.adaptiveNavigation().reset();
        this.recalcTicks = 0;
    }

    @Override
    public void tick() {
        LivingEntity target = this.soldier.getTarget();
        if (target == null) return;
        this.soldier.getLookControl().setLookAt(target, 30.0f, 30.0f);
        // The post-decrement replans on the first tick after start and then every 9th tick.
        if (this.recalcTicks-- > 0) return;
        this.recalcTicks = 8;

        Vec3 away = this.soldier.position().subtract(target.position());
        // Only the horizontal direction matters, so height differences do not tilt the retreat
        // point.
        away = new Vec3(away.x, 0.0, away.z);
        // When standing on the target's x/z the direction is undefined. Fall back to +x so
        // normalize never sees a zero vector.
        if (away.lengthSqr() < 0.01) {
            away = new Vec3(1.0, 0.0, 0.0);
        }
        away = away.normalize();

        Vec3 best = null;
        // Try the direct retreat first, then a few side-steps around the
        // retreat vector.
        for (double angle : new double[]{0.0, 0.45, -0.45, 0.8, -0.8}) {
            double cos = Math.cos(angle);
            double sin = Math.sin(angle);
            // Rotates the retreat direction in the x/z plane by the candidate angle.
            double x = away.x * cos - away.z * sin;
            double z = away.x * sin + away.z * cos;
            // Candidates lie 5 blocks out at the soldier's current height. The first safe one
            // wins.
            Vec3 candidate = new Vec3(this.soldier.getX() + x * 5.0, this.soldier.getY(), this.soldier.getZ() + z * 5.0);
            if (this.soldier.isSafeCombatPosition(candidate)) {
                best = candidate;
                break;
            }
        }
        if (best != null) {
            this.soldier.adaptiveNavigation().tickToPoint(best, this.speed);
            this.soldier.setSprinting(true);
        } else {
            // With no safe candidate the soldier stands still rather than run toward an unsafe
            // spot.
            this.soldier.adaptiveNavigation().stop();
        }
    }

    @Override
    public void stop() {
        this.soldier.setSprinting(false);
        this.soldier.adaptiveNavigation().stop();
    }
}
