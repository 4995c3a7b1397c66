/*
 * Looks up the emerald price to recruit an NPC of a given role from config fields, returning zero
 * when pricing is off or input is missing.
 */
package com.brirerio.mod.npc.recruitment;

import com.brirerio.mod.config.BrireRioConfig;
import com.brirerio.mod.npc.core.NpcRole;

public final class RecruitmentCostPolicy {
    private RecruitmentCostPolicy() {}

    /**
     * Reads the current config through BrireRioConfig.get() and delegates to the explicit
     * overload.
     */
    public static int emeraldCost(NpcRole role) {
        return emeraldCost(BrireRioConfig.get(), role);
    }

    public static int emeraldCost(BrireRioConfig cfg, NpcRole role) {
        // The null check on cfg comes first so the flag read cannot dereference null.
        if (cfg == null || !cfg.recruitmentCostsEnabled || role == null) {
            return 0;
        }
        // Configured values are returned unclamped, so a negative setting passes straight through.
        return switch (role) {
            case SWORDSMAN -> cfg.recruitSwordsmanEmeraldCost;
            case AXEMAN -> cfg.recruitAxemanEmeraldCost;
            case ARCHER -> cfg.recruitArcherEmeraldCost;
            case CROSSBOWMAN -> cfg.recruitCrossbowmanEmeraldCost;
            case SPEARMAN -> cfg.recruitSpearmanEmeraldCost;
            case CANNONEER -> cfg.recruitCannoneerEmeraldCost;
            case KNIGHT -> cfg.recruitKnightEmeraldCost;
            case QUARTERMASTER -> cfg.recruitQuartermasterEmeraldCost;
            case SCOUT -> cfg.recruitScoutEmeraldCost;
            case ENGINEER -> cfg.recruitEngineerEmeraldCost;
            case MOUNTED_ARCHER -> cfg.recruitMountedArcherEmeraldCost;
            case MOUNTED_KNIGHT -> cfg.recruitMountedKnightEmeraldCost;
            // Any role without its own case costs zero.
            default -> 0;
        };
    }
}
