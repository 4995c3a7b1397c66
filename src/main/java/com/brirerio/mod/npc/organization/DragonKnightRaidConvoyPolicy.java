/*
 * Keeps a raid's infantry and its field cannons moving together on the march to a castle. Infantry
 * find the lagging cannon with slowestMarchingCannon, recheck it with isMarchingCannon, then ask
 * pace whether to stop and how fast to walk. Cannon operators ask cannonMustWait whether enough
 * escorts are close. Both sides project positions onto the horizontal line from the cannon to the
 * castle center, and each uses two thresholds so that a wait, once begun, lasts until the gap
 * closes further. A cannon stops counting as marching once it is near enough to the castle area.
 */
package com.brirerio.mod.npc.organization;

import com.brirerio.mod.config.BrireRioConfig;
import com.brirerio.mod.entity.cannon.FieldCannonEntity;
import com.brirerio.mod.npc.core.NpcOrderType;
import com.brirerio.mod.npc.core.NpcRole;
import com.brirerio.mod.npc.entity.MedievalSoldierEntity;

import java.util.Comparator;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public final class DragonKnightRaidConvoyPolicy {
    /**
     * The search box around the infantry extends this far horizontally and 24 blocks vertically.
     */
    private static final double CANNON_SEARCH_RADIUS = 144.0;
    /**
     * A cannon at most this many blocks outside the castle area, measured with the configured tax
     * villager radius, has reached its battery and is no longer escorted.
     */
    private static final double BATTERY_BOUNDARY_DISTANCE = 20.0;
    /**
     * Infantry start waiting when more than 13 blocks ahead of the cannon and resume only once
     * closer than 8. For example, at 10 blocks ahead a walking soldier keeps walking, while a
     * waiting one keeps waiting.
     */
    private static final double WAIT_AHEAD_DISTANCE = 13.0;
    private static final double RESUME_AHEAD_DISTANCE = 8.0;
    /**
     * An escort keeps up if it is no more than 16 blocks behind the cannon, tightened to 10 while
     * the cannon already waits, so the cannon resumes only once escorts close in.
     */
    private static final double CANNON_WAIT_BEHIND = 16.0;
    private static final double CANNON_RESUME_BEHIND = 10.0;

    private DragonKnightRaidConvoyPolicy() {
    }

    /** Returns the raid cannon still on the march that lags furthest from the castle center. */
    @Nullable
    public static FieldCannonEntity slowestMarchingCannon(ServerLevel level, MedievalSoldierEntity infantry) {
        // A soldier with no raid castle id has no cannons to escort.
        UUID raidId = DragonKnightRaidService.raidCastleIdOf(infantry);
        if (raidId == null) {
            return null;
        }
        GarrisonData castle = GarrisonManager.get(level).get(raidId);
        if (castle == null || castle.getCenter() == null) {
            return null;
        }

        String raidTag = DragonKnightRaidService.raidTag(raidId);
        BlockPos castleCenter = castle.getCenter();
        // The largest squared horizontal distance from the center marks the most lagging cannon;
        // squaring keeps the order without a square root. If no tagged cannon is in range, the
        // result is null.
        return level.getEntitiesOfClass(FieldCannonEntity.class,
                        infantry.getBoundingBox().inflate(CANNON_SEARCH_RADIUS, 24.0, CANNON_SEARCH_RADIUS),
                        cannon -> !cannon.isRemoved()
                                && cannon.getTags().contains(raidTag)
                                && !hasReachedBattery(level, castle, cannon))
                .stream()
                .max(Comparator.comparingDouble(cannon -> horizontalDistanceSq(cannon.position(), castleCenter)))
                .orElse(null);
    }

    public static boolean isMarchingCannon(ServerLevel level, MedievalSoldierEntity infantry, @Nullable FieldCannonEntity cannon) {
        // A removed cannon or one in another level cannot be escorted.
        if (cannon == null || cannon.isRemoved() || cannon.level() != level) {
            return false;
        }
        UUID raidId = DragonKnightRaidService.raidCastleIdOf(infantry);
        if (raidId == null || !cannon.getTags().contains(DragonKnightRaidService.raidTag(raidId))) {
            return false;
        }
        GarrisonData castle = GarrisonManager.get(level).get(raidId);
        return castle != null && castle.getCenter() != null && !hasReachedBattery(level, castle, cannon);
    }

    public static MarchPace pace(
            MedievalSoldierEntity infantry,
            FieldCannonEntity cannon,
            BlockPos castleCenter,
            double requestedSpeed,
            boolean currentlyWaiting
    ) {
        double dx = castleCenter.getX() + 0.5 - cannon.getX();
        double dz = castleCenter.getZ() + 0.5 - cannon.getZ();
        double distance = Math.hypot(dx, dz);
        // A cannon standing on the center gives no march direction, so infantry never wait and
        // keep the requested speed.
        if (distance < 0.001) {
            return new MarchPace(false, requestedSpeed);
        }

        // Projection of the infantry offset onto the cannon's direction of march.
        double aheadOfCannon = (infantry.getX() - cannon.getX()) * dx / distance
                + (infantry.getZ() - cannon.getZ()) * dz / distance;
        boolean wait = shouldWait(aheadOfCannon, currentlyWaiting);

        // Match the cannon's ground speed, expressed as a multiplier of the infantry's own speed.
        double cannonSpeed = Math.hypot(cannon.getDeltaMovement().x, cannon.getDeltaMovement().z);
        // The 0.05 floor keeps the ratio below from dividing by zero or exploding when the
        // attribute is tiny.
        double infantrySpeed = Math.max(0.05, infantry.getAttributeValue(Attributes.MOVEMENT_SPEED));
        // With the cannon moving 0.1 blocks per tick and an infantry speed of 0.25,
        // (0.1+0.015)/0.25 = 0.46, which stays inside [0.32, 0.75] and is then capped by
        // requestedSpeed. A stationary cannon gives 0.06, raised to 0.32 so escorts still creep
        // forward.
        double escortSpeed = Math.min(requestedSpeed,
                Math.max(0.32, Math.min(0.75, (cannonSpeed + 0.015) / infantrySpeed)));
        return new MarchPace(wait, escortSpeed);
    }

    /** Hysteresis: once waiting, infantry keeps waiting until it is closer than the resume distance. */
    public static boolean shouldWait(double aheadOfCannonBlocks, boolean currentlyWaiting) {
        return aheadOfCannonBlocks > (currentlyWaiting ? RESUME_AHEAD_DISTANCE : WAIT_AHEAD_DISTANCE);
    }

    private static boolean hasReachedBattery(ServerLevel level, GarrisonData castle, FieldCannonEntity cannon) {
        double outsideDistance = CastleAreaService.horizontalDistanceOutside(
                castle,
                cannon.blockPosition(),
                BrireRioConfig.get().taxVillagerRadius);
        return outsideDistance <= BATTERY_BOUNDARY_DISTANCE;
    }

    private static double horizontalDistanceSq(Vec3 pos, BlockPos center) {
        // Adding 0.5 measures from the middle of the center block, as pace does.
        double dx = pos.x - (center.getX() + 0.5);
        double dz = pos.z - (center.getZ() + 0.5);
        return dx * dx + dz * dz;
    }

    /** The cannon waits while fewer than three quarters of the marching infantry keep up with it. */
    public static boolean cannonMustWait(
            ServerLevel level,
            MedievalSoldierEntity operator,
            Entity machineEntity,
            boolean currentlyWaiting) {
        // Machines other than field cannons never wait.
        if (!(machineEntity instanceof FieldCannonEntity cannon)) {
            return false;
        }
        UUID raidId = DragonKnightRaidService.raidCastleIdOf(operator);
        if (raidId == null || !cannon.getTags().contains(DragonKnightRaidService.raidTag(raidId))) {
            return false;
        }
        GarrisonData castle = GarrisonManager.get(level).get(raidId);
        // A cannon at its battery stops waiting for escorts.
        if (castle == null || castle.getCenter() == null || hasReachedBattery(level, castle, cannon)) {
            return false;
        }

        double dx = castle.getCenter().getX() + 0.5 - cannon.getX();
        double dz = castle.getCenter().getZ() + 0.5 - cannon.getZ();
        double distance = Math.hypot(dx, dz);
        if (distance < 0.001) {
            return false;
        }

        double waitBehind = currentlyWaiting ? CANNON_RESUME_BEHIND : CANNON_WAIT_BEHIND;
        int activeInfantry = 0;
        int nearbyInfantry = 0;
        // Only living raiders that are not cannoneers, are under a move-to-position order and have
        // no target count as escorts. Soldiers that are fighting or on other orders cannot hold
        // the cannon back.
        for (MedievalSoldierEntity nearby : DragonKnightRaidService.loadedRaiders(level, castle)) {
            if (!nearby.isAlive()
                    || nearby.getNpcRole() == NpcRole.CANNONEER
                    || nearby.getOrderType() != NpcOrderType.MOVE_TO_POSITION
                    || nearby.getTarget() != null) {
                continue;
            }
            activeInfantry++;
            // This is the same projection as in pace; a negative value means the soldier is behind
            // the cannon.
            double aheadOfCannon = (nearby.getX() - cannon.getX()) * dx / distance
                    + (nearby.getZ() - cannon.getZ()) * dz / distance;
            if (aheadOfCannon >= -waitBehind) {
                nearbyInfantry++;
            }
        }
        // With no eligible escorts the cannon never waits, rather than stalling indefinitely.
        if (activeInfantry == 0) {
            return false;
        }
        // The threshold rounds up. With 5 active escorts, ceil(3.75) = 4 must be in range, so 3
        // nearby escorts make the cannon wait.
        return nearbyInfantry < (int) Math.ceil(activeInfantry * 0.75);
    }

    /**
     * navigationSpeed is the multiplier of the infantry's own movement speed computed in pace.
     */
    public record MarchPace(boolean waitForCannon, double navigationSpeed) {
    }
}
