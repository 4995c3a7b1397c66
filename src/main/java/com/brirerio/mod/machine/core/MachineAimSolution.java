/*
 * Carries an aim's yaw and pitch plus a validity flag; INVALID holds zero angles.
 */
package com.brirerio.mod.machine.core;

public record MachineAimSolution(float yaw, float pitch, boolean valid) {
    public static final MachineAimSolution INVALID = new MachineAimSolution(0.0F, 0.0F, false);
}
