/*
 * Derives melee windup, reach and stop distance from a soldier's main-hand weapon. A SpearItem
 * uses its own reach, other spear-like weapons use a fixed 3.15, and anything else scales with the
 * hitbox widths, with a floor of 2 blocks.
 */
package com.brirerio.mod.npc.entity;

import com.brirerio.mod.item.spear.SpearItem;
import com.brirerio.mod.npc.core.NpcWeaponProfileResolver;

import net.minecraft.world.entity.LivingEntity;

/** Melee timing helpers derived from equipped weapon data. */
final class MedievalSoldierMeleeTimingPolicy {
    private MedievalSoldierMeleeTimingPolicy() {
    }

    /**
     * Spear-like weapons wind up for 4 ticks and everything else for 3; a null soldier gets 3.
     */
    static int windupTicks(MedievalSoldierEntity soldier) {
        return soldier != null && NpcWeaponProfileResolver.resolve(soldier.getMainHandItem()).isSpearLike()
                ? 4
                : 3;
    }

    /**
     * Example for a non-spear: own width 0.6 and target width 0.6 give 1.2 + 0.33 = 1.53, so the
     * 2.0 floor applies. A null target is treated as width 0.6.
     */
    static double attackReach(MedievalSoldierEntity soldier, LivingEntity target) {
        if (soldier != null && soldier.getMainHandItem().getItem() instanceof SpearItem spear) {
            return spear.getReach();
        }
        if (soldier != null && NpcWeaponProfileResolver.resolve(soldier.getMainHandItem()).isSpearLike()) {
            return 3.15D;
        }
        if (soldier == null) {
            return 2.0D;
        }
        double ownWidth = soldier.getBbWidth();
        double targetWidth = target == null ? 0.6D : target.getBbWidth();
        return Math.max(2.0D, (ownWidth * 2.0D) + (targetWidth * 0.55D));
    }

    static double attackReachSq(MedievalSoldierEntity soldier, LivingEntity target) {
        double reach = attackReach(soldier, target);
        return reach * reach;
    }

    /**
     * Spear users stop 0.55 inside their reach, at least 1.85 blocks away. Others stop at 72% of
     * reach, at least 1.45. Example: a reach of 2.0 gives 1.44, which is raised to 1.45.
     */
    static double preferredStopDistance(MedievalSoldierEntity soldier, LivingEntity target) {
        double reach = attackReach(soldier, target);
        if (soldier != null && NpcWeaponProfileResolver.resolve(soldier.getMainHandItem()).isSpearLike()) {
            return Math.max(1.85D, reach - 0.55D);
        }
        return Math.max(1.45D, reach * 0.72D);
    }
}
