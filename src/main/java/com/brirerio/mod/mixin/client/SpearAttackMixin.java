/*
 * Intercepts the client's attack start while a spear is in the main hand and the combat compat
 * check does not report its mod. It casts the view ray out to the spear's reach, stopping at the
 * first block. It then finds the nearest pickable, non-spectator entity along that ray. Targets
 * within three blocks are left to the vanilla attack. Farther ones are sent to the server by id,
 * and the attack is reported as handled.
 */
package com.brirerio.mod.mixin.client;

import com.brirerio.mod.client.compat.CombatModCompat;
import com.brirerio.mod.item.spear.SpearItem;
import com.brirerio.mod.network.ForgeSpearCombatNetworking;

import net.minecraft.client.Minecraft;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Lets a held spear hit targets beyond vanilla reach by sending a long-reach attack
 * to the server instead of the normal attack.
 */
@Mixin(Minecraft.class)
public abstract class SpearAttackMixin {
  @Inject(method = "startAttack", at = @At("HEAD"), cancellable = true)
  private void brireRio$extendedSpearAttack(CallbackInfoReturnable<Boolean> cir) {
    // When the compat check reports its combat mod loaded, the vanilla attack runs unchanged.
    if (CombatModCompat.betterCombatLoaded()) {
      return;
    }

    Minecraft client = (Minecraft) (Object) this;
    if (client.player == null || client.level == null) {
      return;
    }

    if (!(client.player.getMainHandItem().getItem() instanceof SpearItem spear)) {
      return;
    }

    double reach = spear.getReach();
    Vec3 start = client.player.getEyePosition(1.0F);
    Vec3 look = client.player.getViewVector(1.0F);
    Vec3 end = start.add(look.scale(reach));
    // Blocks along the ray cut it short, so entities behind a wall are not candidates.
    BlockHitResult blockHit = client.level.clip(
        new ClipContext(start, end, ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, client.player));
    Vec3 rayEnd = blockHit.getLocation();
    // The search box is the player's box swept along the full reach and grown by one block, so
    // entities beside the ray are considered. The squared ray length bounds how far a hit may be.
    AABB box = client.player.getBoundingBox().expandTowards(look.scale(reach)).inflate(1.0D);
    EntityHitResult hit = ProjectileUtil.getEntityHitResult(
        client.player, start, rayEnd, box, (entity) -> !entity.isSpectator() && entity.isPickable(),
        start.distanceToSqr(rayEnd));
    if (hit == null) {
      return;
    }

    Entity target = hit.getEntity();
    // 9.0 is three blocks squared. For example, a target 2.5 blocks away gives 6.25, so this
    // returns and the vanilla attack handles it.
    if (client.player.distanceToSqr(target) <= 9.0D) {
      return;
    }

    ForgeSpearCombatNetworking.sendLongReachAttack(target.getId());
    client.player.swing(InteractionHand.MAIN_HAND);
    // Setting the return value cancels vanilla startAttack, so the normal attack is not sent as
    // well.
    cir.setReturnValue(true);
  }
}
