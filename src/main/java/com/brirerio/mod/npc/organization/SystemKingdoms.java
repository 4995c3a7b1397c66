/*
 * Looks up a built-in kingdom in the world's kingdom manager and creates it only when it is
 * absent.
 */
package com.brirerio.mod.npc.organization;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;

public final class SystemKingdoms {
    /**
     * Name-based UUIDs are built from fixed strings, so both ids stay the same across restarts and
     * worlds.
     */
    public static final UUID DRAGON_KNIGHTS_ID = UUID.nameUUIDFromBytes("medieval-machinery:system:dragon_knights"
            .getBytes(StandardCharsets.UTF_8));
    public static final UUID DRAGON_KNIGHTS_KING_ID = UUID.nameUUIDFromBytes("medieval-machinery:system:dragon_knights:leader"
            .getBytes(StandardCharsets.UTF_8));

    private SystemKingdoms() {
    }

    public static KingdomData ensureDragonKnights(ServerLevel world) {
        KingdomManager manager = KingdomManager.get(world);
        KingdomData existing = manager.get(DRAGON_KNIGHTS_ID);
        if (existing != null) {
            return existing;
        }
        // Reached only when the lookup found nothing, so repeated calls return one kingdom rather
        // than duplicates.
        return manager.createSystemKingdom(DRAGON_KNIGHTS_ID, DRAGON_KNIGHTS_KING_ID, "Drachenritter", OrderStyle.NETHERITE);
    }
}
