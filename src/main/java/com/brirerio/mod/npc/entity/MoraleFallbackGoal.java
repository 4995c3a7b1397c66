/*
 * Makes a low-morale soldier back away from its current target instead of fighting. The goal
 * starts when the morale policy calls for a fallback and runs for at most 40 ticks. It ends early
 * if the target dies or is lost, morale rallies, or the fallback condition stops holding. Each
 * tick it faces the target and steers toward a point five blocks straight away from it.
 */
package com.brirerio.mod.npc.entity;

import com.brirerio.mod.npc.core.NpcMoraleBehaviorPolicy;

import java.util.EnumSet;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.Vec3;

final class MoraleFallbackGoal extends Goal {
    private final MedievalSoldierEntity soldier;
    /**
     * Ticks since start, reset in start and capped at 40 by canContinueToUse.
     */
    private int ticks;

    MoraleFallbackGoal(MedievalSoldierEntity soldier) {
        this.soldier = soldier;
        setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        LivingEntity target = soldier.getTarget();
        return target != null && target.isAlive()
                && NpcMoraleBehaviorPolicy.shouldFallback(
                        soldier.getMorale(),
                        soldier.isCommandedCombatTarget(target),
                        soldier.hasNearbyMoraleLeader());
    }

    @Override
    public boolean canContinueToUse() {
        LivingEntity target = soldier.getTarget();
        return ticks < 40 && target != null && target.isAlive()
                && !NpcMoraleBehaviorPolicy.hasRallied(
                        soldier.getMorale())
                && NpcMoraleBehaviorPolicy.shouldFallback(
                        soldier.getMorale(),
                        soldier.isCommandedCombatTarget(target),
                        soldier.hasNearbyMoraleLeader());
    }

    @Override
    public void start() {
        ticks = 0;
        soldier.adaptiveNavigation().reset();
        soldier.setSprinting(true);
    }

    @Override
    public void tick() {
        ticks++;
        LivingEntity target = soldier.getTarget();
        if (target == null) {
            return;
        }
        soldier.getLookControl().setLookAt(target, 30.0F, 30.0F);
        Vec3 away = soldier.position().subtract(target.position());
        double flat = Math.sqrt(away.x * away.x + away.z * away.z);
        // When soldier and target share the same horizontal spot the away direction is undefined,
        // so a random unit direction is used with flat length 1.
        if (flat < 0.001D) {
            double angle = soldier.getRandom().nextDouble()
                    * Math.PI * 2.0D;
            away = new Vec3(Math.cos(angle), 0.0D, Math.sin(angle));
            flat = 1.0D;
        }
        double retreat = 5.0D;
        // Dividing by the flat length gives a point exactly 5 blocks away horizontally at the
        // soldier's own height; a target 3 blocks west gives away.x = 3, flat 3, so the point lies
        // 5 blocks east.
        double x = soldier.getX()
                + away.x / flat * retreat;
        double z = soldier.getZ()
                + away.z / flat * retreat;
        soldier.adaptiveNavigation().tickToPoint(
                new Vec3(x, soldier.getY(), z), 1.20D);
    }

    @Override
    public void stop() {
        soldier.setSprinting(false);
        soldier.adaptiveNavigation().stop();
        LivingEntity target = soldier.getTarget();
        if (target != null
                && !soldier.isCommandedCombatTarget(target)) {
            soldier.abandonAutomaticCombatTarget(20);
        }
        soldier.applyLeadershipRallyAfterFallback();
    }
}
