package com.brirerio.mod.npc.patrol;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;

public final class PatrolWaypoint {
    private final BlockPos position;

    public PatrolWaypoint(BlockPos position) {
        // Null is replaced with BlockPos.f_121853_ rather than rejected.
        this.position = position == null ? BlockPos.f_121853_ : position.m_7949_();
    }

    public BlockPos position() {
        return position;
    }

    public CompoundTag toNbt() {
        CompoundTag nbt = new CompoundTag();
        nbt.m_128405_("X", position.m_123341_());
        nbt.m_128405_("Y", position.m_123342_());
        nbt.m_128405_("Z", position.m_123343_());
        return nbt;
    }

    public static PatrolWaypoint fromNbt(CompoundTag nbt) {
        // 3 = int tag
        if (nbt == null || !nbt.m_128425_("X", 3) || !nbt.m_128425_("Y", 3) || !nbt.m_128425_("Z", 3)) {
            return new PatrolWaypoint(BlockPos.f_121853_);
        }
        return new PatrolWaypoint(new BlockPos(nbt.m_128451_("X"), nbt.m_128451_("Y"), nbt.m_128451_("Z")));
    }
}
