/*
 * Holds one immutable block position for a patrol route and round-trips it through an NBT compound
 * with int keys X, Y and Z; fromNbt yields a waypoint at BlockPos.ZERO instead of failing on bad
 * input.
 */
package com.brirerio.mod.npc.patrol;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;

public final class PatrolWaypoint {
    private final BlockPos position;

    /**
     * Calling immutable() stops a caller's mutable position from moving this waypoint later.
     */
    public PatrolWaypoint(BlockPos position) {
        // Null is replaced with BlockPos.ZERO rather than rejected.
        this.position = position == null ? BlockPos.ZERO : position.immutable();
    }

    public BlockPos position() {
        return position;
    }

    public CompoundTag toNbt() {
        CompoundTag nbt = new CompoundTag();
        nbt.putInt("X", position.getX());
        nbt.putInt("Y", position.getY());
        nbt.putInt("Z", position.getZ());
        return nbt;
    }

    public static PatrolWaypoint fromNbt(CompoundTag nbt) {
        // 3 = int tag
        if (nbt == null || !nbt.contains("X", 3) || !nbt.contains("Y", 3) || !nbt.contains("Z", 3)) {
            // One missing or non-int coordinate discards all three, so a tag holding only X and Y
            // gives the origin, not a partly read position.
            return new PatrolWaypoint(BlockPos.ZERO);
        }
        return new PatrolWaypoint(new BlockPos(nbt.getInt("X"), nbt.getInt("Y"), nbt.getInt("Z")));
    }
}
