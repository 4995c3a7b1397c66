/*
 * Fire-control helpers for ranged soldiers. One checks that no block stands between the soldier
 * and its target. One limits how far a ranged retreat may move from an anchor. Two switch between
 * a close-combat sidearm and the best ranged weapon in the first nine storage slots, tracked
 * through the soldier's combat and maintenance state flags.
 */
package com.brirerio.mod.npc.entity;

import com.brirerio.mod.npc.core.NpcEquipmentProfile;
import com.brirerio.mod.npc.core.NpcOrderType;
import com.brirerio.mod.npc.core.NpcWeaponProfileResolver;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Fire-control split. Owns line-of-fire checks, the ranged retreat leash, and close-combat weapon swaps.
 */
final class MedievalSoldierFireControl {

    /**
     * Casts a ray from 0.10 below eye height to 58% of the target's height. Blocks are tested by
     * their collision shapes and fluids are ignored; the line is clear only if the ray hits no
     * block.
     */
    boolean hasClearBlockLineOfFire(MedievalSoldierEntity soldier, Vec3 shooterPos, LivingEntity target) {
        Vec3 start = shooterPos.add(0.0, soldier.getEyeHeight() - 0.10, 0.0);
        Vec3 end = new Vec3(target.getX(), target.getY(0.58), target.getZ());
        HitResult hit = soldier.level().clip(new ClipContext(
                start,
                end,
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE,
                soldier
        ));
        return hit.getType() == HitResult.Type.MISS;
    }

    /**
     * Chooses the leash centre in order: the owner's position under a FOLLOW order, the command
     * destination under MOVE_TO_POSITION, and otherwise the engagement leash of the combat
     * movement state.
     */
    boolean withinRangedRetreatLeash(MedievalSoldierEntity soldier, Vec3 candidate) {
        // A null candidate is never within the leash.
        if (candidate == null) {
            return false;
        }
        if (soldier.getOrderType() == NpcOrderType.FOLLOW
                && soldier.level() instanceof ServerLevel world) {
            UUID ownerId = soldier.getNpcIdentity().getOwnerId();
            // If the owner is not found in this level, the check falls through to the later rules.
            Player owner = ownerId != null ? world.getPlayerByUUID(ownerId) : null;
            if (owner != null) {
                // A ranged retreat may step away from the selected enemy, but must never pull the NPC off its owner.
                Vec3 formationAnchor = owner.position();
                // Squared distances are compared, so the leash value is squared instead of taking
                // a square root.
                return formationAnchor.distanceToSqr(candidate)
                        <= MedievalSoldierEntity.fireControlRANGED_RETREAT_LEASH()
                        * MedievalSoldierEntity.fireControlRANGED_RETREAT_LEASH();
            }
        }
        if (soldier.getOrderType() == NpcOrderType.MOVE_TO_POSITION
                && soldier.fireControlCommandDestination() != null) {
            // The destination block position becomes the centre of the block's bottom face.
            Vec3 orderAnchor = Vec3.atBottomCenterOf(soldier.fireControlCommandDestination());
            return orderAnchor.distanceToSqr(candidate)
                    <= MedievalSoldierEntity.fireControlRANGED_RETREAT_LEASH()
                    * MedievalSoldierEntity.fireControlRANGED_RETREAT_LEASH();
        }
        return soldier.fireControlCombatMovementState()
                .withinEngagementLeash(candidate, MedievalSoldierEntity.fireControlRANGED_RETREAT_LEASH());
    }

    /**
     * Each tick, either keeps or ends an active sidearm, or switches to the sidearm when a live
     * target gets too close.
     */
    void tickRangedCloseCombatWeaponState(MedievalSoldierEntity soldier) {
        LivingEntity target = soldier.getTarget();
        if (soldier.fireControlCombatState().rangedCloseCombatWeaponActive) {
            if (target != null && target.isAlive()) {
                double dx = target.getX() - soldier.getX();
                double dz = target.getZ() - soldier.getZ();
                double horizontalSq = dx * dx + dz * dz;
                double vertical = Math.abs(target.getY(0.5) - soldier.getY(0.5));
                // The target counts as near when it is within 8 blocks horizontally (64 = 8
                // squared) and less than 2.25 blocks vertically, and melee is allowed.
                if (horizontalSq <= 64.0
                        && vertical < 2.25
                        && CastleGuardRangedPolicy.allowsMelee(soldier, target)) {
                    // Any near tick resets the calm counter, so the sidearm is put away only after
                    // 10 ticks in a row without a near, live target.
                    soldier.fireControlCombatState().rangedCloseCombatCalmTicks = 0;
                } else if (++soldier.fireControlCombatState().rangedCloseCombatCalmTicks >= 10) {
                    soldier.restoreRangedWeaponAfterCloseCombat();
                }
            } else if (++soldier.fireControlCombatState().rangedCloseCombatCalmTicks >= 10) {
                soldier.restoreRangedWeaponAfterCloseCombat();
            }
            return;
        }

        // Switching needs all of these: a ranged role, a ranged weapon in hand, a live target, a
        // true close threat within 5.0, and melee allowed by the castle-guard policy.
        if (!soldier.isRangedRole()
                || !soldier.isHoldingRangedWeapon()
                || target == null
                || !target.isAlive()
                || !soldier.isTrueCloseRangedThreat(target, 5.0)
                || !CastleGuardRangedPolicy.allowsMelee(soldier, target)) {
            return;
        }

        soldier.switchRangedUnitToCloseCombatWeapon();
    }

    /**
     * Returns true only when a ranged weapon was found and swapped back into the main hand.
     */
    boolean restoreRangedWeaponAfterCloseCombat(MedievalSoldierEntity soldier) {
        if (!soldier.fireControlCombatState().rangedCloseCombatWeaponActive || !soldier.isRangedRole()) {
            return false;
        }

        int bestSlot = -1;
        long bestScore = Long.MIN_VALUE;
        // Only the first nine storage slots are searched, or fewer if the container is smaller.
        for (int slot = 0; slot < Math.min(9, soldier.fireControlPersonalInventory().getContainerSize()); slot++) {
            ItemStack candidate = soldier.fireControlPersonalInventory().getItem(slot);
            if (!NpcWeaponProfileResolver.resolve(candidate).isRanged()) {
                continue;
            }
            long score = NpcEquipmentProfile.weaponScore(soldier.getNpcRole(), candidate);
            // The strict comparison keeps the earliest slot when two ranged weapons score the
            // same.
            if (score > bestScore) {
                bestScore = score;
                bestSlot = slot;
            }
        }

        // With no ranged weapon stored, the sidearm stays in hand, the close-combat flag is
        // dropped, and equipment is marked dirty.
        if (bestSlot < 0) {
            soldier.fireControlCombatState().rangedCloseCombatWeaponActive = false;
            soldier.fireControlCombatState().rangedCloseCombatCalmTicks = 0;
            soldier.fireControlMaintenanceState().equipmentDirty = true;
            return false;
        }

        // The ranged weapon and the sidearm swap places: the sidearm goes into the slot that held
        // the ranged weapon, so no extra storage space is needed.
        ItemStack rangedWeapon = soldier.fireControlPersonalInventory().removeItemNoUpdate(bestSlot);
        ItemStack sidearm = soldier.getMainHandItem().copy();
        soldier.setItemSlot(EquipmentSlot.MAINHAND, rangedWeapon);
        if (!sidearm.isEmpty()) {
            soldier.fireControlPersonalInventory().setItem(bestSlot, sidearm);
        }
        soldier.fireControlPersonalInventory().setChanged();
        soldier.fireControlCombatState().rangedCloseCombatWeaponActive = false;
        soldier.fireControlCombatState().rangedCloseCombatCalmTicks = 0;
        // The new main-hand item is recorded as last observed, and the registry is flagged dirty
        // before the damage modifier is refreshed.
        soldier.fireControlMaintenanceState().equipmentDirty = false;
        soldier.fireControlMaintenanceState().lastObservedMainHandItem = soldier.getMainHandItem().getItem();
        soldier.fireControlMaintenanceState().registryDirty = true;
        soldier.updateWeaponClassDamageModifier();
        return true;
    }
}
