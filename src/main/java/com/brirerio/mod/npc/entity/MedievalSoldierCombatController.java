/*
 * Runs a soldier's server-side combat. tickServerAwareness chooses and switches targets,
 * tickTargetLifecycle drops targets that are too far away or unseen for too long, and small
 * helpers give the attack cooldown, facing, shield and ranged spread. Awareness works in a fixed
 * order. Supply runs and machine assignments suspend personal combat first. Then defensive threats
 * can take over the target, diplomacy is reconciled, and aggression by a visible player is
 * refreshed. Next the group coordinator may rebalance the target, and finally a dead or removed
 * target is replaced or combat ends. Rebalance cooldowns on the shared combat movement state limit
 * how often targets change, and commanded targets are never replaced by defensive or rebalance
 * picks.
 */
package com.brirerio.mod.npc.entity;

import com.brirerio.mod.npc.core.NpcCombatStance;
import com.brirerio.mod.npc.core.NpcOrderType;
import com.brirerio.mod.npc.organization.CastleLocalAggressionService;
import com.brirerio.mod.npc.organization.LocalAggressionManager;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ShieldItem;
import net.minecraft.world.phys.Vec3;

final class MedievalSoldierCombatController {
    /**
     * This cap on how long a mounted soldier may pursue an unseen target is passed through to
     * shouldForget.
     */
    private static final int MAX_MOUNTED_UNSEEN_PURSUIT_TICKS = 900;

    int getMeleeAttackCooldown(MedievalSoldierEntity soldier) {
        // Attack speed is floored at 0.25 to bound the result. Speed 4 gives 5 + 7 = 12 ticks,
        // speed 1.6 gives round(12.5) + 7 = 20, and the floor gives 80 + 7 = 87.
        double attackSpeed = Math.max(0.25D, soldier.getAttributeValue(Attributes.ATTACK_SPEED));
        return Math.max(8, (int) Math.round(20.0D / attackSpeed) + 7);
    }

    boolean isFacingCombatTarget(MedievalSoldierEntity soldier, LivingEntity target) {
        Vec3 toTarget = target.getEyePosition().subtract(soldier.getEyePosition());
        // Eyes at the same point count as facing, which also avoids normalizing a zero vector.
        if (toTarget.lengthSqr() < 0.0001D) return true;
        Vec3 look = Vec3.directionFromRotation(soldier.getXRot(), soldier.getYHeadRot());
        // A dot product of at least 0.35 accepts targets within about 69.5 degrees of the look
        // direction.
        return look.normalize().dot(toTarget.normalize()) >= 0.35D;
    }

    boolean hasUsableShield(MedievalSoldierEntity soldier) {
        return soldier.getOffhandItem().getItem() instanceof ShieldItem && !soldier.getOffhandItem().isEmpty();
    }

    float getLevelRangedInaccuracy(MedievalSoldierEntity soldier) {
        // Level 1 gives 2.0, level 5 gives 1.6, and level 10 or higher gives 1.1, which equals the
        // floor.
        return Math.max(1.1F, 2.0F - Math.max(0, Math.min(10, soldier.getNpcLevel()) - 1) * 0.10F);
    }

    void tickServerAwareness(MedievalSoldierEntity soldier) {
        // During a supply run only a commanded target is kept; any other target is dropped.
        if (soldier.hasSupplyMovementOverride()) {
            if (soldier.getTarget() != null && !soldier.isCommandedCombatTarget(soldier.getTarget())) {
                soldier.setTarget(null);
                soldier.combatTargetStateForController().resetSight();
            }
            return;
        }
        if (soldier.machineAssignmentOwnsPersonalCombat()) {
            if (soldier.getTarget() != null) soldier.setTarget(null);
            soldier.combatStateForController().clearCommandedTarget();
            soldier.combatTargetStateForController().resetSight();
            return;
        }

        // Every 5 staggered ticks, threats are sought in priority order: the owner's within 24
        // blocks, then the leader's within 20, then an endangered ally's within 14, the last only
        // when the rebalance cooldown allows.
        if (soldier.isStaggeredAiTick(5)) {
            LivingEntity defensiveThreat = null;
            if (!soldier.isCommandedCombatTarget(soldier.getTarget())
                    && soldier.getCombatStance() != NpcCombatStance.PASSIVE) {
                defensiveThreat = MedievalSoldierLocalDefensePolicy.nearbyOwnerThreat(soldier, 24.0D);
                if (defensiveThreat == null) defensiveThreat = MedievalSoldierLocalDefensePolicy.nearbyLeaderThreat(soldier, 20.0D);
                if (defensiveThreat == null && soldier.goalCombatMovementState().mayRebalanceTarget()) {
                    defensiveThreat = MedievalSoldierLocalDefensePolicy.nearbyEndangeredAllyThreat(soldier, 14.0D);
                }
            }
            if (defensiveThreat != null && soldier.getTarget() != defensiveThreat) {
                // The coordinator may send the soldier to a different enemy; if it returns none,
                // the threat itself becomes the target.
                LivingEntity coordinated = MedievalSoldierGroupCombatCoordinator.coordinatedTarget(soldier, defensiveThreat, true);
                soldier.setTarget(coordinated != null ? coordinated : defensiveThreat);
                soldier.stopAdaptiveNavigation();
                soldier.goalCombatMovementState().markTargetRebalanced(30);
            }
        }

        if (soldier.isStaggeredAiTick(10)) soldier.reconcileDiplomacyAndLocalAggressionTarget();

        LivingEntity activeCombatTarget = soldier.getTarget();
        // While the soldier sees the player, the player's aggression record for this castle and
        // kingdom is refreshed, and every 20 ticks it is spread to nearby soldiers within 12
        // blocks.
        if (activeCombatTarget instanceof ServerPlayer localAggressor
                && soldier.level() instanceof ServerLevel serverWorld
                && soldier.getSensing().hasLineOfSight(localAggressor)) {
            LocalAggressionManager.refreshIfActive(
                    serverWorld,
                    localAggressor.getUUID(),
                    soldier.getNpcIdentity().getCastleId(),
                    soldier.getNpcIdentity().getKingdomId());
            if (soldier.isStaggeredAiTick(20)) {
                CastleLocalAggressionService.propagate(
                        serverWorld, soldier, localAggressor, 12.0D);
            }
        }

        if (activeCombatTarget != null && activeCombatTarget.isAlive()
                && !soldier.isCommandedCombatTarget(activeCombatTarget)
                && soldier.goalCombatMovementState().mayRebalanceTarget() && soldier.isStaggeredAiTick(5)) {
            LivingEntity rebalanced = MedievalSoldierGroupCombatCoordinator.rebalanceTarget(soldier, activeCombatTarget);
            if (rebalanced != null && rebalanced != activeCombatTarget) {
                soldier.setTarget(rebalanced);
                // After a switch, the next rebalance waits a random 30 to 50 ticks; if the target
                // is kept, it waits 20.
                soldier.goalCombatMovementState().markTargetRebalanced(30 + soldier.getRandom().nextInt(21));
                soldier.stopAdaptiveNavigation();
            } else {
                soldier.goalCombatMovementState().markTargetRebalanced(20);
            }
        }

        LivingEntity finishedCombatTarget = soldier.getTarget();
        if (finishedCombatTarget != null && (!finishedCombatTarget.isAlive() || finishedCombatTarget.isRemoved())) {
            // The commanded status is read before the target and command are cleared, because
            // afterwards this check would always be false.
            boolean wasCommanded = soldier.isCommandedCombatTarget(finishedCombatTarget);
            soldier.setTarget(null);
            soldier.combatStateForController().clearCommandedTarget();
            soldier.combatTargetStateForController().resetSight();
            LivingEntity next = null;
            // A commanded kill ends combat rather than chaining to a new target.
            if (!wasCommanded) {
                LivingEntity defensive = MedievalSoldierLocalDefensePolicy.immediateDefensiveThreat(soldier);
                next = defensive != null
                        ? MedievalSoldierGroupCombatCoordinator.coordinatedTarget(soldier, defensive, true)
                        : MedievalSoldierGroupCombatCoordinator.coordinatedTarget(soldier, finishedCombatTarget, true);
            }
            // Comparing against the finished target guards against the coordinator handing back
            // the dead entity.
            if (next != null && next.isAlive() && next != finishedCombatTarget) {
                soldier.setTarget(next);
                soldier.goalCombatMovementState().markTargetRebalanced(12 + soldier.getRandom().nextInt(9));
            } else {
                // With no successor, formation combat ends and any order suspended for the fight
                // resumes.
                soldier.formationCombatFinished();
                soldier.resumeSuspendedOrderIfPossible();
                soldier.goalCombatMovementState().markTargetRebalanced(10);
            }
        }
    }

    void tickTargetLifecycle(MedievalSoldierEntity soldier) {
        LivingEntity combatTarget = soldier.getTarget();
        if (combatTarget == null) {
            soldier.combatTargetStateForController().resetSight();
            return;
        }
        double followRange = soldier.getAttributeValue(Attributes.FOLLOW_RANGE);
        // The factor 2.25 is 1.5 squared, allowing 1.5 times the follow range. Follow range 16
        // gives 576, or 24 blocks; commanded targets get 864, about 29.4 blocks.
        double maxTargetDistanceSq = followRange * followRange * 2.25D;
        // The patrol leash only applies while the soldier's order is PATROL.
        boolean patrolLeashOk = soldier.getOrderType() != NpcOrderType.PATROL
                || soldier.isWithinPatrolCombatLeash(combatTarget);
        boolean commanded = soldier.isCommandedCombatTarget(combatTarget);
        // Commanded targets may stay out of sight for 100 ticks before being forgotten; others get
        // 30.
        int lostSightGrace = commanded ? 100 : 30;
        double allowedDistanceSq = commanded ? maxTargetDistanceSq * 1.5D : maxTargetDistanceSq;

        if (soldier.combatTargetStateForController().shouldForget(
                combatTarget,
                soldier.getSensing().hasLineOfSight(combatTarget),
                soldier.distanceToSqr(combatTarget),
                allowedDistanceSq,
                patrolLeashOk,
                lostSightGrace,
                soldier.isMountedCombatRouteProgressing(combatTarget),
                MAX_MOUNTED_UNSEEN_PURSUIT_TICKS)) {
            if (commanded) soldier.combatStateForController().clearCommandedTarget();
            soldier.setTarget(null);
            soldier.combatTargetStateForController().resetSight();
            soldier.formationCombatFinished();
            soldier.resumeSuspendedOrderIfPossible();
        }
    }

    void awardCombatExperience(MedievalSoldierEntity soldier, LivingEntity victim, boolean killed) {
        // Nothing is awarded on the client, for a null victim, or for self-damage.
        if (soldier.level().isClientSide || victim == null || victim == soldier) return;
        // Each hit gives 1 xp and 0.25 morale. A kill adds 5 more xp, plus 45 for a player or 10
        // for a soldier, so a kill yields 51, 16 or 6 xp in total, along with 10 morale for a
        // player or 1 otherwise.
        int xp = 1;
        soldier.addMorale(0.25F);
        if (killed) {
            xp += 5;
            if (victim instanceof Player) xp += 45;
            else if (victim instanceof MedievalSoldierEntity) xp += 10;
            soldier.addMorale(victim instanceof Player
                    ? 10.0F
                    : 1.0F);
            soldier.inspireNearbyAlliesAfterKill(victim);
        }
        soldier.addNpcExperience(xp);
        // Every call, hit or kill, adds the same small exhaustion to the soldier's hunger.
        soldier.goalHungerData().addExhaustion(0.06F);
    }
}
