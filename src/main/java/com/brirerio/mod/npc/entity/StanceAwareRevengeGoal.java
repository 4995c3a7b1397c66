/*
 * Retaliates against whatever last hurt the soldier, except its owning player, only when a target
 * may be acquired and the stance is not passive or the current target was commanded.
 */
package com.brirerio.mod.npc.entity;

import com.brirerio.mod.npc.core.NpcCombatStance;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.player.Player;

final class StanceAwareRevengeGoal extends HurtByTargetGoal {
    private final MedievalSoldierEntity soldier;

    StanceAwareRevengeGoal(MedievalSoldierEntity soldier) {
        super(soldier);
        this.soldier = soldier;
    }

    @Override
    public boolean canUse() {
        LivingEntity attacker = this.soldier.getLastHurtByMob();
        if (attacker instanceof Player player && this.soldier.isOwnedBy(player)) {
            return false;
        }
        return this.soldier.mayAcquireCombatTarget()
                && (this.soldier.getCombatStance() != NpcCombatStance.PASSIVE
                || this.soldier.isCommandedCombatTarget(this.soldier.getTarget()))
                && super.canUse();
    }

    @Override
    public boolean canContinueToUse() {
        // Continuing needs a non-passive stance even for a commanded target, and stops once the
        // target leaves the patrol leash.
        return this.soldier.getCombatStance() != NpcCombatStance.PASSIVE
                && this.soldier.isWithinPatrolCombatLeash(this.soldier.getTarget())
                && super.canContinueToUse();
    }
}
