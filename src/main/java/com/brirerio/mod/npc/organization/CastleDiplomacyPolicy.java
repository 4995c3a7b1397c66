/*
 * Decides from the kingdoms owning a castle and a player whether that player may use the castle's
 * infrastructure or try to conquer it, relying on KingdomRelationPolicy for relations.
 */
package com.brirerio.mod.npc.organization;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;

import org.jetbrains.annotations.Nullable;

public final class CastleDiplomacyPolicy {
    private CastleDiplomacyPolicy() {
    }

    public static boolean mayUseFriendlyInfrastructure(ServerLevel world, @Nullable UUID castleKingdom,
            @Nullable UUID playerKingdom) {
        // A missing kingdom on either side means not friendly.
        return castleKingdom != null && playerKingdom != null
                && KingdomRelationPolicy.areFriendly(world, castleKingdom, playerKingdom);
    }

    public static boolean mayAttemptConquest(ServerLevel world, @Nullable UUID castleKingdom,
            @Nullable UUID playerKingdom) {
        // A player without a kingdom may never attempt conquest, but a castle without a kingdom is
        // open to any player who has one.
        if (playerKingdom == null) return false;
        if (castleKingdom == null) return true;
        KingdomRelation relation = KingdomRelationPolicy.relation(world, castleKingdom, playerKingdom);
        // Any other relation blocks conquest.
        return relation == KingdomRelation.NEUTRAL || relation == KingdomRelation.WAR;
    }
}
