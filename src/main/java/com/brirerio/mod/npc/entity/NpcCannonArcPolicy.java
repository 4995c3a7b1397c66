/*
 * Chooses the firing solution an NPC operator uses on a machine, preferring the machine's normal
 * NPC aim and switching a cannon to a high arc only when the direct shot is blocked.
 */
package com.brirerio.mod.npc.entity;

import com.brirerio.mod.entity.cannon.AbstractCannonEntity;
import com.brirerio.mod.machine.control.BrireRioOperable;
import com.brirerio.mod.machine.core.MachineAimSolution;
import com.brirerio.mod.machine.core.MachineCombatTarget;
import com.brirerio.mod.npc.organization.DragonKnightRaidService;

import net.minecraft.server.level.ServerLevel;

final class NpcCannonArcPolicy {
    private NpcCannonArcPolicy() {
    }

    /**
     * Non-cannons and null or invalid solutions come back unchanged. The normal shot is kept when
     * terrain and the fire corridor are both clear, when a raid operator blocked by terrain
     * against an entity has a breach target, or when the target is a block. Only otherwise is a
     * high arc tried, and it is used only if it is valid and passes both clearance checks; failing
     * that, the normal solution is returned.
     */
    static MachineAimSolution solveAim(ServerLevel world, MedievalSoldierEntity operator, BrireRioOperable machine,
            MachineCombatTarget target, float spreadMultiplier) {
        MachineAimSolution normal = machine.brireRio$solveNpcAim(target, spreadMultiplier);
        if (!(machine instanceof AbstractCannonEntity cannon) || target == null || normal == null || !normal.valid()) {
            return normal;
        }
        boolean terrainClear = NpcMachineTargetingService.isProjectilePathTerrainClear(world, machine, target, normal);
        if (terrainClear && NpcMachineTargetingService.isFireCorridorClear(world, operator, machine, target, normal)) return normal;
        if (!terrainClear && target.isEntity() && DragonKnightRaidService.isEventRaider(operator)
                && NpcRaidArtilleryPolicy.breachTarget(world, operator, machine, target) != null) {
            return normal;
        }
        if (target.isBlock()) return normal;
        MachineAimSolution high = cannon.brireRio$solveNpcHighArc(target, normal);
        if (high != null && high.valid()
                && NpcMachineTargetingService.isProjectilePathTerrainClear(world, machine, target, high)
                && NpcMachineTargetingService.isFireCorridorClear(world, operator, machine, target, high)) return high;
        return normal;
    }
}
