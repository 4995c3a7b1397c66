/*
 * Validates a proposed crew assignment of an NPC to a machine, returning the first failing check
 * as a Result.
 */
package com.brirerio.mod.npc.machine;

import com.brirerio.mod.machine.control.BrireRioOperable;
import com.brirerio.mod.machine.core.MachineCrewRole;
import com.brirerio.mod.npc.entity.MedievalSoldierEntity;

/**
 * Checks that the machine supports the crew role and that the NPC's class may
 * perform it.
 */
public final class NpcMachineAssignmentAudit {
    private NpcMachineAssignmentAudit() {
    }

    public enum Result {
        OK,
        INVALID_REFERENCE,
        UNSUPPORTED_ROLE,
        WRONG_NPC_CLASS
    }

    public static Result validate(MedievalSoldierEntity npc,
                                  BrireRioOperable machine,
                                  MachineCrewRole role) {
        // Any null argument short-circuits before either policy is consulted.
        if (npc == null || machine == null || role == null) {
            return Result.INVALID_REFERENCE;
        }
        // Machine support is checked before the NPC's class, so an unsupported role reports
        // UNSUPPORTED_ROLE even when the class check would also fail.
        if (!machine.brireRio$supportsCrewRole(role)) {
            return Result.UNSUPPORTED_ROLE;
        }
        if (!NpcMachineRolePolicy.canPerform(npc.getNpcRole(), role)) {
            return Result.WRONG_NPC_CLASS;
        }
        return Result.OK;
    }
}
