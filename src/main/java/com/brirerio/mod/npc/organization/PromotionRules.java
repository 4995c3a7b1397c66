/*
 * Decides which soldiers of a castle may be promoted, using soldier records from the world's
 * SoldierRegistryManager and thresholds from BrireRioConfig. The counting helpers tally only
 * living records, with health above zero, and feed the captain and general checks. Unranked living
 * knights may become captains; living captains may become general once the castle has enough
 * knights and soldiers, no living general and no active general cooldown.
 */
package com.brirerio.mod.npc.organization;

import com.brirerio.mod.config.BrireRioConfig;
import com.brirerio.mod.npc.core.NpcRank;

import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;

public final class PromotionRules {
    private PromotionRules() {}

    /**
     * Counts living records in either knight role; a null castle gives zero without reading the
     * registry.
     */
    public static int knightCount(ServerLevel world, UUID castleId) {
        if (castleId == null) return 0;
        int count = 0;
        for (SoldierRegistryData data : SoldierRegistryManager.get(world).getFor(castleId, null)) {
            if (isKnightRole(data.getRole()) && data.getHealth() > 0f) count++;
        }
        return count;
    }

    public static int soldierCount(ServerLevel world, UUID castleId) {
        if (castleId == null) return 0;
        int count = 0;
        for (SoldierRegistryData data : SoldierRegistryManager.get(world).getFor(castleId, null)) {
            if (data.getHealth() > 0f) count++;
        }
        return count;
    }

    /**
     * The candidate must belong to this castle, and when it is registered and alive it counts
     * toward the required knights.
     */
    public static boolean canBecomeCaptain(ServerLevel world, UUID castleId, SoldierRegistryData candidate) {
        if (candidate == null || castleId == null || !castleId.equals(candidate.getCastleId())) return false;
        BrireRioConfig cfg = BrireRioConfig.get();
        return candidate.getHealth() > 0f
            && isKnightRole(candidate.getRole())
            && "none".equals(candidate.getRank())
            && candidate.getLevel() >= cfg.captainMinimumLevel
            && knightCount(world, castleId) >= cfg.captainRequiredKnights;
    }

    /**
     * Unlike the captain check, this needs no knight role, only the "captain" rank string.
     */
    public static boolean canBecomeGeneral(ServerLevel world, UUID castleId, SoldierRegistryData candidate) {
        if (candidate == null || castleId == null || !castleId.equals(candidate.getCastleId())) return false;
        BrireRioConfig cfg = BrireRioConfig.get();
        return candidate.getHealth() > 0f
            && "captain".equals(candidate.getRank())
            && candidate.getLevel() >= cfg.generalMinimumLevel
            && knightCount(world, castleId) >= cfg.generalRequiredKnights
            && soldierCount(world, castleId) >= cfg.generalRequiredSoldiers
            && !SoldierRegistryManager.get(world).hasLivingGeneral(castleId)
            && !GeneralCooldownManager.get(world).isActive(world, castleId);
    }

    public static List<SoldierRegistryData> eligibleCandidates(ServerLevel world, UUID castleId) {
        return SoldierRegistryManager.get(world).getFor(castleId, null).stream()
            .filter(data -> canBecomeCaptain(world, castleId, data) || canBecomeGeneral(world, castleId, data))
            .toList();
    }

    /**
     * Both checks cannot pass together, because general needs rank "captain" and captain needs
     * "none"; with captainMinimumLevel 10 and captainRequiredKnights 3, a living level-12 unranked
     * knight in a castle with three living knights gets CAPTAIN.
     */
    public static NpcRank targetRank(ServerLevel world, UUID castleId, SoldierRegistryData candidate) {
        if (canBecomeGeneral(world, castleId, candidate)) return NpcRank.GENERAL;
        if (canBecomeCaptain(world, castleId, candidate)) return NpcRank.CAPTAIN;
        return NpcRank.NONE;
    }

    /**
     * Exact, case-sensitive match; a null role gives false.
     */
    public static boolean isKnightRole(String role) {
        return "knight".equals(role) || "mounted_knight".equals(role);
    }
}
