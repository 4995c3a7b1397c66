/*
 * Holds one pending mount target on a countdown: begin stores the vehicle id with 200 ticks, each
 * tick spends one, and reaching zero clears the request.
 */
package com.brirerio.mod.npc.entity;

import java.util.UUID;

/** Stores a short-lived request to mount a target vehicle. */
final class MedievalSoldierMountCommandState {

    private UUID targetVehicleId;
    private int remainingTicks;
    MedievalSoldierMountCommandState() {
    }

    boolean active() {
        return this.targetVehicleId != null
                && this.remainingTicks > 0;
    }

    UUID targetVehicleId() {
        return this.targetVehicleId;
    }

    void begin(UUID vehicleId) {
        this.targetVehicleId = vehicleId;
        // A repeat call replaces the target and restarts the full countdown.
        this.remainingTicks = 200;
    }

    void tick() {
        if (this.remainingTicks > 0) {
            this.remainingTicks--;
        }
        // Also runs when nothing was counted down, resetting any leftover state.
        if (this.remainingTicks <= 0) {
            clear();
        }
    }

    void clear() {
        this.targetVehicleId = null;
        this.remainingTicks = 0;
    }
}
