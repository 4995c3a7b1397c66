/*
 * Bundles crew cycle-time and aim-spread multipliers with a flag for virtual standard resources;
 * DEFAULT is neutral.
 */
package com.brirerio.mod.machine.core;

public record MachineCrewWorkContext(
        double cycleTimeMultiplier,
        float aimSpreadMultiplier,
        boolean mayUseVirtualStandardResources
) {
    public static final MachineCrewWorkContext DEFAULT = new MachineCrewWorkContext(1.0D, 1.0F, false);

    public MachineCrewWorkContext {
        // Both multipliers are clamped to 0.25 through 2.0, so 3.0 becomes 2.0 and 0.1 becomes
        // 0.25.
        cycleTimeMultiplier = Math.max(0.25D, Math.min(2.0D, cycleTimeMultiplier));
        aimSpreadMultiplier = Math.max(0.25F, Math.min(2.0F, aimSpreadMultiplier));
    }
}
