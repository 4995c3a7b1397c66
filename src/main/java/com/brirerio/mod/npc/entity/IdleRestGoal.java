/*
 * Starts on roughly one check in 90, and checks happen only on ticks where isStaggeredAiTick(20)
 * holds.
 */
package com.brirerio.mod.npc.entity;

import com.brirerio.mod.npc.core.NpcHungerState;
import com.brirerio.mod.npc.core.NpcOrderType;

import java.util.EnumSet;

import net.minecraft.world.entity.ai.goal.Goal;

// 空闲时随机短暂停下；补给、使用物品、战斗、受伤或饥饿时不会休息。
final class IdleRestGoal extends Goal {
    private final MedievalSoldierEntity soldier;
    private int restTicks;

    IdleRestGoal(MedievalSoldierEntity soldier) {
        this.soldier = soldier;
        this.setFlags(EnumSet.of(Flag.MOVE));
    }

    @Override public boolean canUse() {
        if (!soldier.isStaggeredAiTick(20)) return false;
        if (soldier.getOrderType() != NpcOrderType.IDLE || soldier.hasActiveSupplyRun()
                || soldier.getTarget() != null || soldier.isUsingItem()
                || soldier.getHealth() < soldier.getMaxHealth()
                || soldier.goalHungerData().getState() == NpcHungerState.HUNGRY
                || soldier.goalHungerData().getState() == NpcHungerState.VERY_HUNGRY) return false;
        return soldier.getRandom().nextInt(90) == 0;
    }

    @Override public void start() {
        // nextInt(61) yields 0 to 60, so a rest lasts 40 to 100 ticks.
        restTicks = 40 + soldier.getRandom().nextInt(61);
        soldier.stopAdaptiveNavigation();
    }

    @Override public boolean canContinueToUse() {
        // Health and hunger are not rechecked here. Only an order change, a supply run or a target
        // ends a rest early.
        return restTicks > 0 && soldier.getOrderType() == NpcOrderType.IDLE
                && !soldier.hasActiveSupplyRun() && soldier.getTarget() == null;
    }

    /**
     * Navigation is stopped on every tick, so movement started elsewhere during the rest is
     * cancelled at once.
     */
    @Override public void tick() { restTicks--; soldier.stopAdaptiveNavigation(); }
}
