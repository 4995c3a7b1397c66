/*
 * Maps an NPC role to the command group it joins by default; a null role is treated as RECRUIT and
 * lands in INFANTRY. The switch expression has no default branch, so adding an NpcRole constant
 * without listing it here fails to compile.
 */
package com.brirerio.mod.npc.organization;

import com.brirerio.mod.npc.core.NpcRole;

public final class NpcDefaultCommandGroupPolicy {
    private NpcDefaultCommandGroupPolicy() {}

    public static CommandGroupType forRole(NpcRole role) {
        return switch (role == null ? NpcRole.RECRUIT : role) {
            case ARCHER, CROSSBOWMAN -> CommandGroupType.RANGED;
            case MOUNTED_ARCHER, MOUNTED_KNIGHT -> CommandGroupType.MOUNTED;
            case KNIGHT -> CommandGroupType.KNIGHTS;
            case CANNONEER, ENGINEER -> CommandGroupType.MACHINISTS;
            case QUARTERMASTER -> CommandGroupType.QUARTERMASTERS;
            case SCOUT -> CommandGroupType.SCOUTS;
            case SWORDSMAN, AXEMAN, SPEARMAN, RECRUIT -> CommandGroupType.INFANTRY;
        };
    }
}
