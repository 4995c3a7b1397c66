/*
 * Collects the loaded soldiers a commander can reach by relaying an order through a general.
 * First, a living general with the same owner and castle must stand within direct range of the
 * commander's position; without one, the result is empty. Then each command group of that owner
 * and castle whose captain is loaded, alive, of CAPTAIN rank and assigned to the group's squad
 * adds its loaded, living members whose owner, castle and squad all match. Members are not checked
 * for distance.
 */
package com.brirerio.mod.npc.organization;

import com.brirerio.mod.npc.core.NpcRank;
import com.brirerio.mod.npc.entity.MedievalSoldierEntity;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class GeneralCommandRelayService {
    private GeneralCommandRelayService() {
    }

    public static Set<MedievalSoldierEntity> collectLoadedRelayedMembers(ServerLevel world,
                                                                          UUID ownerId,
                                                                          Vec3 commanderPos,
                                                                          double directRange,
                                                                          UUID castleId,
                                                                          Collection<CommandGroupData> groups) {
        // LinkedHashSet keeps group order and lists a soldier once, even if it appears in several
        // groups.
        Set<MedievalSoldierEntity> result = new LinkedHashSet<>();
        // Any null argument gives an empty set rather than an exception.
        if (world == null || ownerId == null || commanderPos == null || castleId == null || groups == null) return result;

        // Ranges below one block are raised to one: a directRange of 0.5 gives a maxSq of 1.0, and
        // 20 gives 400.
        double maxSq = Math.max(1.0, directRange) * Math.max(1.0, directRange);

        MedievalSoldierEntity general = findReachableGeneral(world, ownerId, castleId, commanderPos, maxSq);

        if (general == null) return result;

        for (CommandGroupData group : groups) {
            if (group == null) continue;
            if (!ownerId.equals(group.getOwnerId())) continue;
            if (!Objects.equals(castleId, group.getCastleId())) continue;

            UUID captainId = group.getCaptainId();
            if (captainId == null) continue;

            Entity captainEntity = world.getEntity(captainId);
            if (!(captainEntity instanceof MedievalSoldierEntity captain)) continue;
            if (!captain.isAlive()) continue;
            if (captain.getNpcRank() != NpcRank.CAPTAIN) continue;
            if (!ownerId.equals(captain.getNpcIdentity().getOwnerId())) continue;
            if (!Objects.equals(castleId, captain.getNpcIdentity().getCastleId())) continue;
            // The captain must belong to this group's squad, so a captain now in another squad
            // relays nothing for this group.
            if (!Objects.equals(group.getId(), captain.getNpcIdentity().getSquadId())) continue;

            for (UUID memberId : group.getSoldierIds()) {
                Entity entity = world.getEntity(memberId);
                if (!(entity instanceof MedievalSoldierEntity member)) continue;
                if (!member.isAlive()) continue;
                if (!ownerId.equals(member.getNpcIdentity().getOwnerId())) continue;
                if (!Objects.equals(castleId, member.getNpcIdentity().getCastleId())) continue;
                // Members still listed in the group but now in another squad, owner or castle are
                // skipped.
                if (!Objects.equals(group.getId(), member.getNpcIdentity().getSquadId())) continue;
                result.add(member);
            }
        }

        return result;
    }


    /**
     * Returns the first matching general in range, not the nearest one.
     */
    private static MedievalSoldierEntity findReachableGeneral(ServerLevel world,
                                                              UUID ownerId,
                                                              UUID castleId,
                                                              Vec3 commanderPos,
                                                              double maxSq) {
        for (MedievalSoldierEntity candidate : world.getEntitiesOfClass(
                MedievalSoldierEntity.class,
                new AABB(commanderPos, commanderPos).inflate(Math.sqrt(maxSq)),
                soldier -> soldier.isAlive()
                        && soldier.getNpcRank() == NpcRank.GENERAL
                        && ownerId.equals(soldier.getNpcIdentity().getOwnerId())
                        && Objects.equals(castleId, soldier.getNpcIdentity().getCastleId())
        )) {
            if (candidate.distanceToSqr(commanderPos) <= maxSq) return candidate;
        }
        return null;
    }
}
