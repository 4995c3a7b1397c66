/*
 * Lists the crew action states, IDLE through MAINTAIN, as plain constants.
 */
package com.brirerio.mod.machine.core;

public enum MachineCrewAction {
    IDLE,
    LOAD,
    AIM,
    IGNITE,
    FIRE,
    MAINTAIN
}
