/*
 * Decides which soldier leads a command group and keeps loaded soldiers in step with that choice.
 * assign and clear are owner actions that report a Result, while assignPromotedCaptainIfVacant and
 * clearOnCaptainDeath react to soldier events and report nothing. Every path checks the group in
 * CommandGroupManager, writes through setCaptain, and only after a successful write calls
 * synchronizeLoadedMembers. That last step copies the group's captain id onto member entities that
 * are currently loaded; unloaded members are not touched here.
 */
package com.brirerio.mod.npc.organization;

import com.brirerio.mod.npc.core.NpcRank;
import com.brirerio.mod.npc.entity.MedievalSoldierEntity;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

import org.jetbrains.annotations.Nullable;

/**
 * Controls the player-facing group leadership relation:
 * at most one captain per group.
 */
public final class CaptainAssignmentService {
    private CaptainAssignmentService() {}

    public enum Result { ASSIGNED, CLEARED, NO_PERMISSION, NOT_MEMBER, NOT_ELIGIBLE, INVALID }

    public static Result assign(ServerLevel level, UUID actorId, UUID groupId, UUID captainId) {
        // Null arguments fail before any manager lookup is made.
        if (level == null || actorId == null || groupId == null || captainId == null) return Result.INVALID;
        CommandGroupManager groups = CommandGroupManager.get(level);
        CommandGroupData group = groups.get(groupId);
        // An unknown group id and a group owned by someone else both give NO_PERMISSION, so
        // callers cannot tell the two apart.
        if (group == null || !actorId.equals(group.getOwnerId())) return Result.NO_PERMISSION;
        if (!group.getSoldierIds().contains(captainId)) return Result.NOT_MEMBER;
        SoldierRegistryData record = SoldierRegistryManager.get(level).get(captainId);
        // Eligibility needs a registry record owned by the actor and a castle matching the group's
        // (two null castles count as a match). The rank string must be exactly "captain", compared
        // case-sensitively.
        if (record == null || !actorId.equals(record.getOwnerId())
                || !Objects.equals(group.getCastleId(), record.getCastleId())
                || !"captain".equals(record.getRank())) {
            return Result.NOT_ELIGIBLE;
        }
        // A refused write from the manager gives INVALID, and no loaded member is changed.
        if (!groups.setCaptain(groupId, actorId, captainId)) return Result.INVALID;
        synchronizeLoadedMembers(level, group);
        return Result.ASSIGNED;
    }

    public static Result clear(ServerLevel level, UUID actorId, UUID groupId) {
        if (level == null || actorId == null || groupId == null) return Result.INVALID;
        CommandGroupManager groups = CommandGroupManager.get(level);
        CommandGroupData group = groups.get(groupId);
        if (group == null || !actorId.equals(group.getOwnerId())) return Result.NO_PERMISSION;
        // Clearing passes a null captain and needs no membership check, because only ownership
        // matters.
        if (!groups.setCaptain(groupId, actorId, null)) return Result.INVALID;
        synchronizeLoadedMembers(level, group);
        return Result.CLEARED;
    }

    /** Makes a newly promoted captain the group's captain when the slot is vacant. */
    public static void assignPromotedCaptainIfVacant(ServerLevel level, MedievalSoldierEntity promoted) {
        if (level == null || promoted == null || promoted.getNpcRank() != NpcRank.CAPTAIN) return;
        UUID groupId = promoted.getNpcIdentity().getSquadId();
        UUID ownerId = promoted.getNpcIdentity().getOwnerId();
        if (groupId == null || ownerId == null) return;
        CommandGroupData group = CommandGroupManager.get(level).get(groupId);
        // An existing captain is never replaced here, and the promoted soldier must already be
        // listed as a member of its squad's group.
        if (group == null || group.getCaptainId() != null || !group.getSoldierIds().contains(promoted.getUUID())) {
            return;
        }
        // The soldier's own owner id acts as the actor, so the manager's owner check runs against
        // the soldier's identity.
        if (CommandGroupManager.get(level).setCaptain(group.getId(), ownerId, promoted.getUUID())) {
            synchronizeLoadedMembers(level, group);
        }
    }

    /** A captain's death clears the group's leadership slot. */
    public static void clearOnCaptainDeath(ServerLevel level, MedievalSoldierEntity captain) {
        if (level == null || captain == null || captain.getNpcRank() != NpcRank.CAPTAIN) return;
        UUID groupId = captain.getNpcIdentity().getSquadId();
        UUID ownerId = captain.getNpcIdentity().getOwnerId();
        if (groupId == null || ownerId == null) return;
        CommandGroupData group = CommandGroupManager.get(level).get(groupId);
        // The slot is cleared only if the group still names this soldier, so a former captain's
        // death leaves a successor in place.
        if (group == null || !Objects.equals(group.getCaptainId(), captain.getUUID())) return;
        if (CommandGroupManager.get(level).setCaptain(group.getId(), ownerId, null)) {
            synchronizeLoadedMembers(level, group);
        }
    }

    public static void synchronizeLoadedMembers(ServerLevel level, CommandGroupData group) {
        if (level == null || group == null) return;
        @Nullable UUID captainId = group.getCaptainId();
        for (UUID memberId : group.getSoldierIds()) {
            Entity entity = level.getEntity(memberId);
            if (entity instanceof MedievalSoldierEntity soldier) {
                // The captain gets null so it never points at itself, and every other member gets
                // the captain id. After a clear the captain id is null, so all members get null.
                soldier.getNpcIdentity().setCaptainId(Objects.equals(memberId, captainId) ? null : captainId);
                // This flags the changed identity so the organization state is treated as
                // modified.
                soldier.markOrganizationDirty();
            }
        }
    }
}
