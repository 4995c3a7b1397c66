/*
 * Remembers wooden doors and fence gates that the NPC opened while pathing, each with a tick
 * counter. The server-side tick() closes one once it has been tracked 8 ticks, the NPC is at least
 * 1.5 blocks from its centre, and no other living entity stands in the doorway. An entry is
 * dropped once the block is no longer an open wooden door or fence gate, once it is closed, or
 * once it has stayed occupied past 200 ticks.
 */
package com.brirerio.mod.npc.core;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.AABB;

/**
 * Tracks wooden doors/fence gates opened for pathfinding and closes them when the soldier has passed
 * and no living entity blocks the opening.
 */
public final class NpcNavigationInteractionState {
    private static final int MIN_OPEN_TICKS = 8;
    private static final int FORGET_AFTER_TICKS = 200;
    private static final double CLOSE_DISTANCE_SQ = 1.5 * 1.5;

    private final Map<BlockPos, Integer> openedPassages = new HashMap<>();

    /**
     * putIfAbsent keeps the running count when the same passage is recorded again. The stored key
     * is an immutable copy, because a mutable position could change after it is inserted.
     */
    public void recordOpenedPassage(BlockPos pos) {
        if (pos == null) return;
        openedPassages.putIfAbsent(pos.immutable(), 0);
    }

    public void tick(PathfinderMob npc) {
        if (npc == null || openedPassages.isEmpty() || npc.level().isClientSide) return;
        Iterator<Map.Entry<BlockPos, Integer>> iterator = openedPassages.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<BlockPos, Integer> entry = iterator.next();
            BlockPos pos = entry.getKey();
            // The count rises before any check, so it keeps aging while the NPC is still close.
            int openTicks = entry.getValue() + 1;
            entry.setValue(openTicks);
            BlockState state = npc.level().getBlockState(pos);
            // Covers passages that something else has closed, broken or replaced.
            if (!isManagedOpenPassage(state)) {
                iterator.remove();
                continue;
            }
            double distanceSq = npc.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5);
            // While the NPC is nearby the entry is kept indefinitely; the 200-tick limit is only
            // checked in the occupied branch.
            if (openTicks < MIN_OPEN_TICKS || distanceSq < CLOSE_DISTANCE_SQ) continue;
            // The box grows by 0.55 on each horizontal side and by 1 vertically, so entities
            // beside the block or below and above it count. getEntities excludes the NPC itself.
            AABB doorway = new AABB(pos).inflate(0.55, 1.0, 0.55);
            boolean occupied = !npc.level().getEntities(npc, doorway,
                            entity -> entity.isAlive() && entity instanceof LivingEntity)
                    .isEmpty();
            if (occupied) {
                if (openTicks > FORGET_AFTER_TICKS) iterator.remove();
                continue;
            }
            closePassage(npc, pos, state);
            iterator.remove();
        }
    }

    /**
     * A door needs the WOODEN_DOORS tag, while any FenceGateBlock qualifies.
     */
    private static boolean isManagedOpenPassage(BlockState state) {
        if (!state.hasProperty(BlockStateProperties.OPEN) || !state.getValue(BlockStateProperties.OPEN)) return false;
        if (state.getBlock() instanceof DoorBlock) return state.is(BlockTags.WOODEN_DOORS);
        return state.getBlock() instanceof FenceGateBlock;
    }

    /**
     * Doors close through DoorBlock.setOpen; gates by writing OPEN=false directly.
     */
    private static void closePassage(PathfinderMob npc, BlockPos pos, BlockState state) {
        if (state.getBlock() instanceof DoorBlock door && state.is(BlockTags.WOODEN_DOORS)) {
            door.setOpen(npc, npc.level(), state, pos, false);
        } else if (state.getBlock() instanceof FenceGateBlock) {
            npc.level().setBlockAndUpdate(pos, state.setValue(BlockStateProperties.OPEN, false));
        }
    }
}
