/*
 * Fires arrows from ranged soldiers on the server, either at a living target or at a fixed point.
 * Both paths take the shot origin from the soldier and solve an aim direction by bisecting the
 * launch slope against a tick-by-tick simulation of speed, drag and gravity. They then build an
 * arrow whose base damage scales with the equipment profile, launch and spawn it, play the shot
 * sound and wear the weapon. Only the entity path leads the target's motion, reports commanded
 * attacks to the diplomatic incident service and logs diagnostics.
 */
package com.brirerio.mod.npc.entity;

import com.brirerio.mod.BrireRioCore;
import com.brirerio.mod.npc.core.NpcEquipmentProfile;
import com.brirerio.mod.npc.organization.KingdomDiplomaticIncidentService;

import java.util.Locale;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

/** Owns aim solving and projectile creation for ranged soldiers. */
final class MedievalSoldierRangedProjectileController {
    /**
     * Launch speed in blocks per tick; it is passed to shoot and also drives the simulation, so
     * the solved slope matches the real flight.
     */
    private static final float PROJECTILE_SPEED = 2.25F;
    /**
     * Horizontal and vertical velocity are multiplied by this each simulated tick.
     */
    private static final double PROJECTILE_DRAG = 0.99D;
    /**
     * Subtracted from vertical velocity each simulated tick after drag, as vy * drag - gravity.
     */
    private static final double PROJECTILE_GRAVITY = 0.05D;

    void fireAt(MedievalSoldierEntity soldier, LivingEntity target) {
        // Client-side calls return early, so arrows are spawned only by the server.
        if (target == null || !target.isAlive() || soldier.level().isClientSide) return;

        Vec3 origin = soldier.rangedShotOrigin();
        AimSolution aim = solveMovingTarget(origin, target);

        Arrow projectile = createArrow(soldier, origin);
        // shoot treats the aim vector as a direction, so dy set to slope * horizontal only fixes
        // the launch angle; speed comes from PROJECTILE_SPEED and the soldier's inaccuracy adds
        // random spread.
        projectile.shoot(aim.dx, aim.dy, aim.dz, PROJECTILE_SPEED, soldier.getLevelRangedInaccuracy());

        // Only the soldier's commanded target raises an incident; players and soldiers go to
        // separate handlers, and other entity types raise none.
        if (soldier.isCommandedCombatTarget(target) && soldier.level() instanceof ServerLevel serverLevel) {
            if (target instanceof ServerPlayer player) {
                KingdomDiplomaticIncidentService.onSoldierAttacksPlayer(serverLevel, soldier, player);
            } else if (target instanceof MedievalSoldierEntity targetSoldier) {
                KingdomDiplomaticIncidentService.onSoldierAttacksSoldier(serverLevel, soldier, targetSoldier);
            }
        }

        soldier.level().addFreshEntity(projectile);
        logShot(soldier, target, origin, aim);
        finishShot(soldier);
    }

    void fireAtPoint(MedievalSoldierEntity soldier, Vec3 target) {
        // Point shots skip the liveness check, target leading, incident reporting and logging.
        if (target == null || soldier.level().isClientSide) return;

        Vec3 origin = soldier.rangedShotOrigin();
        AimSolution aim = solveStaticPoint(origin, target);

        Arrow projectile = createArrow(soldier, origin);
        projectile.shoot(aim.dx, aim.dy, aim.dz, PROJECTILE_SPEED, soldier.getLevelRangedInaccuracy());
        soldier.level().addFreshEntity(projectile);
        finishShot(soldier);
    }

    private Arrow createArrow(MedievalSoldierEntity soldier, Vec3 origin) {
        // The soldier is the arrow's owner and its main-hand item is passed as the weapon.
        Arrow projectile = new Arrow(soldier.level(), soldier, new ItemStack(Items.ARROW), soldier.getMainHandItem());
        // Moves the arrow to the computed hand-side origin, the same point the aim was solved
        // from.
        projectile.setPos(origin.x, origin.y, origin.z);
        float damageMultiplier = (float) NpcEquipmentProfile.damageMultiplier(
                soldier.getNpcRole(), soldier.getMainHandItem());
        // Base damage is 2 times the profile multiplier, floored at 0.25: a multiplier of 0.1
        // gives 0.5 damage and 1.5 gives 3.0.
        projectile.setBaseDamage(2.0D * Math.max(0.25F, damageMultiplier));
        return projectile;
    }

    private void finishShot(MedievalSoldierEntity soldier) {
        // Crossbows play the crossbow sound and anything else the bow sound; pitch is 1 / (0.8 to
        // 1.2), so about 0.83 to 1.25.
        soldier.playSound(soldier.getMainHandItem().getItem() instanceof CrossbowItem
                        ? SoundEvents.CROSSBOW_SHOOT
                        : SoundEvents.ARROW_SHOOT,
                1.0F, 1.0F / (soldier.getRandom().nextFloat() * 0.4F + 0.8F));
        // Every shot costs one point of main-hand weapon durability.
        soldier.damageMainHandWeapon(1);
    }

    /**
     * Uses two passes to lead the target. The first solves for where the target is now; the second
     * aims where it will be after that flight time at its current per-tick velocity, ignoring
     * vertical velocity while the target is on the ground. Flight time
     * is capped at 30 ticks, so a target moving 0.2 per tick is led by at most 6 blocks.
     */
    private AimSolution solveMovingTarget(Vec3 origin, LivingEntity target) {
        Vec3 targetVelocity = target.onGround()
                ? target.getDeltaMovement().multiply(1.0D, 0.0D, 1.0D)
                : target.getDeltaMovement();
        Vec3 currentAim = new Vec3(
                target.getX(),
                target.getY(0.55D),
                target.getZ());
        AimSolution firstPass = solveStaticPoint(origin, currentAim);
        // A first pass that hits the near-vertical case returns 0 flight ticks, so such shots get
        // no lead at all.
        double flightTicks = Math.min(30.0D, firstPass.flightTicks);
        Vec3 predictedAim = currentAim.add(targetVelocity.scale(flightTicks));
        return solveStaticPoint(origin, predictedAim);
    }

    /**
     * Finds the launch slope (vertical over horizontal) by bisection on [-1.5, 1.5], roughly ±56
     * degrees; 28 halvings shrink that width-3 interval to about 1e-8.
     */
    private AimSolution solveStaticPoint(Vec3 origin, Vec3 targetAim) {
        double dx = targetAim.x - origin.x;
        double dz = targetAim.z - origin.z;
        double horizontal = Math.sqrt(dx * dx + dz * dz);
        // A point almost straight above or below skips the simulation and aims straight at it with
        // 0 flight ticks.
        if (horizontal < 0.001D) {
            return new AimSolution(dx, targetAim.y - origin.y, dz, 0.0D, targetAim);
        }

        double dy = targetAim.y - origin.y;
        double low = -1.5D;
        double high = 1.5D;
        FlightSample sample = null;
        for (int i = 0; i < 28; i++) {
            double slope = (low + high) * 0.5D;
            sample = simulateToHorizontal(horizontal, slope);
            // Falling short below dy raises the lower bound, otherwise the upper bound drops; a
            // point higher than any reachable arc drives the slope to the 1.5 limit.
            if (sample.yAtTarget < dy) {
                low = slope;
            } else {
                high = slope;
            }
        }

        double slope = (low + high) * 0.5D;
        sample = simulateToHorizontal(horizontal, slope);
        // Returning slope * horizontal as dy makes the vector's vertical-to-horizontal ratio equal
        // the solved slope.
        return new AimSolution(dx, slope * horizontal, dz, sample.flightTicks, targetAim);
    }

    /**
     * Simulates in a 2D plane from (0, 0), splitting PROJECTILE_SPEED by the slope so total speed
     * stays 2.25; slope 0 gives vx 2.25 and vy 0.
     */
    private FlightSample simulateToHorizontal(double targetHorizontal, double slope) {
        double normalization = Math.sqrt(1.0D + slope * slope);
        double vx = PROJECTILE_SPEED / normalization;
        double vy = PROJECTILE_SPEED * slope / normalization;
        double posX = 0.0D;
        double posY = 0.0D;

        for (int tick = 1; tick <= 80; tick++) {
            double previousX = posX;
            double previousY = posY;
            posX += vx;
            posY += vy;
            vx *= PROJECTILE_DRAG;
            // Position advances with the old velocity before drag and gravity change it, so tick 1
            // always moves a full 2.25 along the launch direction.
            vy = vy * PROJECTILE_DRAG - PROJECTILE_GRAVITY;

            if (posX >= targetHorizontal) {
                double segment = posX - previousX;
                // Interpolates between the last two positions: with the target at 10, previous X 9
                // and current X 11, t is 0.5 and the flight time is tick - 1 + 0.5.
                double t = segment <= 0.000001D
                        ? 1.0D
                        : (targetHorizontal - previousX) / segment;
                double yAtTarget = previousY + (posY - previousY) * t;
                return new FlightSample(yAtTarget, tick - 1 + t);
            }
        }

        // If the horizontal distance is not reached in 80 ticks, the final height and 80 ticks are
        // returned and bisection treats them like any other sample.
        return new FlightSample(posY, 80.0D);
    }

    private void logShot(MedievalSoldierEntity soldier, LivingEntity target, Vec3 origin, AimSolution aim) {
        // Logs nothing unless the ranged diagnostics switch is on.
        if (!DevDiagnostics.ranged()) return;
        BrireRioCore.LOGGER.info(
                "[RANGED-SHOT] npc={} target={} distance={} origin=({},{},{}) aim=({},{},{}) flightTicks={} inaccuracy={}",
                soldier.getId(),
                target.getId(),
                format(Math.sqrt(soldier.distanceToSqr(target))),
                format(origin.x), format(origin.y), format(origin.z),
                format(aim.aimPoint.x), format(aim.aimPoint.y), format(aim.aimPoint.z),
                format(aim.flightTicks),
                format(soldier.getLevelRangedInaccuracy()));
    }

    private static String format(double value) {
        // Locale.ROOT keeps a dot as decimal separator whatever the server locale.
        return String.format(Locale.ROOT, "%.2f", value);
    }

    /**
     * dx, dy, dz is the launch vector, flightTicks the simulated time to the aim point, and
     * aimPoint the point solved for, used only in the log.
     */
    private record AimSolution(double dx, double dy, double dz, double flightTicks, Vec3 aimPoint) {}

    private record FlightSample(double yAtTarget, double flightTicks) {}
}
