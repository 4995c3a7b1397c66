/*
 * Decides whether a soldier raises its shield against a living danger by checking whom that danger
 * targets, what it holds and how far away it is. Ranged threats trigger from farther away than
 * melee weapons. Two fixed timing values are exposed alongside the check.
 */
package com.brirerio.mod.npc.entity;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.RangedAttackMob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.PickaxeItem;
import net.minecraft.world.item.SwordItem;

/** Shield policy: raises only against a danger that targets the soldier and is within range. */
final class MedievalSoldierShieldPolicy {
    private MedievalSoldierShieldPolicy() {
    }

    static boolean shouldRaise(MedievalSoldierEntity soldier,
                               LivingEntity danger) {
        if (soldier == null || danger == null || !danger.isAlive()) {
            return false;
        }
        double distanceSq = soldier.distanceToSqr(danger);
        // && binds tighter than ||, so this reads as (mob aiming at the soldier) or (player whose
        // last hurt mob is the soldier); a player who has not yet struck this soldier does not
        // count.
        boolean targetsSoldier = danger instanceof Mob mob
            && mob.getTarget() == soldier
            || danger instanceof Player player
            && player.getLastHurtMob() == soldier;
        ItemStack weapon = danger.getMainHandItem();
        boolean rangedThreat = danger
            instanceof RangedAttackMob
            || weapon.getItem() instanceof BowItem
            || weapon.getItem() instanceof CrossbowItem;
        if (rangedThreat && targetsSoldier) {
            // Ranged threats trigger within 11 blocks, or 8.4 while riding, squared to compare
            // with distanceSq; a bowman 10 blocks away (distanceSq 100) triggers on foot (121) but
            // not mounted (70.56).
            double range = soldier.isPassenger() ? 8.4D : 11.0D;
            return distanceSq <= range * range;
        }
        boolean axe = weapon.getItem() instanceof AxeItem
            || weapon.getItem() instanceof PickaxeItem;
        boolean sword = axe
            || weapon.getItem() instanceof SwordItem;
        // Axes and pickaxes reach 4 blocks, swords 3.5 and anything else 3.25. Ranged dangers that
        // are not targeting the soldier also fall through to here. For example, distanceSq 13
        // raises against an axe (16) but not a sword (12.25).
        double range = axe ? 4.0D : sword ? 3.5D : 3.25D;
        return targetsSoldier && distanceSq <= range * range;
    }

    /**
     * Returns a fixed 7 whatever soldier is passed.
     */
    static int reRaiseDelayAfterAttack(MedievalSoldierEntity soldier) {
        return 7;
    }

    /**
     * Fixed cooldown of 100 ticks.
     */
    static int disabledCooldownTicks() {
        return 100;
    }
}
