/*
 * Gives players entry points into diplomacy. Each resolves the acting player's kingdom through
 * KingdomManager membership and delegates to KingdomDiplomacyManager. Only setStance checks a
 * permission.
 */
package com.brirerio.mod.npc.organization;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.Nullable;

public final class KingdomDiplomacyService {

    private KingdomDiplomacyService() {
    }

    /**
     * The actor must belong to a kingdom, and the target must exist and be a different kingdom.
     * Per KingdomData, only the king and officers hold MANAGE_DIPLOMACY. Only the actor kingdom's
     * side changes, and a call that changes nothing also returns false.
     */
    public static boolean setStance(ServerPlayer actor, UUID targetKingdomId, KingdomDiplomacyStance stance) {
        if (actor == null || targetKingdomId == null || stance == null) {
            return false;
        }
        KingdomManager kingdoms = KingdomManager.get(actor.serverLevel());
        KingdomData source = kingdoms.findByMember(actor.getUUID());
        KingdomData target = kingdoms.get(targetKingdomId);
        if (source == null || target == null || source.getId().equals(target.getId())) {
            return false;
        }
        if (!source.hasPermission(actor.getUUID(), KingdomPermission.MANAGE_DIPLOMACY)) {
            return false;
        }
        return KingdomDiplomacyManager.get(actor.serverLevel()).setStance(source.getId(), target.getId(), stance);
    }

    @Nullable
    public static KingdomDiplomacyStance getOwnStance(ServerPlayer actor, UUID targetKingdomId) {
        if (actor == null || targetKingdomId == null) {
            return null;
        }
        KingdomData source = KingdomManager.get(actor.serverLevel()).findByMember(actor.getUUID());
        if (source == null) {
            return null;
        }
        return KingdomDiplomacyManager.get(actor.serverLevel()).getStance(source.getId(), targetKingdomId);
    }

    /**
     * A player without a kingdom is treated as neutral toward everyone.
     */
    public static KingdomRelation getEffectiveRelation(ServerPlayer actor, UUID targetKingdomId) {
        if (actor == null || targetKingdomId == null) {
            return KingdomRelation.NEUTRAL;
        }
        KingdomData source = KingdomManager.get(actor.serverLevel()).findByMember(actor.getUUID());
        if (source == null) {
            return KingdomRelation.NEUTRAL;
        }
        return KingdomDiplomacyManager.get(actor.serverLevel()).getEffectiveRelation(source.getId(), targetKingdomId);
    }
}
