/*
 * Keeps order bookkeeping for a commanded soldier: a grace countdown that keeps temporary combat
 * from breaking an explicit order, and a saved order, destination and hold point so an order set
 * aside can be restored later. The grace only runs out if tick is called every tick. Calling
 * suspend replaces any earlier saved order, and clearSuspension resets all four saved fields
 * together.
 */
package com.brirerio.mod.npc.entity;

import com.brirerio.mod.npc.core.NpcOrderType;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Order grace and combat suspension/resume bookkeeping for a commanded soldier.
 */
final class MedievalSoldierCommandState {
    /**
     * Ticks of explicit grace left; tick lowers it by one and stops at zero.
     */
    int explicitGraceTicks;
    @Nullable NpcOrderType suspendedOrder;
    @Nullable BlockPos suspendedDestination;
    @Nullable Vec3 suspendedHold;
    boolean suspendedByCombat;

    void tick() {
        if (explicitGraceTicks > 0) {
            explicitGraceTicks--;
        }
    }

    void beginGrace(int ticks) {
        // Keeps the larger value, so a short grace never cuts a longer one: with 40 left,
        // beginGrace(20) keeps 40.
        explicitGraceTicks = Math.max(explicitGraceTicks, ticks);
    }

    boolean hasExplicitGrace() {
        return explicitGraceTicks > 0;
    }

    boolean wasSuspendedByCombat() {
        return suspendedByCombat;
    }

    boolean hasSuspendedOrder() {
        return suspendedOrder != null;
    }

    void suspend(NpcOrderType order, @Nullable BlockPos destination, @Nullable Vec3 hold, boolean byCombat) {
        this.suspendedOrder = order;
        // Stores an immutable copy, so a mutable block position passed in cannot change the saved
        // destination later.
        this.suspendedDestination = destination == null ? null : destination.immutable();
        this.suspendedHold = hold;
        this.suspendedByCombat = byCombat;
    }

    /**
     * Marks the suspension as combat-caused without touching the saved order.
     */
    void markCombatSuspension() {
        this.suspendedByCombat = true;
    }

    void clearSuspension() {
        suspendedOrder = null;
        suspendedDestination = null;
        suspendedHold = null;
        suspendedByCombat = false;
    }

    @Nullable NpcOrderType suspendedOrderOr(@Nullable NpcOrderType fallback) {
        return suspendedOrder == null ? fallback : suspendedOrder;
    }

    /**
     * Combat may interrupt only once the grace countdown has reached zero.
     */
    boolean temporaryCombatMayInterrupt() {
        return explicitGraceTicks <= 0;
    }
}
