/*
 * Ownership checks for soldiers: both methods compare a player's UUID with a stored owner id, one
 * read from the live entity and one from a saved registry record. A null owner id never matches,
 * so an ownerless soldier passes neither check.
 */
package com.brirerio.mod.npc.organization;

import com.brirerio.mod.npc.entity.MedievalSoldierEntity;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

public final class SoldierControlPolicy {
    private SoldierControlPolicy() {}

    public static boolean canPersonallyControl(Player player, MedievalSoldierEntity soldier) {
        // A dead soldier cannot be controlled, even by its owner.
        if (player == null || soldier == null || !soldier.isAlive()) {
            return false;
        }
        UUID ownerId = soldier.getNpcIdentity().getOwnerId();
        return ownerId != null && ownerId.equals(player.getUUID());
    }

    public static boolean ownsRegistryRecord(ServerPlayer player, SoldierRegistryData record) {
        return player != null && record != null && player.getUUID().equals(record.getOwnerId());
    }
}
