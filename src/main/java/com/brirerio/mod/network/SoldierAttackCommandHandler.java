/*
 * Checks a player's chosen attack target and passes it to soldiers that were already resolved. The
 * entity id is looked up in the player's level. Range and then a block-only line of sight are
 * checked, and each failure sends its own chat message and stops. The scope only affects the
 * closing feedback line, which is built through SoldierCommandScopeResolver.
 */
package com.brirerio.mod.network;

import com.brirerio.mod.npc.entity.MedievalSoldierEntity;
import com.brirerio.mod.npc.organization.SoldierControlPolicy;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

final class SoldierAttackCommandHandler {
    private SoldierAttackCommandHandler() {
    }

    static void apply(ServerPlayer player, int scope, int targetId, List<MedievalSoldierEntity> targets) {
        Entity rawTarget = player.level().getEntity(targetId);
        if (!(rawTarget instanceof LivingEntity attackTarget) || !attackTarget.isAlive()) {
            player.displayClientMessage(Component.translatable(
                    "message.medieval-machinery.command.attack_target_invalid"), false);
            return;
        }
        // The check compares squared distances, so no square root is needed: 100 × 100 = 10000, so
        // a target exactly 100 blocks away still passes and one 100.1 blocks away fails.
        if (player.distanceToSqr(attackTarget) > 100.0 * 100.0) {
            player.displayClientMessage(Component.translatable(
                    "message.medieval-machinery.command.attack_target_too_far"), false);
            return;
        }
        Vec3 eye = player.getEyePosition();
        // The ray aims at the target's horizontal center at 55% of its height, not at its feet
        // position.
        Vec3 targetPoint = new Vec3(attackTarget.getX(), attackTarget.getY(0.55D), attackTarget.getZ());
        HitResult obstruction = player.level().clip(new ClipContext(
                eye, targetPoint, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        // A block hit counts only if it lies clearly in front of the target point, because 0.25 is
        // added to its squared distance. For a target 10 blocks away (100), a hit at 9.99 blocks
        // (99.80 + 0.25 = 100.05) is ignored.
        if (obstruction.getType() == HitResult.Type.BLOCK
                && eye.distanceToSqr(obstruction.getLocation()) + 0.25D < eye.distanceToSqr(targetPoint)) {
            player.displayClientMessage(Component.translatable(
                    "message.medieval-machinery.command.attack_target_not_visible"), false);
            return;
        }
        int assigned = 0;
        for (MedievalSoldierEntity soldier : targets) {
            if (attackTarget == soldier) {
                continue;
            }
            // When the target is a soldier this player can personally control, none of the listed
            // soldiers is ordered to attack it.
            if (attackTarget instanceof MedievalSoldierEntity other
                    && SoldierControlPolicy.canPersonallyControl(player, other)) {
                continue;
            }
            soldier.commandAttackTarget(attackTarget);
            assigned++;
        }
        // This is reached when every soldier was skipped or the list was empty, and it is reported
        // the same way as an invalid target.
        if (assigned <= 0) {
            player.displayClientMessage(Component.translatable(
                    "message.medieval-machinery.command.attack_target_invalid"), false);
            return;
        }
        SoldierCommandScopeResolver.sendCommandFeedback(player, scope,
                "message.medieval-machinery.command.chat.attack", attackTarget.getDisplayName());
    }
}
