package com.brirerio.mod.npc.organization;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;

/**
 * Decides whether a kingdom is currently active in a level.
 */
@FunctionalInterface
public interface KingdomActivityProvider {
    /**
     * The answer may differ per level for the same kingdom id.
     */
    boolean isKingdomActive(ServerLevel level, UUID kingdomId);
}
