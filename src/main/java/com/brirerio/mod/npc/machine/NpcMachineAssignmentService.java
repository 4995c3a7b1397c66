/*
 * Checks, records and tears down the link between a soldier NPC and an operable machine entity,
 * and manages the machine's operator claim. validate runs quick local checks before handing off to
 * the audit, and canAssign, assign and tryClaimOperator all pass through it. Machines are looked
 * up by the stored id only on a server level. On any other level the lookup methods return false,
 * and clearing skips the machine callbacks but still wipes the soldier's record.
 */
package com.brirerio.mod.npc.machine;

import com.brirerio.mod.machine.control.BrireRioOperable;
import com.brirerio.mod.machine.core.MachineCrewRole;
import com.brirerio.mod.npc.entity.MedievalSoldierEntity;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

public final class NpcMachineAssignmentService {
    private NpcMachineAssignmentService() {
    }

    public static NpcMachineAssignmentAudit.Result validate(
            MedievalSoldierEntity soldier,
            BrireRioOperable machine,
            MachineCrewRole crewRole
    ) {
        // Any null argument, or a dead or removed soldier, is rejected as INVALID_REFERENCE before
        // the audit runs.
        if (soldier == null || machine == null || crewRole == null || soldier.isRemoved() || !soldier.isAlive()) {
            return NpcMachineAssignmentAudit.Result.INVALID_REFERENCE;
        }
        Entity entity = machine.asEntity();
        // The machine must still exist and share the soldier's level, so a machine in another
        // level is rejected here.
        if (entity == null || entity.isRemoved() || entity.level() != soldier.level()) {
            return NpcMachineAssignmentAudit.Result.INVALID_REFERENCE;
        }
        return NpcMachineAssignmentAudit.validate(soldier, machine, crewRole);
    }

    public static boolean canAssign(
            MedievalSoldierEntity soldier,
            BrireRioOperable machine,
            MachineCrewRole crewRole
    ) {
        return validate(soldier, machine, crewRole) == NpcMachineAssignmentAudit.Result.OK;
    }

    public static boolean assign(
            MedievalSoldierEntity soldier,
            BrireRioOperable machine,
            MachineCrewRole crewRole
    ) {
        if (!canAssign(soldier, machine, crewRole)) {
            return false;
        }
        // Only the soldier's side is recorded; the machine's operator claim is taken separately
        // through tryClaimOperator.
        soldier.brireRio$assignMachine(machine.asEntity().getUUID(), crewRole);
        return true;
    }

    public static boolean isAssignedToLoadedStationaryMachine(MedievalSoldierEntity soldier) {
        // Returns false when no entity with the id is found in this level or when the machine is
        // mobile.
        if (soldier == null || !(soldier.level() instanceof ServerLevel world)) {
            return false;
        }
        UUID machineId = soldier.brireRio$getAssignedMachineId();
        if (machineId == null) {
            return false;
        }
        Entity entity = world.getEntity(machineId);
        return entity instanceof BrireRioOperable operable && !operable.brireRio$isMobile();
    }

    public static void releaseOperatorClaim(MedievalSoldierEntity soldier) {
        if (soldier == null) {
            return;
        }
        UUID machineId = soldier.brireRio$getAssignedMachineId();
        MachineCrewRole role = soldier.brireRio$getAssignedMachineCrewRole();
        // Only an OPERATOR assignment can hold a claim, and the release happens only if this
        // soldier is the current operator, so another NPC's claim is left alone.
        if (machineId == null || role != MachineCrewRole.OPERATOR || !(soldier.level() instanceof ServerLevel world)) {
            return;
        }
        Entity entity = world.getEntity(machineId);
        if (entity instanceof BrireRioOperable operable
                && operable.brireRio$isOperatedBy(soldier.getUUID())) {
            operable.brireRio$release(soldier.getUUID());
        }
    }

    public static void clear(MedievalSoldierEntity soldier) {
        if (soldier == null) {
            return;
        }
        UUID machineId = soldier.brireRio$getAssignedMachineId();
        // The machine is notified before the claim is released and before the soldier's record is
        // wiped, because both later steps need the stored machine id.
        if (machineId != null && soldier.level() instanceof ServerLevel world) {
            Entity entity = world.getEntity(machineId);
            if (entity instanceof BrireRioOperable operable) {
                operable.brireRio$onNpcAssignmentCleared(soldier);
            }
        }
        releaseOperatorClaim(soldier);
        soldier.brireRio$clearMachineAssignment();
    }

    public static boolean tryClaimOperator(MedievalSoldierEntity soldier, BrireRioOperable machine) {
        if (!canAssign(soldier, machine, MachineCrewRole.OPERATOR)) {
            return false;
        }
        // Passing validation is not enough: the soldier must already be assigned to this exact
        // machine as operator.
        if (!soldier.brireRio$isAssignedTo(machine.asEntity().getUUID(), MachineCrewRole.OPERATOR)) {
            return false;
        }
        // A claim this soldier already holds counts as success without claiming again.
        return machine.brireRio$isOperatedBy(soldier.getUUID()) || machine.brireRio$claim(soldier);
    }
}
