/*
 * Stateless geometry and tuning for mounted soldiers: role checks, target points computed around a
 * target on the horizontal plane, distance-banded speed tables, and fixed tick counts and radii.
 * Each point builder takes the horse and target positions and drops the vertical part of the
 * offset between them. When the two nearly coincide it falls back to a fixed axis, then offsets
 * along the normalized direction or its 90-degree perpendicular. The staging check and the
 * pass-through search both use horseFootprintIsFree. The state gates read counters directly from
 * MedievalSoldierMountedState.
 */
package com.brirerio.mod.npc.entity;

import com.brirerio.mod.npc.core.NpcFormation;
import com.brirerio.mod.npc.core.NpcRole;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.horse.Horse;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

final class MedievalSoldierMountedPolicy {
  private MedievalSoldierMountedPolicy() { }

  static boolean isMountedRole(NpcRole role) {
    return role == NpcRole.MOUNTED_ARCHER || role == NpcRole.MOUNTED_KNIGHT;
  }

  /**
   * A null soldier counts as on foot and gets the 1.0 footprint; mounted archers and knights take
   * 1.45.
   */
  static double formationFootprint(MedievalSoldierEntity soldier) {
    return soldier != null && isMountedRole(soldier.getNpcRole()) ? 1.45 : 1.0;
  }

  static boolean isMountedArcher(MedievalSoldierEntity soldier) {
    return soldier != null && soldier.getNpcRole() == NpcRole.MOUNTED_ARCHER;
  }

  static boolean isMountedKnight(MedievalSoldierEntity soldier) {
    return soldier != null && soldier.getNpcRole() == NpcRole.MOUNTED_KNIGHT;
  }

  @Nullable
  static Horse horse(MedievalSoldierEntity soldier) {
    // Yields a horse only while the soldier rides a living Horse; no vehicle, another vehicle
    // type, a dead horse or a null soldier all give null.
    return soldier != null && soldier.getVehicle() instanceof Horse horse && horse.isAlive() ? horse : null;
  }

  /**
   * Places the horse on the target's side of a circle around it, at archerOrbitRadius out along
   * the target-to-horse direction and 5 blocks along the tangent. Example: target at the origin
   * and standing still, horse at (10,0,0), sign 1: radial (1,0,0), tangent (0,0,1), result
   * (12,0,5); sign -1 gives (12,0,-5). The Y of the result is the target's Y.
   */
  static Vec3 archerOrbitPoint(Horse horse, LivingEntity target, int sign) {
    Vec3 away = horse.position().subtract(target.position());
    Vec3 horizontal = new Vec3(away.x, 0.0D, away.z);
    // Horse and target stacked on the same column: without a fallback, normalize would have no
    // usable direction, so +X is used instead.
    if (horizontal.lengthSqr() < 0.001D) {
      horizontal = new Vec3(1.0D, 0.0D, 0.0D);
    }
    horizontal = horizontal.normalize();
    // The radial rotated 90 degrees in the XZ plane; the sign chooses clockwise or
    // counter-clockwise, and a sign of 0 would remove the sideways offset.
    Vec3 tangent = new Vec3(-horizontal.z * sign, 0.0D, horizontal.x * sign);
    return target.position().add(horizontal.scale(archerOrbitRadius(target)))
        .add(tangent.scale(5.0D));
  }

  /**
   * Moves 8 blocks further from the target, measured from the horse's own position, so the result
   * keeps the horse's Y rather than the target's.
   */
  static Vec3 retreatPoint(Horse horse, LivingEntity target) {
    Vec3 away = horse.position().subtract(target.position());
    Vec3 horizontal = new Vec3(away.x, 0.0D, away.z);
    if (horizontal.lengthSqr() < 0.001D) {
      horizontal = new Vec3(1.0D, 0.0D, 0.0D);
    }
    return horse.position().add(horizontal.normalize().scale(8.0D));
  }

  /**
   * Stages 9.5 blocks out from the target on the horse's side, shifted 2.5 blocks sideways.
   * Example: target at the origin, horse at (0,0,20), turnSign 1: radial (0,0,1), tangent
   * (-1,0,0), result (-2.5,0,9.5).
   */
  static Vec3 knightStagingPoint(Horse horse, LivingEntity target, int turnSign) {
    Vec3 fromTarget = horse.position().subtract(target.position());
    Vec3 horizontal = new Vec3(fromTarget.x, 0.0D, fromTarget.z);
    if (horizontal.lengthSqr() < 0.001D) {
      horizontal = new Vec3(1.0D, 0.0D, 0.0D);
    }
    horizontal = horizontal.normalize();
    Vec3 tangent = new Vec3(-horizontal.z * turnSign, 0.0D, horizontal.x * turnSign);
    return target.position().add(horizontal.scale(9.5D)).add(tangent.scale(2.5D));
  }

  /**
   * The footprint test runs first so the ray cast is skipped for unreachable points. The ray runs
   * 0.9 blocks above both feet positions, hits only block colliders, ignores fluids and excludes
   * the horse itself. Any block hit between horse and point rejects it.
   */
  static boolean stagingPointIsUsable(Horse horse, Vec3 point) {
    if (!horseFootprintIsFree(horse, point)) {
      return false;
    }
    Vec3 start = horse.position().add(0.0D, 0.9D, 0.0D);
    Vec3 end = point.add(0.0D, 0.9D, 0.0D);
    BlockHitResult hit = horse.level().clip(new ClipContext(
        start,
        end,
        ClipContext.Block.COLLIDER,
        ClipContext.Fluid.NONE,
        horse));
    return hit.getType() != HitResult.Type.BLOCK;
  }

  /**
   * Both block columns must be in loaded chunks before any block state is read. The block under
   * the point must have a non-empty collision shape, so air or non-solid floors are rejected. The
   * horse's current bounding box is then shifted by the offset to the point and must collide with
   * nothing.
   */
  private static boolean horseFootprintIsFree(Horse horse, Vec3 point) {
    if (horse == null || point == null) {
      return false;
    }
    BlockPos feet = BlockPos.containing(point);
    if (!horse.level().hasChunkAt(feet) || !horse.level().hasChunkAt(feet.below())) {
      return false;
    }
    if (horse.level().getBlockState(feet.below())
        .getCollisionShape(horse.level(), feet.below())
        .isEmpty()) {
      return false;
    }
    return horse.level().noCollision(horse, horse.getBoundingBox().move(
        point.x - horse.getX(),
        point.y - horse.getY(),
        point.z - horse.getZ()));
  }

  /**
   * Leads the target by its horizontal velocity. At or below 0.2 blocks per tick the lead is
   * velocity times 4.5, so 0.1 gives 0.45 blocks. Faster targets get a fixed 0.9-block lead, so
   * 0.3 gives 0.9 rather than 1.35. The two cases meet at 0.2, where both give 0.9.
   */
  static Vec3 chargeApproachPoint(Horse horse, LivingEntity target) {
    Vec3 velocity = target.getDeltaMovement();
    Vec3 horizontalVelocity = new Vec3(velocity.x, 0.0D, velocity.z);
    if (horizontalVelocity.lengthSqr() > 0.2D * 0.2D) {
      // Cap the lead for fast targets.
      horizontalVelocity = horizontalVelocity.normalize().scale(0.9D);
    } else {
      horizontalVelocity = horizontalVelocity.scale(4.5D);
    }
    Vec3 predicted = target.position().add(horizontalVelocity);
    Vec3 toTarget = predicted.subtract(horse.position());
    Vec3 horizontal = new Vec3(toTarget.x, 0.0D, toTarget.z);
    if (horizontal.lengthSqr() < 0.001D) {
      // Horse already on the predicted point, so there is no direction to back off along.
      return predicted;
    }
    // Stop just short of the predicted contact point.
    return predicted.subtract(horizontal.normalize().scale(1.2D));
  }

  /**
   * Plain distance bands; the soldier argument is not read.
   */
  static double mountedFollowSpeed(MedievalSoldierEntity soldier, double distance) {
    if (distance >= 20.0D) {
      return 1.12D;
    }
    if (distance >= 12.0D) {
      return 1.08D;
    }
    return 1.05D;
  }

  static double moveArrivalRadius(MedievalSoldierEntity soldier) {
    // Formations other than FREE, and only those, use the tighter radius; a null soldier gets the
    // loose 3.2.
    return soldier != null && soldier.getFormation() != NpcFormation.FREE ? 1.8D : 3.2D;
  }

  static double holdRadius(MedievalSoldierEntity soldier) {
    return soldier != null && soldier.getFormation() != NpcFormation.FREE ? 1.7D : 2.8D;
  }

  static boolean archerShouldRetreat(double distanceSq) {
    // 56.25 is 7.5 squared, so archers retreat once the target is closer than 7.5 blocks.
    return distanceSq < 56.25D;
  }

  static int archerOrbitRepathTicks() {
    return 30;
  }

  /**
   * Picks a point 3.5 blocks ahead and 3 blocks to one side of the horse. Horizontal speed below
   * about 0.14 blocks per tick (0.02 squared) is too weak to trust, so heading comes from yaw as
   * (-sin, 0, cos).
   */
  static Vec3 mountedRecoveryPoint(Horse horse, int turnSign) {
    Vec3 velocity = horse.getDeltaMovement();
    Vec3 forward = new Vec3(velocity.x, 0.0D, velocity.z);
    if (forward.lengthSqr() < 0.02D) {
      double yaw = Math.toRadians(horse.getYRot());
      forward = new Vec3(-Math.sin(yaw), 0.0D, Math.cos(yaw));
    } else {
      forward = forward.normalize();
    }
    Vec3 side = new Vec3(-forward.z * turnSign, 0.0D, forward.x * turnSign);
    return horse.position().add(forward.scale(3.5D)).add(side.scale(3.0D));
  }

  /**
   * Searches beyond the target along the horse-to-target line for the farthest free footprint,
   * stopping at the first blocked step. Only the footprint is tested there, not line of sight. If
   * fewer than 2 clear blocks are found, it tries points 2.5 blocks to each side of the horse with
   * the full staging check, and finally returns the horse's own position.
   */
  static Vec3 knightPassThroughPoint(Horse horse, LivingEntity target) {
    Vec3 through = target.position().subtract(horse.position());
    Vec3 horizontal = new Vec3(through.x, 0.0D, through.z);
    if (horizontal.lengthSqr() < 0.001D) {
      // Horse on the target's column: the target position itself is returned with no footprint
      // check.
      return target.position();
    }
    Vec3 direction = horizontal.normalize();
        Vec3 lastSafe = target.position();
        double safeDistance = 0.0D;
        // Walk past the target until the horse footprint is blocked.
        for (double d = 0.5D; d <= 8.5D; d += 0.5D) {
            Vec3 candidate = target.position().add(direction.scale(d));
            if (!horseFootprintIsFree(horse, candidate)) {
                break;
            }
            lastSafe = candidate;
            safeDistance = d;
        }
        // Example: steps to 2.0 are free and 2.5 is blocked, so safeDistance is 2.0 and the point
        // 2 blocks past the target is returned; at 1.5 the side fallbacks run instead.
        if (safeDistance >= 2.0D) {
            return lastSafe;
        }

        Vec3 side = new Vec3(-direction.z, 0.0D, direction.x);
        Vec3 left = horse.position().add(side.scale(2.5D));
        if (stagingPointIsUsable(horse, left)) {
            return left;
        }
        Vec3 right = horse.position().subtract(side.scale(2.5D));
        if (stagingPointIsUsable(horse, right)) {
            return right;
        }
        return horse.position();
    }

  static double followCombatLeash() {
    return 14.0D;
  }

  static double formationApproachSpeed(MedievalSoldierEntity soldier, double distance) {
    // FREE formation or no soldier keeps a constant 1.05; otherwise the speed drops in bands as
    // the slot gets near.
    if (soldier == null || soldier.getFormation() == NpcFormation.FREE) {
      return 1.05D;
    }
    if (distance > 9.0D) {
      return 1.05D;
    }
    if (distance > 4.5D) {
      return 0.98D;
    }
    return 0.88D;
  }

  static int mountedMoveSettleTicks(MedievalSoldierEntity soldier) {
    return 1;
  }

  /**
   * No owner refreshes every 6 ticks; an owner moving over 0.12 blocks per tick horizontally
   * refreshes every 4, otherwise every 7.
   */
  static int followRefreshTicks(ServerPlayer owner) {
    if (owner == null) {
      return 6;
    }

    Vec3 velocity = owner.getDeltaMovement();
    double horizontalSpeed = Math.sqrt(velocity.x * velocity.x + velocity.z * velocity.z);
    return horizontalSpeed > 0.12D ? 4 : 7;
  }

  static boolean chargeCorridorStillValid(
      Horse horse,
      LivingEntity target,
      Vec3 chargeAnchor,
      Vec3 chargeDirection) {
    // Missing inputs or a zero-length direction count as valid, so the charge is never cancelled
    // for lack of data.
    if (horse == null || target == null || chargeAnchor == null || chargeDirection == null) {
      return true;
    }
    Vec3 delta = target.position().subtract(chargeAnchor);
    Vec3 horizontal = new Vec3(delta.x, 0.0D, delta.z);
    Vec3 dir = new Vec3(chargeDirection.x, 0.0D, chargeDirection.z);
    if (dir.lengthSqr() < 0.001D) {
      return true;
    }
    dir = dir.normalize();
    Vec3 lateralAxis = new Vec3(-dir.z, 0.0D, dir.x);
    // The target's sideways distance from the lane line through the anchor; progress along the
    // lane is ignored. Example: direction (0,0,1), target 3 blocks across and 10 ahead gives
    // lateral 3, still valid; 5 across is not.
    double lateral = Math.abs(horizontal.dot(lateralAxis));
    // Valid while the target stays within the charge lane.
    return lateral <= 4.25D;
  }

  static Vec3 chargeDirection(Horse horse, LivingEntity target) {
    Vec3 delta = target.position().subtract(horse.position());
    Vec3 horizontal = new Vec3(delta.x, 0.0D, delta.z);
    // Stacked positions fall back to +Z so callers always receive a unit vector.
    return horizontal.lengthSqr() < 0.001D ? new Vec3(0.0D, 0.0D, 1.0D) : horizontal.normalize();
  }

  static int knightChargeCommitTicks() {
    return 24;
  }

  /**
   * Adds caps for arriving too fast; FREE formation keeps the base. Because the first test catches
   * speeds above 0.22, the second only applies between 0.13 and 0.22. Example: distance 2 at speed
   * 0.3 gives min(0.88, 0.80) = 0.80, and at speed 0.15 gives 0.74.
   */
  static double formationApproachSpeed(MedievalSoldierEntity soldier, double distance, double horizontalSpeed) {
    double base = formationApproachSpeed(soldier, distance);
    if (soldier == null || soldier.getFormation() == NpcFormation.FREE) {
      return base;
    }
    // Slow down near the slot while still moving fast.
    if (distance < 5.5D && horizontalSpeed > 0.22D) {
      return Math.min(base, 0.80D);
    }
    if (distance < 3.0D && horizontalSpeed > 0.13D) {
      return Math.min(base, 0.74D);
    }
    return base;
  }

  static double passThroughArrivalRadius() {
    return 2.15D;
  }

  static double knightReengageDistance() {
    return 7.5D;
  }

  static boolean needsKnightStaging(
      double distanceSq,
      boolean movingFastEnough,
      boolean stagingInProgress,
      int chargeCommitTicks,
      int chargeCooldown) {
    // An active charge commit or cooldown always suppresses staging, even mid-staging.
    if (chargeCommitTicks > 0 || chargeCooldown > 0) {
      return false;
    }
    double reengageSq = knightReengageDistance() * knightReengageDistance();
    // Otherwise stage when staging has already begun, the target is beyond 7.5 blocks, or the
    // horse is too slow to charge.
    return stagingInProgress || distanceSq > reengageSq || !movingFastEnough;
  }

  static boolean recoveryAllowed(MedievalSoldierMountedState state) {
    // A null state forbids recovery, as does any remaining charge-commit or pass-through time.
    return state != null
        && state.knightChargeCommitTicks <= 0
        && state.passThroughTicks <= 0;
  }

  static double settledSeparationStrength(boolean settled) {
    return settled ? 0.003D : 0.010D;
  }

  static int patrolSettleTicks() {
    return 2;
  }

  static int patrolRepathTicks() {
    return 12;
  }

  static double knightChargeSpeed(double distance) {
    if (distance > 12.0D) {
      return 1.12D;
    }
    if (distance > 6.0D) {
      return 1.15D;
    }
    if (distance > 3.0D) {
      return 1.10D;
    }
    return 1.04D;
  }

  static boolean knightHasMeaningfulChargeSpeed(Horse horse) {
    if (horse == null) {
      return false;
    }
    Vec3 v = horse.getDeltaMovement();
    // Horizontal speed of at least 0.105 blocks per tick.
    return v.x * v.x + v.z * v.z >= 0.105D * 0.105D;
  }

  static boolean archerStableToAim(Horse horse, boolean heldFormation) {
    if (horse == null) {
      return false;
    }
    Vec3 v = horse.getDeltaMovement();
    double speedSq = v.x * v.x + v.z * v.z;
    // Held formations tolerate slightly more drift while aiming.
    return speedSq <= (heldFormation ? 0.13D * 0.13D : 0.10D * 0.10D);
  }

  static double patrolSpeed(double distance) {
    return distance > 4.0D ? 1.05D : 0.98D;
  }

  static boolean knightChargeAligned(Horse horse, LivingEntity target) {
    if (horse == null || target == null) {
      return false;
    }
    Vec3 velocity = new Vec3(horse.getDeltaMovement().x, 0.0D, horse.getDeltaMovement().z);
    Vec3 toTarget = new Vec3(target.getX() - horse.getX(), 0.0D, target.getZ() - horse.getZ());
    if (velocity.lengthSqr() < 0.001D || toTarget.lengthSqr() < 0.001D) {
      return false;
    }
    // The dot product of unit vectors is the cosine of the angle between heading and target, so
    // 0.28 accepts up to about 74 degrees off line. A near-stationary horse is never aligned.
    return velocity.normalize().dot(toTarget.normalize()) >= 0.28D;
  }

  static int knightStagingTimeoutTicks() {
    return 58;
  }

  static double knightStagingArrivalRadius() {
    return 2.45D;
  }

  static double knightStagingSpeed(double distance) {
    if (distance > 7.0D) {
      return 1.08D;
    }
    if (distance > 3.5D) {
      return 1.0D;
    }
    return 0.90D;
  }

  static int postPassTurnDelayTicks() {
    return 5;
  }

  /**
   * The speed caps apply in every formation, including FREE; the soldier argument is only passed
   * to the base table. Example: distance 5 at speed 0.18 gives min(1.05, 0.84) = 0.84.
   */
  static double mountedFollowSpeed(MedievalSoldierEntity soldier, double distance, double horizontalSpeed) {
    double base = mountedFollowSpeed(soldier, distance);
    if (distance < 8.0D && horizontalSpeed > 0.22D) {
      return Math.min(base, 0.90D);
    }
    if (distance < 6.0D && horizontalSpeed > 0.14D) {
      return Math.min(base, 0.84D);
    }
    return base;
  }

  static double idleRallyStartRadius() {
    return 7.0D;
  }

  static double idleRallyStopRadius() {
    return 4.5D;
  }

  static double idleRallyApproachSpeed(double distance) {
    if (distance > 18.0D) {
      return 0.94D;
    }
    if (distance > 9.0D) {
      return 0.86D;
    }
    return 0.74D;
  }

  static double supplyApproachSpeed(double distance) {
    if (distance > 14.0D) {
      return 0.90D;
    }
    if (distance > 6.0D) {
      return 0.80D;
    }
    return 0.68D;
  }

  /**
   * Grows 5 blocks per block-per-tick of target speed from 12, capped at 14 from 0.4 onward.
   * Example: speed 0.2 gives 13.
   */
  static double archerOrbitRadius(LivingEntity target) {
    if (target == null) {
      return 12.0D;
    }
    Vec3 v = target.getDeltaMovement();
    double speed = Math.sqrt(v.x * v.x + v.z * v.z);
    return Math.min(14.0D, 12.0D + speed * 5.0D);
  }

  static int archerSightLossGraceTicks() {
    return 6;
  }
}
