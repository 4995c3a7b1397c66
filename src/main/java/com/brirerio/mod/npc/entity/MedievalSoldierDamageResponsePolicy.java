/*
 * Decides a soldier's reaction to an incoming hit and returns true when the damage should be
 * suppressed. The checks run in a fixed order. Hits from friendly soldiers return before anything
 * else. Server-side attacks by players or hostile soldiers are then reported as diplomatic
 * incidents, and projectiles shot by friendly soldiers are suppressed after that reporting. A
 * soldier that is not passive then targets a living attacker and alerts its friends. Last, a
 * positive hit that the command shield can block wears down the shield and is suppressed.
 */
package com.brirerio.mod.npc.entity;

import com.brirerio.mod.item.OrderArmorSetBonusService;
import com.brirerio.mod.npc.core.NpcCombatStance;
import com.brirerio.mod.npc.organization.DragonKnightRaidService;
import com.brirerio.mod.npc.organization.KingdomDiplomaticIncidentService;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.AxeItem;

final class MedievalSoldierDamageResponsePolicy {
    private MedievalSoldierDamageResponsePolicy() {
    }

    static boolean suppressIncomingDamage(MedievalSoldierEntity soldier, DamageSource source, float amount) {
        Entity attacker = source.getEntity();
        // Melee or other direct hits from a friendly soldier return early, so they cause no
        // incident and no retaliation.
        if (attacker instanceof MedievalSoldierEntity other && soldier.isFriendlySoldier(other)) {
            return true;
        }
        // Player attacks are reported even if the shield later blocks the hit.
        if (!soldier.level().isClientSide && soldier.level() instanceof ServerLevel serverWorld
                && attacker instanceof ServerPlayer playerAttacker) {
            KingdomDiplomaticIncidentService.onPlayerAttacksSoldier(serverWorld, playerAttacker, soldier);
        }
        if (!soldier.level().isClientSide && soldier.level() instanceof ServerLevel serverWorld
                && attacker instanceof MedievalSoldierEntity soldierAttacker
                && !soldier.isFriendlySoldier(soldierAttacker)) {
            KingdomDiplomaticIncidentService.onSoldierAttacksSoldier(serverWorld, soldierAttacker, soldier);
        }
        // For arrows the attacker and the direct entity can differ, so the projectile owner is
        // checked separately to spare friendly archers.
        Entity directSource = source.getDirectEntity();
        if (directSource instanceof Projectile projectile
                && projectile.getOwner() instanceof MedievalSoldierEntity shooter
                && soldier.isFriendlySoldier(shooter)) {
            return true;
        }
        // Retaliation needs a stance other than passive and a living attacker that is neither the
        // soldier's owning player nor a friendly soldier.
        if (!soldier.level().isClientSide && soldier.getCombatStance() != NpcCombatStance.PASSIVE
                && attacker instanceof LivingEntity livingAttacker
                && livingAttacker.isAlive()
                && !(livingAttacker instanceof Player playerAttacker && soldier.isOwnedBy(playerAttacker))
                && !(livingAttacker instanceof MedievalSoldierEntity friendly && soldier.isFriendlySoldier(friendly))) {
            // Event raiders do not retarget on projectile hits from attackers more than 14 blocks
            // away (squared 196).
            boolean distantRaidProjectile = source.getDirectEntity() instanceof Projectile
                    && DragonKnightRaidService.isEventRaider(soldier)
                    && soldier.distanceToSqr(livingAttacker) > 14.0D * 14.0D;
            if (!distantRaidProjectile) {
                // Soldiers with the unshakable armor bonus keep their current order but still take
                // the attacker as target.
                if (!OrderArmorSetBonusService.isUnshakable(soldier)) {
                    soldier.suspendCurrentOrderIfNeeded(true);
                }
                soldier.setTarget(livingAttacker);
                soldier.alertNearbyFriendlySoldiers(livingAttacker);
            }
        }
        // Blocking is checked after retaliation, so a blocked hit still makes the soldier turn on
        // its attacker; zero damage is never blocked.
        if (amount > 0.0F && soldier.canCommandShieldBlock(source)) {
            soldier.damageRaisedShield(amount);
            soldier.playSound(SoundEvents.SHIELD_BLOCK, 1.0F, 0.9F + soldier.getRandom().nextFloat() * 0.2F);
            // An axe in the attacker's main hand lowers the shield and disables it for the shield
            // policy's cooldown, and the re-raise delay is made at least that long.
            if (attacker instanceof LivingEntity livingAttacker && livingAttacker.getMainHandItem().getItem() instanceof AxeItem) {
                soldier.releaseUsingItem();
                int disabledTicks = MedievalSoldierShieldPolicy.disabledCooldownTicks();
                soldier.combatStateForController().shieldBlockCooldownTicks = disabledTicks;
                soldier.combatStateForController().shieldReRaiseTicks = Math.max(
                        soldier.combatStateForController().shieldReRaiseTicks,
                        disabledTicks);
            }
            return true;
        }
        return false;
    }
}
