/*
 * Hands a captain and its whole group to another player. preview checks that the captain is alive,
 * has the CAPTAIN rank, can be controlled personally by the current owner, and sits in a group
 * that owner holds. It then reports the group's id, name and listed size. transfer reruns preview,
 * asks CommandGroupManager to detach the group to the new owner, rewrites every member's registry
 * entry, and then resets loaded members in all dimensions.
 */
package com.brirerio.mod.npc.organization;

import com.brirerio.mod.npc.core.NpcRank;
import com.brirerio.mod.npc.entity.MedievalSoldierEntity;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

import org.jetbrains.annotations.Nullable;

/** Builds and commits the "captain brings its group" transfer. */
public final class CaptainGroupTransferService {
    private CaptainGroupTransferService() {}

    /**
     * memberCount counts the listed ids, including soldiers that are unloaded or dead.
     */
    public record Preview(UUID groupId, String groupName, int memberCount) {}

    @Nullable
    public static Preview preview(ServerLevel level, MedievalSoldierEntity captain, ServerPlayer currentOwner) {
        // Any failed precondition returns null, and transfer relies on that null to refuse.
        if (level == null || captain == null || currentOwner == null
                || !captain.isAlive() || captain.getNpcRank() != NpcRank.CAPTAIN
                || !SoldierControlPolicy.canPersonallyControl(currentOwner, captain)) {
            return null;
        }
        UUID groupId = captain.getNpcIdentity().getSquadId();
        if (groupId == null) return null;
        CommandGroupData group = CommandGroupManager.get(level).get(groupId);
        // The group must belong to the current owner and must list the captain as a member.
        if (group == null
                || !group.getOwnerId().equals(currentOwner.getUUID())
                || !group.getSoldierIds().contains(captain.getUUID())) {
            return null;
        }
        return new Preview(group.getId(), group.getName(), group.getSoldierIds().size());
    }

    /**
     * Commits the transfer only when a valid preview can be built for the captain
     * and the new owner differs from the current one.
     */
    public static boolean transfer(ServerLevel level, MedievalSoldierEntity captain,
                                   ServerPlayer currentOwner, ServerPlayer newOwner) {
        Preview preview = preview(level, captain, currentOwner);
        // preview has already rejected a null currentOwner, so comparing its UUID is safe here.
        // Handing the group to the same player returns false.
        if (preview == null || newOwner == null || currentOwner.getUUID().equals(newOwner.getUUID())) return false;
        CommandGroupManager groups = CommandGroupManager.get(level);
        CommandGroupData originalGroup = groups.get(preview.groupId());
        if (originalGroup == null) return false;
        // Membership is copied before the detach call, so the loops below work on the members as
        // they were when the transfer began.
        Set<UUID> transferredIds = new LinkedHashSet<>(originalGroup.getSoldierIds());

        UUID targetGroupId = groups.transferCaptainGroupDetached(
                originalGroup.getId(), currentOwner.getUUID(), newOwner.getUUID(), captain.getUUID());
        // A null target id means the manager refused, and nothing has been changed up to this
        // point.
        if (targetGroupId == null) return false;

        SoldierRegistryManager registry = SoldierRegistryManager.get(level);
        for (UUID soldierId : transferredIds) {
            // Every member in the copy is rewritten in the registry with the new owner and target
            // group, whether it is loaded or not.
            registry.updateMembership(soldierId, newOwner.getUUID(), null, targetGroupId);
        }
        // All levels are scanned because members can be loaded in any dimension.
        for (ServerLevel serverLevel : level.getServer().getAllLevels()) {
            for (UUID soldierId : transferredIds) {
                Entity entity = serverLevel.getEntity(soldierId);
                if (!(entity instanceof MedievalSoldierEntity transferred) || !transferred.isAlive()) continue;
                // Loaded soldiers drop their old home, castle name and machine claim.
                groups.reconcileMembership(transferred);
                transferred.setHomePosition(null);
                transferred.applyCastleDisplayName("-");
                SoldierTransferService.releaseLoadedMachineClaim(serverLevel, transferred, soldierId);
                transferred.markOrganizationDirty();
                // The registry is updated last, so it records the entity state after the reset.
                registry.update(transferred);
            }
        }
        return true;
    }
}
