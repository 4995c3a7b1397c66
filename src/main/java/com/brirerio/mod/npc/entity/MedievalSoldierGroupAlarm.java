/*
 * Given an attacker, recruits nearby idle allies into defense. It scans a box around the soldier
 * for living, non-passive, friendly soldiers under the same command. It skips any that already
 * have a live target or whose formation or morale rules forbid joining. It then suspends each
 * remaining ally's order, picks a target through the group combat coordinator and sets it.
 */
package com.brirerio.mod.npc.entity;

import com.brirerio.mod.npc.core.NpcCombatStance;
import com.brirerio.mod.npc.core.NpcMoraleBehaviorPolicy;
import com.brirerio.mod.npc.organization.CommandGroupManager;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.AABB;

/** Alerts nearby friendly soldiers of the same command to defend against an attacker. */
final class MedievalSoldierGroupAlarm {
    private MedievalSoldierGroupAlarm() {}

    static void alert(MedievalSoldierEntity self, LivingEntity attacker) {
        if (attacker == null || !attacker.isAlive() || self.getCombatStance() == NpcCombatStance.PASSIVE) return;
        if (!(self.level() instanceof ServerLevel serverWorld)) return;
        UUID groupId = self.getNpcIdentity().getSquadId();
        // The squad id is resolved through its alias once, so sameCommand can compare every ally
        // against the same resolved group; a soldier without a squad passes null.
        UUID resolvedGroupId = groupId == null ? null : CommandGroupManager.get(serverWorld).resolveAlias(groupId);
        // Horizontal reach is the follow range clamped to 12–16 blocks, e.g. 32 gives 16 and 8
        // gives 12; vertical reach is fixed at 12.
        double horizontal = Math.min(16.0, Math.max(12.0, self.getAttributeValue(Attributes.FOLLOW_RANGE)));
        AABB alertBox = self.getBoundingBox().inflate(horizontal, 12.0, horizontal);
        for (MedievalSoldierEntity ally : serverWorld.getEntitiesOfClass(MedievalSoldierEntity.class, alertBox, other ->
                other != self && other.isAlive() && other.getCombatStance() != NpcCombatStance.PASSIVE
                        && self.isFriendlySoldier(other)
                        && MedievalSoldierLocalDefensePolicy.sameCommand(self, other, resolvedGroupId, serverWorld))) {
            LivingEntity current = ally.getTarget();
            if (current != null && current.isAlive()) continue;
            if (!MedievalSoldierFormationCombatPolicy.mayJoinGroupDefense(ally, attacker)) continue;
            if (!NpcMoraleBehaviorPolicy.mayJoinGroupDefense(ally.getMorale(), ally.hasNearbyMoraleLeader())) continue;
            // Suspend the current order before joining the defense.
            ally.suspendCurrentOrderIfNeeded(true);
            // Melee allies are released from formation for 80 ticks so they can close in; ranged
            // allies keep their formation state.
            if (!ally.isHoldingRangedWeapon()) ally.formationStateForController().releaseTemporarily(80);
            // Let the group coordinator spread allies across nearby targets.
            LivingEntity coordinated = MedievalSoldierGroupCombatCoordinator.coordinatedTarget(ally, attacker, !ally.isCommandedCombatTarget(attacker));
            ally.combatTargetStateForController().resetSight();
            ally.setTarget(coordinated != null ? coordinated : attacker);
            ally.stopAdaptiveNavigation();
        }
    }
}
