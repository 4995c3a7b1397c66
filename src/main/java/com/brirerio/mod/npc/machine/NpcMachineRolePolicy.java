/*
 * Maps NPC roles to the machine crew roles they may fill: cannoneers operate and load, engineers
 * operate and maintain, and a null role on either side permits nothing. It also says when a
 * cannoneer may draw virtual resources for a standard machine.
 */
package com.brirerio.mod.npc.machine;

import com.brirerio.mod.machine.core.MachineCrewRole;
import com.brirerio.mod.npc.core.NpcRole;

public final class NpcMachineRolePolicy {
    private NpcMachineRolePolicy() {
    }

    public static boolean canPerform(NpcRole npcRole, MachineCrewRole crewRole) {
        if (npcRole == null || crewRole == null) {
            return false;
        }
        return switch (crewRole) {
            case OPERATOR -> npcRole == NpcRole.CANNONEER || npcRole == NpcRole.ENGINEER;
            case LOADER -> npcRole == NpcRole.CANNONEER;
            case MAINTENANCE -> npcRole == NpcRole.ENGINEER;
        };
    }

    /**
     * Cannoneers operating or loading a standard machine may use virtual
     * resources instead of stock from a supply chest.
     */
    public static boolean mayUseVirtualStandardMachineResources(NpcRole npcRole,
            MachineCrewRole role) {
        return npcRole == NpcRole.CANNONEER
                && (role == MachineCrewRole.OPERATOR || role == MachineCrewRole.LOADER);
    }
}
