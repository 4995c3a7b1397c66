/*
 * Runs a soldier's server-side eating cycle. While idle, a throttled check starts eating when the
 * hunger data asks for food, combat allows it, no item is in use and storage holds food. While
 * eating, each tick counts down the shared MedievalSoldierEatingState and shows food particles.
 * The meal ends on completion or on combat, and the previous offhand item is then put back.
 */
package com.brirerio.mod.npc.entity;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ItemParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

/**
 * Controls soldier eating. Item-use tick counting lives here; eating is cancelled while busy with combat.
 */
final class MedievalSoldierEatingController {

    /**
     * Client-side calls return at once, so counting and item changes happen only on the server.
     */
    void tick(MedievalSoldierEntity soldier) {
        if (soldier == null || soldier.level().isClientSide) {
            return;
        }

        MedievalSoldierEatingState state = soldier.goalEatingState();
        if (state.isEating()) {
            // Combat cancels a meal in progress: finishEating with false skips the hunger and heal
            // gains but still returns the uneaten food to inventory.
            if (soldier.isBusyWithCombatForEating()) {
                finishEating(soldier, false);
                return;
            }
            tickEatingUse(soldier);
            return;
        }

        // New meals are only considered on ticks where isStaggeredAiTick(20) passes, not on every
        // tick.
        if (!soldier.isStaggeredAiTick(20)) {
            return;
        }
        if (soldier.goalHungerData().shouldEat(soldier)
                && !soldier.isBusyWithCombatForEating()
                && !soldier.isUsingItem()
                && soldier.hasFoodInStorage()) {
            soldier.beginEatingBestFood();
        }
    }

    void tickEatingUse(MedievalSoldierEntity soldier) {
        MedievalSoldierEatingState state = soldier.goalEatingState();
        // A negative sourceSlot means no meal is active, so there is nothing to count down.
        if (state.sourceSlot < 0) {
            return;
        }

        // Clamped at zero so repeated calls never go negative; for example, 1 becomes 0 and that
        // same call finishes the meal.
        state.ticksRemaining = Math.max(0, state.ticksRemaining - 1);
        // Particles of the held food appear just below eye height on ticks where
        // isStaggeredAiTick(4) passes.
        if (soldier.level() instanceof ServerLevel serverWorld
                && soldier.isStaggeredAiTick(4)
                && !soldier.getOffhandItem().isEmpty()) {
            serverWorld.sendParticles(
                    new ItemParticleOption(ParticleTypes.ITEM, soldier.getOffhandItem()),
                    soldier.getX(), soldier.getEyeY() - 0.18, soldier.getZ(),
                    3, 0.12, 0.08, 0.12, 0.02
            );
        }

        if (state.ticksRemaining <= 0) {
            finishEating(soldier, true);
        }
    }

    /**
     * Ends a meal: applies its effects only when completed, then always returns leftovers,
     * restores the offhand and resets the state.
     */
    void finishEating(MedievalSoldierEntity soldier, boolean completed) {
        MedievalSoldierEatingState state = soldier.goalEatingState();
        // Returning early makes a second call after the state is cleared do nothing.
        if (state.sourceSlot < 0) {
            return;
        }

        // The offhand stack is copied, so finishUsingItem consumes the copy and not the stack the
        // soldier holds.
        ItemStack remainder = soldier.getOffhandItem().copy();
        if (completed) {
            if (!remainder.isEmpty() && remainder.has(DataComponents.FOOD)) {
                // finishUsingItem returns what remains after eating, which replaces the copy as
                // the remainder.
                remainder = remainder.finishUsingItem(soldier.level(), soldier);
            }
            if (state.pendingHunger > 0) {
                soldier.goalHungerData().eat(state.pendingHunger, state.pendingSaturationModifier);
                soldier.syncTrackedHunger();
            }
            if (state.pendingHeal > 0.0F && soldier.getHealth() < soldier.getMaxHealth()) {
                soldier.heal(state.pendingHeal);
            }
        }

        // Leftovers go back into the personal inventory, and anything that does not fit is dropped
        // in the world. A cancelled meal returns the whole food copy this way.
        if (!remainder.isEmpty()) {
            ItemStack leftover = soldier.supplyPersonalInventory().addItem(remainder);
            if (!leftover.isEmpty()) {
                soldier.spawnAtLocation(leftover);
            }
        }

        soldier.releaseUsingItem();
        // Puts back the offhand item saved when the meal began, then resets each field to match
        // clear(); sourceSlot -1 marks the soldier as not eating.
        soldier.setItemSlot(EquipmentSlot.OFFHAND, state.previousOffhand);
        state.previousOffhand = ItemStack.EMPTY;
        state.pendingHeal = 0.0F;
        state.pendingHunger = 0;
        state.pendingSaturationModifier = 0.0F;
        state.ticksRemaining = 0;
        state.sourceSlot = -1;
        soldier.supplyPersonalInventory().setChanged();
    }
}
