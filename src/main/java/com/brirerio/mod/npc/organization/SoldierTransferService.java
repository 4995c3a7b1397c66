/*
 * Hands a living soldier from its current owner to another player. After checking that the giver
 * personally controls the soldier, transfer removes it from command groups, clears its squad,
 * captain, castle, formation slot and home, and releases its machine claims. Only then does it set
 * the new owner and the new owner's kingdom and push the result into the soldier registry. Any
 * failed check returns false before anything is changed.
 */
package com.brirerio.mod.npc.organization;

import com.brirerio.mod.machine.control.BrireRioOperable;
import com.brirerio.mod.npc.entity.MedievalSoldierEntity;
import com.brirerio.mod.npc.machine.NpcMachineAssignmentService;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public final class SoldierTransferService {
    private SoldierTransferService() {}

    public static boolean transfer(ServerLevel world, MedievalSoldierEntity soldier, ServerPlayer currentOwner, ServerPlayer newOwner) {
        if (world == null || soldier == null || currentOwner == null || newOwner == null) {
            return false;
        }
        // A transfer to the same player is refused.
        if (!soldier.isAlive() || currentOwner.getUUID().equals(newOwner.getUUID())) {
            return false;
        }
        if (!SoldierControlPolicy.canPersonallyControl(currentOwner, soldier)) {
            return false;
        }

        UUID soldierId = soldier.getUUID();
        // Group membership is removed while the soldier id still refers to the old organisation,
        // before its identity fields are cleared.
        CommandGroupManager.get(world).removeSoldierEverywhere(soldierId);

        soldier.getNpcIdentity().setSquadId(null);
        soldier.getNpcIdentity().setCaptainId(null);
        soldier.getNpcIdentity().setCastleId(null);
        soldier.setFormationSlot(-1);
        soldier.setHomePosition(null);
        soldier.applyCastleDisplayName("-");

        // Claims on nearby loaded machines are released before the assignment service state is
        // cleared, so no machine stays marked as operated by this soldier.
        releaseLoadedMachineClaim(world, soldier, soldierId);
        NpcMachineAssignmentService.clear(soldier);

        soldier.getNpcIdentity().setOwnerId(newOwner.getUUID());
        KingdomData newOwnerKingdom = KingdomManager.get(world).findByMember(newOwner.getUUID());
        // A new owner who belongs to no kingdom leaves the soldier with a null kingdom id.
        soldier.getNpcIdentity().setKingdomId(newOwnerKingdom == null ? null : newOwnerKingdom.getId());
        soldier.markOrganizationDirty();
        // The registry is refreshed last, so one update records the cleared castle and group
        // together with the new owner.
        SoldierRegistryManager.get(world).update(soldier);
        return true;
    }

    public static void releaseLoadedMachineClaim(ServerLevel world, MedievalSoldierEntity soldier, UUID soldierId) {
        // Only loaded entities within 64 blocks of the soldier's bounding box are scanned; a
        // machine claimed by the soldier farther away is not released here.
        for (Entity entity : world.getEntities((Entity) null, soldier.getBoundingBox().inflate(64.0))) {
            if (entity instanceof BrireRioOperable machine && machine.brireRio$isOperatedBy(soldierId)) {
                machine.brireRio$release(soldierId);
            }
        }
    }
}
