/*
 * Authorization checks for castles. A castle with no kingdom answers only to its owner. A kingdom
 * castle defers to KingdomManager for membership or for one specific KingdomPermission. Null
 * arguments and an unknown kingdom id both deny.
 */
package com.brirerio.mod.npc.organization;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/** Kingdom-aware castle authorisation checks. */
public final class CastleAccessPolicy {
    private CastleAccessPolicy() {}

    public static boolean isKingdomMember(ServerLevel level, ServerPlayer player, GarrisonData castle) {
        if (level == null || player == null || castle == null) return false;
        UUID kingdomId = castle.getKingdomId();
        // Without a kingdom, the owner is the only member; being a member of some other kingdom
        // does not count.
        if (kingdomId == null) return castle.getOwnerId().equals(player.getUUID());
        KingdomData kingdom = KingdomManager.get(level).get(kingdomId);
        // A kingdom id that no longer resolves denies access instead of falling back to the owner.
        return kingdom != null && kingdom.isMember(player.getUUID());
    }

    public static boolean canAdminister(ServerLevel level, ServerPlayer player, GarrisonData castle) {
        if (level == null || player == null || castle == null) return false;
        UUID kingdomId = castle.getKingdomId();
        if (kingdomId == null) return castle.getOwnerId().equals(player.getUUID());
        KingdomData kingdom = KingdomManager.get(level).get(kingdomId);
        // Administration needs ADMINISTER_CASTLE, and membership alone is not enough.
        return kingdom != null && kingdom.hasPermission(player.getUUID(), KingdomPermission.ADMINISTER_CASTLE);
    }

    public static boolean canRecruit(ServerLevel level, ServerPlayer player, GarrisonData castle) {
        if (level == null || player == null || castle == null) return false;
        UUID kingdomId = castle.getKingdomId();
        if (kingdomId == null) return castle.getOwnerId().equals(player.getUUID());
        KingdomData kingdom = KingdomManager.get(level).get(kingdomId);
        // Recruiting needs the separate RECRUIT permission.
        return kingdom != null && kingdom.hasPermission(player.getUUID(), KingdomPermission.RECRUIT);
    }

    public static boolean isDiplomaticallyFriendly(ServerLevel level, UUID castleKingdomId, UUID otherKingdomId) {
        // A null kingdom id is never friendly, so castles with no kingdom have no diplomatic
        // friends.
        if (level == null || castleKingdomId == null || otherKingdomId == null) return false;
        return KingdomRelationPolicy.areFriendly(level, castleKingdomId, otherKingdomId);
    }
}
