/*
 * Decides whether one soldier should treat another as friendly.
 */
package com.brirerio.mod.npc.entity;

import com.brirerio.mod.npc.organization.DragonKnightArmyService;
import com.brirerio.mod.npc.organization.KingdomRelationPolicy;

import java.util.UUID;

final class NpcFriendlyFirePolicy {
    private NpcFriendlyFirePolicy() {
    }

    /**
     * Null or self counts as friendly, dragon knight hostility in either direction makes the two
     * enemies, and a shared non-null owner makes them friends. If both kingdoms are known on the
     * server, the kingdom relation alone decides; otherwise they are friendly only when they share
     * a non-null castle. For example, two soldiers with different owners and one kingdom unset
     * fall through to the castle comparison.
     */
    static boolean isFriendly(MedievalSoldierEntity soldier, MedievalSoldierEntity other) {
        if (other == null || other == soldier) return true;
        if (DragonKnightArmyService.hostileTo(soldier, other)
                || DragonKnightArmyService.hostileTo(other, soldier)) {
            return false;
        }
        UUID owner = soldier.getNpcIdentity().getOwnerId();
        UUID otherOwner = other.getNpcIdentity().getOwnerId();
        if (owner != null && owner.equals(otherOwner)) return true;
        UUID kingdom = soldier.getNpcIdentity().getKingdomId();
        UUID otherKingdom = other.getNpcIdentity().getKingdomId();
        if (soldier.level() instanceof net.minecraft.server.level.ServerLevel serverWorld
                && kingdom != null && otherKingdom != null) {
            return KingdomRelationPolicy.areFriendly(serverWorld, kingdom, otherKingdom);
        }
        UUID castle = soldier.getNpcIdentity().getCastleId();
        UUID otherCastle = other.getNpcIdentity().getCastleId();
        return castle != null && castle.equals(otherCastle);
    }
}
