/*
 * Gives the soldier debug hooks whose constructor and methods all do nothing, so calls to them
 * record and show nothing.
 */
package com.brirerio.mod.npc.entity;

import net.minecraft.core.BlockPos;

import org.jetbrains.annotations.Nullable;

/** No-op debug hooks. */
final class MedievalSoldierDebug {
    MedievalSoldierDebug(MedievalSoldierEntity soldier) {}
    void tick() {}
    void event(String event, @Nullable BlockPos point, String detail) {}
    void machineState(String state, String details) {}
    void machineStopped() {}
}
