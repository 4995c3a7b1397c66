/*
 * Restores a soldier's garrison membership when the soldier names a castle whose garrison exists
 * but does not list it. The soldier is registered only if the garrison owner is the soldier's
 * owner, or if the soldier's command group belongs to that castle and owner and lists the soldier.
 * Only living soldiers in a server level are checked.
 */
package com.brirerio.mod.npc.entity;

import com.brirerio.mod.npc.organization.CommandGroupData;
import com.brirerio.mod.npc.organization.CommandGroupManager;
import com.brirerio.mod.npc.organization.GarrisonData;
import com.brirerio.mod.npc.organization.GarrisonManager;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;

/** Re-registers a soldier with its assigned garrison when the garrison owner or its command group confirms the assignment. */
final class MedievalSoldierGarrisonMembershipPolicy {
    private MedievalSoldierGarrisonMembershipPolicy() {}

    static void validateCastleAssignment(MedievalSoldierEntity soldier) {
        if (!soldier.isAlive() || !(soldier.level() instanceof ServerLevel serverWorld)) return;
        UUID castleId = soldier.getNpcIdentity().getCastleId();
        GarrisonData assignedGarrison = castleId == null ? null : GarrisonManager.get(serverWorld).get(castleId);
        // Nothing to do when no castle is named, the garrison no longer exists, or the soldier is
        // already listed.
        if (castleId == null || assignedGarrison == null || assignedGarrison.getSoldierIds().contains(soldier.getUUID())) return;
        UUID ownerId = soldier.getNpcIdentity().getOwnerId();
        CommandGroupData group = CommandGroupManager.get(serverWorld).get(soldier.getNpcIdentity().getSquadId());
        boolean groupConfirmsMembership = group != null
                && castleId.equals(group.getCastleId())
                && group.getOwnerId().equals(ownerId)
                && group.getSoldierIds().contains(soldier.getUUID());
        if (assignedGarrison.getOwnerId().equals(ownerId) || groupConfirmsMembership) {
            GarrisonManager.get(serverWorld).registerSoldier(castleId, soldier.getUUID());
        }
    }
}
