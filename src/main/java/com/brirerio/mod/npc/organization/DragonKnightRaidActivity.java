/*
 * Decides whether a castle counts as active for raids: some eligible player is within range of it
 * and no other castle they belong to is nearer.
 */
package com.brirerio.mod.npc.organization;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

final class DragonKnightRaidActivity {
    /**
     * 256 blocks, squared so distanceToSqr results compare without a square root; a player 200
     * blocks away gives 40000, inside 65536.
     */
    private static final double RANGE_SQUARED = 256.0 * 256.0;

    private DragonKnightRaidActivity() {}

    static boolean hasEligiblePlayer(ServerLevel world, GarrisonData castle) {
        var center = castle.getCenter();
        if (center == null) return false;
        KingdomData kingdom = castle.getKingdomId() == null
            ? null : KingdomManager.get(world).get(castle.getKingdomId());
        for (ServerPlayer player : world.players()) {
            // A player qualifies when not spectating, a player member of the castle, and either
            // its owner or a member of its kingdom; with no kingdom only the owner qualifies.
            if (player.isSpectator()
                || !castle.isPlayerMember(player.getUUID())
                || (!castle.getOwnerId().equals(player.getUUID())
                    && (kingdom == null || !kingdom.isMember(player.getUUID())))) continue;
            double distance = player.distanceToSqr(
                center.getX() + 0.5, center.getY() + 0.5, center.getZ() + 0.5);
            if (distance > RANGE_SQUARED) continue;
            boolean closest = true;
            // Other castles count only in this dimension or with no dimension recorded, and need a
            // kingdom check only when they have a kingdom; a tie in distance still leaves this
            // castle closest.
            for (GarrisonData other : GarrisonManager.get(world).getAll()) {
                if (other.getId().equals(castle.getId())
                    || other.getCenter() == null
                    || !other.isPlayerMember(player.getUUID())
                    || (other.getCenterDimension() != null
                        && !other.getCenterDimension().equals(world.dimension().location().toString()))) {
                    continue;
                }
                if (other.getKingdomId() != null && !other.getOwnerId().equals(player.getUUID())) {
                    KingdomData otherKingdom = KingdomManager.get(world).get(other.getKingdomId());
                    if (otherKingdom == null || !otherKingdom.isMember(player.getUUID())) continue;
                }
                var otherCenter = other.getCenter();
                if (player.distanceToSqr(otherCenter.getX() + 0.5,
                        otherCenter.getY() + 0.5, otherCenter.getZ() + 0.5) < distance) {
                    closest = false;
                    break;
                }
            }
            if (closest) return true;
        }
        return false;
    }
}
