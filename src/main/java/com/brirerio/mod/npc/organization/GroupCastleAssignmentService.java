/*
 * Reassigns a command group to another castle, or detaches it from any castle, in one immediate
 * step with no march. The actor must own the group, and no castle transfer may be active. Once the
 * group manager accepts the new castle id, each listed soldier's garrison registration and
 * registry membership are rewritten. Soldier entities that are loaded anywhere on the server also
 * get their identity, home position and display name refreshed.
 */
package com.brirerio.mod.npc.organization;

import com.brirerio.mod.npc.entity.MedievalSoldierEntity;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

import org.jetbrains.annotations.Nullable;

public final class GroupCastleAssignmentService {

    private GroupCastleAssignmentService() {}

    public static boolean assignDirect(
            ServerLevel world,
            ServerPlayer actor,
            CommandGroupData group,
            @Nullable UUID targetCastleId) {

        if (world == null || actor == null || group == null
                || !actor.getUUID().equals(group.getOwnerId())
                || group.isCastleTransferActive()) {
            return false;
        }

        GarrisonManager garrisons = GarrisonManager.get(world);
        UUID oldCastleId = group.getCastleId();

        // Reassigning to the current castle counts as success and changes nothing; two null ids
        // also match here.
        if (Objects.equals(oldCastleId, targetCastleId)) {
            return true;
        }

        GarrisonData source = oldCastleId == null ? null : garrisons.get(oldCastleId);
        GarrisonData target = targetCastleId == null ? null : garrisons.get(targetCastleId);

        // With the checks below, a direct reassignment only goes through when the old castle does
        // not resolve to a garrison or the target id is null; a move between two existing
        // garrisons is refused.
        if (source != null && target != null) {
            return false;
        }

        if (source != null && !CastleAccessPolicy.canAdminister(world, actor, source)) {
            return false;
        }

        // A non-null target id must resolve and be administrable; an unknown id fails instead of
        // being treated as a detach.
        if (targetCastleId != null
                && (target == null
                || !CastleAccessPolicy.canAdminister(world, actor, target))) {
            return false;
        }

        CommandGroupManager groups = CommandGroupManager.get(world);

        // The group record changes first, and soldiers are touched only if the manager accepts it,
        // so a refusal leaves garrisons and the registry unchanged.
        if (!groups.assignGroupToCastle(group.getId(), actor.getUUID(), targetCastleId)) {
            return false;
        }

        SoldierRegistryManager registry = SoldierRegistryManager.get(world);

        for (UUID soldierId : group.getSoldierIds()) {
            if (oldCastleId != null) {
                // Unregistering uses the old id even when its garrison no longer resolves, so
                // stale registrations are still removed.
                garrisons.unregisterSoldier(oldCastleId, soldierId);
            }

            if (targetCastleId != null) {
                garrisons.registerSoldier(targetCastleId, soldierId);
            }

            registry.updateMembership(soldierId, actor.getUUID(), targetCastleId, group.getId());

            // Every server level is searched and the loop stops at the first match; unloaded
            // soldiers keep only the garrison and registry updates above.
            for (ServerLevel loadedWorld : world.getServer().getAllLevels()) {
                Entity entity = loadedWorld.getEntity(soldierId);

                if (entity instanceof MedievalSoldierEntity soldier) {
                    soldier.getNpcIdentity().setCastleId(targetCastleId);
                    soldier.getNpcIdentity().setSquadId(group.getId());
                    // Detaching clears the home position and shows "-" as the castle name.
                    soldier.setHomePosition(target == null ? null : target.getCenter());
                    soldier.applyCastleDisplayName(target == null ? "-" : target.getName());
                    soldier.markOrganizationDirty();
                    registry.update(soldier);
                    break;
                }
            }
        }

        return true;
    }
}
