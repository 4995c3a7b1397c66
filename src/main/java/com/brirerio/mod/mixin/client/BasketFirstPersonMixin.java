/*
 * Replaces the whole first-person hands-and-item pass while the local player carries a wicker
 * basket. Both bare arms are drawn lowered and pushed forward, then the basket is drawn through
 * its builtin item renderer. The carry entry from ClientWickerBasketCarryState decides which path
 * runs, and without an entry the vanilla pass runs untouched.
 */
package com.brirerio.mod.mixin.client;

import com.brirerio.mod.client.storage.ClientWickerBasketCarryState;
import com.brirerio.mod.client.storage.WickerBasketBuiltinItemRenderer;
import com.brirerio.mod.storage.WickerBasketCarryData;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemDisplayContext;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ItemInHandRenderer.class)
public abstract class BasketFirstPersonMixin {
  /**
   * The body is only a placeholder; Mixin binds calls here to the renderer's own private
   * arm-drawing method.
   */
  @Shadow
  private void renderPlayerArm(PoseStack matrices, MultiBufferSource vertexConsumers, int light,
      float equipProgress, float swingProgress, HumanoidArm arm) {}

  @Inject(
      method = "renderHandsWithItems(FLcom/mojang/blaze3d/vertex/PoseStack;" +
          "Lnet/minecraft/client/renderer/MultiBufferSource$BufferSource;" +
          "Lnet/minecraft/client/player/LocalPlayer;I)V",
      at = @At("HEAD"),
      cancellable = true)
  private void brireRio$renderCarriedBasket(float tickDelta, PoseStack matrices,
      MultiBufferSource.BufferSource vertexConsumers, LocalPlayer player, int light, CallbackInfo ci) {
    WickerBasketCarryData carriedBasket = ClientWickerBasketCarryState.get(player);
    if (carriedBasket == null) {
      return;
    }

    // Each arm gets its own push and pop so the shared translation does not stack onto the next
    // draw. That translation moves 0.28 down and 0.55 forward. Equip and swing progress of zero
    // keep the arm still.
    matrices.pushPose();
    matrices.translate(0.0, -0.28D, -0.55D);
    renderPlayerArm(matrices, vertexConsumers, light, 0.0F, 0.0F, HumanoidArm.RIGHT);
    matrices.popPose();

    matrices.pushPose();
    matrices.translate(0.0, -0.28D, -0.55D);
    renderPlayerArm(matrices, vertexConsumers, light, 0.0F, 0.0F, HumanoidArm.LEFT);
    matrices.popPose();

    matrices.pushPose();
    WickerBasketBuiltinItemRenderer.renderCarried(carriedBasket, ItemDisplayContext.FIRST_PERSON_RIGHT_HAND,
        matrices, vertexConsumers, light, OverlayTexture.NO_OVERLAY);
    matrices.popPose();
    // Cancelling skips the rest of the vanilla method, so the batched vertices are flushed here
    // before returning.
    vertexConsumers.endBatch();
    ci.cancel();
  }
}
