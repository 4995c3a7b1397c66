/*
 * Detects an accidental drop and limits emergency block placement. observe() tracks the last
 * on-ground position that is not on a climbable block. A drop of at least 1.35 below it, within
 * 4.5 blocks horizontally, opens a 600-tick accident window anchored there. While the window is
 * open, canUseEmergencyBlock allows up to four recorded placements. After it closes,
 * cleanupPlacedBlocksIfFinished removes recorded positions that still hold the rescue block, then
 * resets the state.
 */
package com.brirerio.mod.npc.core;

import com.brirerio.mod.registry.ModBlocks;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.PathfinderMob;

public final class NpcRecoveryState {
    private static final int ACCIDENT_WINDOW_TICKS = 600;
    private static final double MIN_ACCIDENT_DROP = 1.35;
    private static final double MAX_ACCIDENT_HORIZONTAL_DISTANCE_SQ = 4.5 * 4.5;
    /**
     * Compared with placedBlockCount, which counts every record call, duplicates included, not the
     * set size.
     */
    private static final int MAX_TEMP_BLOCKS = 4;

    private BlockPos lastSafePosition;
    private BlockPos accidentOrigin;
    /**
     * Tick deadline; 0 means no accident is active.
     */
    private int accidentUntilAge;
    private int placedBlockCount;
    private final Set<BlockPos> placedBlocks = new LinkedHashSet<>();

    public void observe(PathfinderMob npc) {
        if (npc == null) return;
        BlockPos current = npc.blockPosition();
        // Checks the feet and head blocks, so a ladder or vine at either height counts.
        boolean onClimbable = npc.level().getBlockState(current).is(BlockTags.CLIMBABLE)
                || npc.level().getBlockState(current.above()).is(BlockTags.CLIMBABLE);
        if (lastSafePosition == null && npc.onGround() && !onClimbable) {
            lastSafePosition = current.immutable();
        }
        // While active, no new safe position or accident is taken. The window ends when the NPC is
        // back within 0.2 of origin height, more than 4.5 blocks away horizontally, or past the
        // deadline; origin and placed blocks stay for cleanup.
        if (isAccidentActive(npc)) {
            if (npc.getY() >= accidentOrigin.getY() - 0.2
                    || horizontalDistanceSq(current, accidentOrigin) > MAX_ACCIDENT_HORIZONTAL_DISTANCE_SQ
                    || npc.tickCount > accidentUntilAge) {
                accidentUntilAge = 0;
            }
            return;
        }
        // Safe at y=64: standing at 62.5 within 4.5 blocks is a drop of 1.5, which starts an
        // accident. Standing on ground at 63 is only a drop of 1, so it becomes the new safe
        // position.
        boolean localDrop = lastSafePosition != null
                && npc.getY() <= lastSafePosition.getY() - MIN_ACCIDENT_DROP
                && horizontalDistanceSq(current, lastSafePosition) <= MAX_ACCIDENT_HORIZONTAL_DISTANCE_SQ;
        if (!onClimbable && localDrop) {
            // Resets the count but keeps placedBlocks, so earlier placements are still cleaned up.
            accidentOrigin = lastSafePosition.immutable();
            accidentUntilAge = npc.tickCount + ACCIDENT_WINDOW_TICKS;
            placedBlockCount = 0;
        } else if (npc.onGround() && !onClimbable) {
            lastSafePosition = current.immutable();
        }
    }

    public boolean canUseEmergencyBlock(PathfinderMob npc) {
        // Requires ground contact, fewer than four placements in this accident, a position at
        // least 0.75 below the origin, and staying within 4.5 blocks of it.
        if (!isAccidentActive(npc) || !npc.onGround() || placedBlockCount >= MAX_TEMP_BLOCKS) return false;
        if (npc.getY() > accidentOrigin.getY() - 0.75) return false;
        return horizontalDistanceSq(npc.blockPosition(), accidentOrigin) <= MAX_ACCIDENT_HORIZONTAL_DISTANCE_SQ;
    }

    public BlockPos getAccidentOrigin() { return accidentOrigin; }

    public void recordPlacedBlock(BlockPos pos) {
        if (pos == null) return;
        placedBlocks.add(pos.immutable());
        placedBlockCount++;
    }

    public Set<BlockPos> getPlacedBlocks() { return Collections.unmodifiableSet(placedBlocks); }

    public boolean shouldCleanup(PathfinderMob npc) {
        return !placedBlocks.isEmpty() && !isAccidentActive(npc);
    }

    public void cleanupPlacedBlocksIfFinished(PathfinderMob npc) {
        // Runs only on the server. Positions whose block has since changed are left alone.
        if (!(npc.level() instanceof ServerLevel world) || !shouldCleanup(npc)) return;
        for (BlockPos pos : placedBlocks) {
            if (world.getBlockState(pos).is(ModBlocks.NPC_RESCUE_BLOCK)) {
                world.removeBlock(pos, false);
            }
        }
        clearPlacedBlocks();
    }

    /**
     * Also clears the origin and deadline, which ends any active accident.
     */
    public void clearPlacedBlocks() {
        placedBlocks.clear();
        placedBlockCount = 0;
        accidentOrigin = null;
        accidentUntilAge = 0;
    }

    private boolean isAccidentActive(PathfinderMob npc) {
        return accidentOrigin != null && accidentUntilAge > 0 && npc.tickCount <= accidentUntilAge;
    }

    private static double horizontalDistanceSq(BlockPos a, BlockPos b) {
        double dx = a.getX() - b.getX();
        double dz = a.getZ() - b.getZ();
        return dx * dx + dz * dz;
    }
}
