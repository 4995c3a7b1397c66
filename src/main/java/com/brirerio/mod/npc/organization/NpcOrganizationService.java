/*
 * Puts a soldier under a player's default context: the player becomes owner, the soldier takes the
 * player's current kingdom or none, and any castle assignment is cleared. Nothing changes when the
 * player is not in a server level.
 */
package com.brirerio.mod.npc.organization;

import com.brirerio.mod.npc.entity.MedievalSoldierEntity;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public final class NpcOrganizationService {
    private NpcOrganizationService() {}

    public static void assignToPlayerDefaultContext(MedievalSoldierEntity npc, ServerPlayer player) {
        if (!(player.level() instanceof ServerLevel world)) {
            return;
        }
        KingdomData kingdom = KingdomManager.get(world).findByMember(player.getUUID());
        npc.getNpcIdentity().setOwnerId(player.getUUID());
        npc.getNpcIdentity().setKingdomId(kingdom == null ? null : kingdom.getId());
        npc.getNpcIdentity().setCastleId(null);
    }
}
