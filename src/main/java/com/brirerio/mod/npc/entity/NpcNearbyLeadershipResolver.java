/*
 * Finds the strongest leadership near a soldier, reporting a general ahead of the assigned
 * captain, and NONE when neither is near or on the client.
 */
package com.brirerio.mod.npc.entity;

import com.brirerio.mod.npc.core.NpcLeadershipPolicy;
import com.brirerio.mod.npc.core.NpcRank;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;

final class NpcNearbyLeadershipResolver {
    private NpcNearbyLeadershipResolver() {
    }

    /**
     * Grows the bounding box by 24 blocks horizontally and 12 vertically; squared-distance checks
     * then limit generals to 24 blocks and captains to 16. The first general of the same kingdom
     * and castle returns at once, so it outranks a captain found earlier. A captain counts only if
     * its UUID is the soldier's assigned captain, and with a null kingdom or castle no general
     * qualifies.
     */
    static NpcLeadershipPolicy.Strength resolve(MedievalSoldierEntity soldier) {
        if (!(soldier.level() instanceof ServerLevel serverWorld)) return NpcLeadershipPolicy.Strength.NONE;
        UUID ownKingdom = soldier.getNpcIdentity().getKingdomId();
        UUID ownCastle = soldier.getNpcIdentity().getCastleId();
        UUID assignedCaptain = soldier.getNpcIdentity().getCaptainId();
        var area = soldier.getBoundingBox().inflate(24.0, 12.0, 24.0);
        boolean captainPresent = false;
        for (MedievalSoldierEntity ally : serverWorld.getEntitiesOfClass(MedievalSoldierEntity.class, area,
                other -> other != soldier && other.isAlive())) {
            double distanceSq = soldier.distanceToSqr(ally);
            if (ally.getNpcRank() == NpcRank.GENERAL
                    && ownKingdom != null && ownKingdom.equals(ally.getNpcIdentity().getKingdomId())
                    && ownCastle != null && ownCastle.equals(ally.getNpcIdentity().getCastleId())
                    && distanceSq <= 24.0 * 24.0) {
                return NpcLeadershipPolicy.Strength.GENERAL;
            }
            if (ally.getNpcRank() == NpcRank.CAPTAIN
                    && assignedCaptain != null && assignedCaptain.equals(ally.getUUID())
                    && distanceSq <= 16.0 * 16.0) {
                captainPresent = true;
            }
        }
        return captainPresent ? NpcLeadershipPolicy.Strength.CAPTAIN : NpcLeadershipPolicy.Strength.NONE;
    }
}
