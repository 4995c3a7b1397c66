/*
 * Decides whether a soldier NPC is fit for machine crew work: it must be alive, present in the
 * world, awake and above a health floor. The role is only checked for null.
 */
package com.brirerio.mod.npc.machine;

import com.brirerio.mod.machine.core.MachineCrewRole;
import com.brirerio.mod.npc.entity.MedievalSoldierEntity;

public final class NpcMachineCrewReadinessPolicy {
    private NpcMachineCrewReadinessPolicy() {
    }

    public static boolean canWork(MedievalSoldierEntity npc, MachineCrewRole role) {
        if (npc == null || role == null || !npc.isAlive() || npc.isRemoved()) {
            return false;
        }
        // The floor is 15% of max health but at least 2: max 20 gives 3 and max 10 gives 2, and
        // health at or below it blocks work.
        if (npc.getHealth() <= Math.max(2.0f, npc.getMaxHealth() * 0.15f)) {
            return false;
        }
        return !npc.isSleeping();
    }
}
