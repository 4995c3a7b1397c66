/*
 * Reshapes the first-person spear swing unless CombatModCompat.betterCombatLoaded() reports true.
 * The HEAD and RETURN hooks on renderArmWithItem set and then clear two per-call flags: whether
 * the drawn item is a spear, and whether the player is using it in that same hand. The
 * attack-transform hook reads those flags, so it relies on applyItemArmAttackTransform being
 * reached between those two hooks. It either cancels the transform while braced or replaces it
 * with a wind-up, thrust and recovery offset. A separate hook, just before renderItem, shifts and
 * tilts a main-hand spear that is in use.
 */
package com.brirerio.mod.mixin.client;

import com.brirerio.mod.client.compat.CombatModCompat;
import com.brirerio.mod.item.spear.SpearItem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Replaces the vanilla first-person attack swing for held spears with a
 * thrust motion, and adjusts the held pose while the spear is in use.
 */
@Mixin(ItemInHandRenderer.class)
public abstract class SpearFirstPersonMixin {
    /**
     * True only for the duration of one renderArmWithItem call that is drawing a spear.
     */
    @Unique
    private boolean brireRio$renderingSpear;
    @Unique
    private boolean brireRio$spearBraced;

    @Inject(method = "renderArmWithItem", at = @At("HEAD"))
    private void brireRio$beginSpearRender(
            AbstractClientPlayer player,
            float tickDelta,
            float pitch,
            InteractionHand hand,
            float swingProgress,
            ItemStack item,
            float equipProgress,
            PoseStack matrices,
            MultiBufferSource vertexConsumers,
            int light,
            CallbackInfo ci
    ) {
        brireRio$renderingSpear = !CombatModCompat.betterCombatLoaded()
                && item.getItem() instanceof SpearItem;
        // The used hand must match the hand being drawn, so a spear in the other hand still swings
        // normally.
        brireRio$spearBraced = brireRio$renderingSpear
                && player.isUsingItem()
                && player.getUsedItemHand() == hand;
    }

    @Inject(method = "renderArmWithItem", at = @At("RETURN"))
    private void brireRio$endSpearRender(
            AbstractClientPlayer player,
            float tickDelta,
            float pitch,
            InteractionHand hand,
            float swingProgress,
            ItemStack item,
            float equipProgress,
            PoseStack matrices,
            MultiBufferSource vertexConsumers,
            int light,
            CallbackInfo ci
    ) {
        // Clearing on return stops the flags from applying to an attack transform reached outside
        // a spear render call.
        brireRio$renderingSpear = false;
        brireRio$spearBraced = false;
    }

    @Inject(method = "applyItemArmAttackTransform", at = @At("HEAD"), cancellable = true)
    private void brireRio$applySpearThrust(
            PoseStack matrices,
            HumanoidArm arm,
            float swingProgress,
            CallbackInfo ci
    ) {
        // Non-spear items are left to the unchanged transform because the callback is not
        // cancelled.
        if (!brireRio$renderingSpear) {
            return;
        }

        // While braced, skip the attack transform entirely.
        if (brireRio$spearBraced) {
            // Cancelling keeps the braced spear still, with no swing offset at all.
            ci.cancel();
            return;
        }

        float p = Mth.clamp(swingProgress, 0.0F, 1.0F);
        float prepare;
        float thrust;

        // Phase one, p in [0, 0.16): prepare eases from 0 to 1 while thrust stays 0.
        if (p < 0.16F) {
            float t = brireRio$smoothStep(p / 0.16F);
            prepare = t;
            thrust = 0.0F;
        } else if (p < 0.36F) {
            // Phase two, p in [0.16, 0.36): prepare eases down as thrust eases up, e.g. p=0.26
            // gives 0.10/0.20=0.5, smoothStep 0.5, so both are 0.5.
            float t = brireRio$smoothStep((p - 0.16F) / 0.20F);
            prepare = 1.0F - t;
            thrust = t;
        } else {
            // Recovery spans the remaining 0.64, e.g. p=0.68 maps to 0.5, so thrust is 0.5.
            float t = brireRio$smoothStep((p - 0.36F) / 0.64F);
            prepare = 0.0F;
            thrust = 1.0F - t;
        }

        // Mirrors the x offsets for a left arm.
        double handSide = arm == HumanoidArm.RIGHT ? 1.0D : -1.0D;
        // All three curves are 0 at p=0 and p=1 but peak at different points: side at p≈0.707,
        // raise at p=0.25 and depth at p=0.5.
        double vanillaSide = Mth.sin(p * p * Mth.PI);
        double vanillaRaise = Mth.sin(Mth.sqrt(p) * Mth.PI);
        double vanillaDepth = Mth.sin(p * Mth.PI);

        // This is the base swing path; the wind-up and thrust offsets are added on top of it.
        matrices.translate(0.4D * handSide * vanillaSide, -0.2D * vanillaRaise, 0.2D * vanillaDepth);

        // Wind-up and thrust offset on top of the vanilla swing path.
        matrices.translate(
                -0.018D * handSide * thrust,
                -0.014D * thrust,
                0.20D * prepare - 0.78D * thrust
        );
        // Cancelling replaces the original transform, so only these two translations move the arm.
        ci.cancel();
    }

    @Inject(
            method = "renderArmWithItem",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/client/renderer/ItemInHandRenderer;renderItem(Lnet/minecraft/world/entity/LivingEntity;Lnet/minecraft/world/item/ItemStack;"
                            + "Lnet/minecraft/world/item/ItemDisplayContext;ZLcom/mojang/blaze3d/vertex/PoseStack;"
                            + "Lnet/minecraft/client/renderer/MultiBufferSource;I)V"
            )
    )
    private void brireRio$heldSpearPose(
            AbstractClientPlayer player,
            float tickDelta,
            float pitch,
            InteractionHand hand,
            float swingProgress,
            ItemStack item,
            float equipProgress,
            PoseStack matrices,
            MultiBufferSource vertexConsumers,
            int light,
            CallbackInfo ci
    ) {
        if (CombatModCompat.betterCombatLoaded()) {
            return;
        }

        // Only a main-hand spear that is currently being used gets the held pose.
        if (hand != InteractionHand.MAIN_HAND
                || !player.isUsingItem()
                || player.getUsedItemHand() != hand
                || !(item.getItem() instanceof SpearItem)) {
            return;
        }

        // Applied after earlier pose-stack transforms and just before the item is drawn, so it
        // moves only what renderItem draws after this point.
        matrices.translate(0.12D, -0.18D, -0.26D);
        matrices.mulPose(Axis.XP.rotationDegrees(-12.0F));
    }

    @Unique
    private static float brireRio$smoothStep(float value) {
        // Clamps the input, then eases with zero slope at both ends; 0.25 gives 0.15625 and 0.5
        // gives 0.5.
        float t = Mth.clamp(value, 0.0F, 1.0F);
        return t * t * (3.0F - 2.0F * t);
    }
}
