/*
 * Lists the seven kinds of target a profile can accept.
 */
package com.brirerio.mod.machine.core;

public enum MachineTargetCategory {
    INFANTRY,
    CAVALRY,
    SIEGE_WEAPONS,
    FORTIFICATIONS,
    LARGE_TARGETS,
    AIR_TARGETS,
    SHIPS
}
