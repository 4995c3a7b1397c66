/*
 * isRaidArcher selects which soldiers use supportPoint, and supportPoint reads live entities and
 * terrain on each call without keeping any state.
 */
package com.brirerio.mod.npc.organization;

import com.brirerio.mod.npc.core.NpcRole;
import com.brirerio.mod.npc.entity.MedievalSoldierEntity;

import java.util.Comparator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;

/**
 * Event-raid archer positioning. The returned ground point lies behind the melee ally
 * closest to the final target, so archers stay behind their assault line; the final
 * target is returned when no such point is usable.
 */
public final class DragonKnightRaidArcherSupport {
    private static final double ALLY_RANGE = 48.0;
    private static final double SUPPORT_GAP = 9.0;

    private DragonKnightRaidArcherSupport() {}

    public static boolean isRaidArcher(MedievalSoldierEntity soldier) {
        return soldier != null
            && soldier.getNpcRole() == NpcRole.ARCHER
            && DragonKnightRaidService.isEventRaider(soldier);
    }

    public static BlockPos supportPoint(
        ServerLevel world,
        MedievalSoldierEntity archer,
        BlockPos finalTarget
    ) {
        String tag = DragonKnightRaidService.raidTagOf(archer);
        if (tag == null) return finalTarget;
        // Allies are searched within 48 blocks horizontally and 8 vertically of the archer, and
        // must be alive, not archers, and carry the same raid tag.
        AABB nearby = archer.getBoundingBox().inflate(ALLY_RANGE, 8.0, ALLY_RANGE);
        List<MedievalSoldierEntity> melee = world.getEntitiesOfClass(
            MedievalSoldierEntity.class, nearby,
            ally -> ally != archer
                && ally.isAlive()
                && ally.getNpcRole() != NpcRole.ARCHER
                && ally.getTags().contains(tag));
        if (melee.isEmpty()) return finalTarget;
        // Distance to the target uses each ally's own Y, so only horizontal distance picks the
        // front soldier.
        MedievalSoldierEntity front = melee.stream()
            .min(Comparator.comparingDouble(ally -> ally.position().distanceToSqr(
                finalTarget.getX() + 0.5, ally.getY(), finalTarget.getZ() + 0.5)))
            .orElse(null);
        if (front == null) return finalTarget;

        // Steps 9 blocks past the front soldier, away from the target: target block (0, 0) and
        // front at (6.5, 8.5) give dx 6, dz 8, length 10, and a column at block (11, 15).
        double dx = front.getX() - (finalTarget.getX() + 0.5);
        double dz = front.getZ() - (finalTarget.getZ() + 0.5);
        double len = Math.hypot(dx, dz);
        // Under one block apart the direction is unreliable, so the target is kept.
        if (len < 1.0) return finalTarget;
        BlockPos column = BlockPos.containing(
            front.getX() + dx / len * SUPPORT_GAP,
            front.getY(),
            front.getZ() + dz / len * SUPPORT_GAP);
        if (!world.hasChunkAt(column)) return finalTarget;
        BlockPos feet = world.getHeightmapPos(
            Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, column);
        // A surface more than 4 blocks above or below the front soldier is rejected.
        if (Math.abs(feet.getY() - front.getY()) > 4.0) return finalTarget;
        // Needs air for feet and head, no fluid at the feet, and a solid block beneath.
        if (!world.getBlockState(feet).isAir()
            || !world.getBlockState(feet.above()).isAir()
            || !world.getFluidState(feet).isEmpty()
            || !world.getBlockState(feet.below()).isRedstoneConductor(world, feet.below())) {
            return finalTarget;
        }
        return feet;
    }
}
