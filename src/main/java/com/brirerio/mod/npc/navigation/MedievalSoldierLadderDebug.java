/*
 * Keeps the climbing diagnostics call sites in place while recording nothing; every argument is
 * discarded.
 */
package com.brirerio.mod.npc.navigation;

import com.brirerio.mod.npc.entity.MedievalSoldierEntity;

import net.minecraft.core.BlockPos;

import org.jetbrains.annotations.Nullable;

/**
 * Diagnostics hooks for soldier climbing. Diagnostics are disabled and every hook is a no-op.
 */
final class MedievalSoldierLadderDebug {
    /**
     * The soldier is not stored.
     */
    MedievalSoldierLadderDebug(MedievalSoldierEntity soldier) {}

    /**
     * Always false, so callers that check it first can skip building detail strings.
     */
    boolean enabled() {
        return false;
    }

    void state(String state, @Nullable BlockPos column, @Nullable BlockPos point, String detail) {
    }

    void event(String event, @Nullable BlockPos column, @Nullable BlockPos point, String detail) {
    }

    void snapshot(@Nullable BlockPos column, @Nullable BlockPos point, String detail) {
    }

    void clearState() {
    }
}
