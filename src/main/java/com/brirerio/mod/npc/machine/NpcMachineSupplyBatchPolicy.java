/*
 * Gives a fixed maintenance batch size of four ingots for NPC machine supply.
 */
package com.brirerio.mod.npc.machine;

public final class NpcMachineSupplyBatchPolicy {
    private NpcMachineSupplyBatchPolicy() {
    }

    public static int maintenanceIngots() {
        return 4;
    }
}
