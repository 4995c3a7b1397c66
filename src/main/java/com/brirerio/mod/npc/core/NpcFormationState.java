/*
 * Holds one unit's mutable formation data: its slot, a timed assembly point, a temporary release
 * with a reassembly delay, a spacing factor and an optional facing. tick() counts down both timers
 * and drops the assembly point once its ticks have run out. NaN marks an unset facing, and the
 * callers pass a fallback through resolveFacingYaw.
 */
package com.brirerio.mod.npc.core;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/** Per-unit formation state: slot, assembly target, temporary release, spacing and facing. */
public final class NpcFormationState {

    /**
     * -1 means no slot, and setSlot turns any lower value into -1.
     */
    private int slot = -1;
    @Nullable
    private Vec3 assemblyTarget;
    private int assemblyTicks;
    private boolean temporarilyReleased;
    private int reassembleDelay;
    private double spacingMultiplier = 1.0D;
    private float facingYaw = Float.NaN;

    public int getSlot() {
        return this.slot;
    }

    public void setSlot(int slot) {
        this.slot = Math.max(-1, slot);
    }

    @Nullable
    public Vec3 getAssemblyTarget() {
        return this.assemblyTarget;
    }

    public int getAssemblyTicks() {
        return this.assemblyTicks;
    }

    public void assembleAt(Vec3 target, int ticks) {
        this.assemblyTarget = target;
        this.assemblyTicks = Math.max(0, ticks);
    }

    public void clearAssembly() {
        this.assemblyTarget = null;
        this.assemblyTicks = 0;
    }

    public void tick() {
        // After assembleAt(t, 2), the first two ticks count down to 0 and the third tick clears
        // the target.
        if (this.assemblyTicks > 0) {
            this.assemblyTicks--;
        } else {
            this.assemblyTarget = null;
        }
        if (this.reassembleDelay > 0) {
            this.reassembleDelay--;
        }
    }

    public boolean isTemporarilyReleased() {
        return this.temporarilyReleased;
    }

    /** Ticks remaining on the reassemble delay set by a temporary release. */
    public int getReassembleDelay() {
        return this.reassembleDelay;
    }

    public void releaseTemporarily(int reassembleDelay) {
        // tick() counts the delay down but never clears the flag; only clearTemporaryRelease does.
        this.temporarilyReleased = true;
        this.reassembleDelay = Math.max(0, reassembleDelay);
    }

    public void clearTemporaryRelease() {
        this.temporarilyReleased = false;
        this.reassembleDelay = 0;
    }

    public double getSpacingMultiplier() {
        // The only setter clamps to 0.7 to 1.4 and the default is 1.0, so the wider range here
        // never changes a stored value.
        return Mth.clamp(this.spacingMultiplier, 0.65D, 1.45D);
    }

    public void setSpacingMultiplier(double spacingMultiplier) {
        this.spacingMultiplier = Mth.clamp(spacingMultiplier, 0.7D, 1.4D);
    }

    public float resolveFacingYaw(float fallback) {
        return Float.isNaN(this.facingYaw) ? fallback : this.facingYaw;
    }

    public void setFacingYaw(float yaw) {
        // Normalises to the range -180 to 180: 270 is stored as -90.
        this.facingYaw = Mth.wrapDegrees(yaw);
    }

    public boolean hasFacingYaw() {
        return !Float.isNaN(this.facingYaw);
    }

    public float getFacingYaw() {
        // Returns NaN while unset; check hasFacingYaw or use resolveFacingYaw.
        return this.facingYaw;
    }
}
