/*
 * Answers relation questions between two kingdom IDs by reading the effective relation from the
 * world's KingdomDiplomacyManager.
 */
package com.brirerio.mod.npc.organization;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;

import org.jetbrains.annotations.Nullable;

public final class KingdomRelationPolicy {
    private KingdomRelationPolicy() {}

    public static KingdomRelation relation(ServerLevel world, @Nullable UUID a, @Nullable UUID b) {
        return KingdomDiplomacyManager.get(world).getEffectiveRelation(a, b);
    }

    /**
     * The same kingdom and allies count as friendly, while NEUTRAL counts as neither friendly nor
     * hostile.
     */
    public static boolean areFriendly(ServerLevel world, @Nullable UUID a, @Nullable UUID b) {
        KingdomRelation relation = relation(world, a, b);
        return relation == KingdomRelation.SAME_KINGDOM || relation == KingdomRelation.ALLIED;
    }

    /**
     * Only WAR counts as hostile.
     */
    public static boolean areHostile(ServerLevel world, @Nullable UUID a, @Nullable UUID b) {
        return relation(world, a, b) == KingdomRelation.WAR;
    }
}
