package com.brirerio.mod.npc.armor;

import com.brirerio.mod.npc.core.NpcRank;
import com.brirerio.mod.npc.core.NpcRole;

/**
 * Alege stilul de armură după rang și rol.
 */
public final class NpcArmorProfiles {

    private NpcArmorProfiles() {
    }

    /** Stilul implicit: rangul general/căpitan are prioritate, apoi rolul. */
    public static ArmorStyle defaultStyle(NpcRole role, NpcRank rank) {
        if (rank == NpcRank.GENERAL) {
            return ArmorStyle.GENERAL;
        }
        if (rank == NpcRank.CAPTAIN) {
            return ArmorStyle.CAPTAIN;
        }
        // A null role falls back to heavy brigandine, the same style recruits and melee infantry
        // get.
        if (role == null) {
            return ArmorStyle.HEAVY_BRIGANDINE;
        }
        // The switch has no default, so it must list every role. Adding a role forces a new case
        // here.
        return switch (role) {
            case RECRUIT -> ArmorStyle.HEAVY_BRIGANDINE;
            case ARCHER, MOUNTED_ARCHER, SCOUT -> ArmorStyle.ARCHER;
            case CROSSBOWMAN -> ArmorStyle.LIGHT_BRIGANDINE;
            case SPEARMAN, SWORDSMAN, AXEMAN -> ArmorStyle.HEAVY_BRIGANDINE;
            case CANNONEER, ENGINEER -> ArmorStyle.ENGINEER;
            case KNIGHT, MOUNTED_KNIGHT -> ArmorStyle.PLATE;
            case QUARTERMASTER -> ArmorStyle.ARCHER;
        };
    }

    /**
     * Stilul pentru armura echipată: armura din familia generalului dă stilul general doar
     * rangului general; un general fără această armură primește stilul de căpitan.
     */
    public static ArmorStyle styleForEquippedArmor(NpcRole role, NpcRank rank, ArmorTier tier) {
        if (tier != null && tier.isGeneralFamily()) {
            // Rank decides whether the armor shows as general. Any other rank wearing
            // general-family armor keeps its rank or role style, so a captain still gets the
            // captain style.
            return rank == NpcRank.GENERAL ? ArmorStyle.GENERAL : defaultStyle(role, rank);
        }
        // A general without general-family armor, including a null tier, is shown as captain.
        if (rank == NpcRank.GENERAL) {
            return ArmorStyle.CAPTAIN;
        }
        return defaultStyle(role, rank);
    }
}
