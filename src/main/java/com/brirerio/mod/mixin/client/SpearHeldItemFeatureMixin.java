/*
 * Runs in the third-person held-item layer just before each spear is drawn in a third-person hand
 * context. It picks a thrust progress per entity type and pushes the spear along negative z.
 * Soldiers use their own thrust animation and fall back to the attack swing. Players are skipped
 * entirely when the combat-mod compat check is true. Other entities use their attack swing. A
 * braced player or a braced mounted soldier instead gets a smaller fixed-direction offset scaled
 * by brace progress.
 */
package com.brirerio.mod.mixin.client;

import com.brirerio.mod.client.compat.CombatModCompat;
import com.brirerio.mod.item.spear.SpearItem;
import com.brirerio.mod.item.spear.SpearThirdPersonMotion;
import com.brirerio.mod.npc.entity.MedievalSoldierEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Shifts the third-person held spear during thrusts and while braced.
 */
@Mixin(ItemInHandLayer.class)
public abstract class SpearHeldItemFeatureMixin {
    @Inject(
            method = "renderArmWithItem",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/client/renderer/ItemInHandRenderer;renderItem(Lnet/minecraft/world/entity/LivingEntity;Lnet/minecraft/world/item/ItemStack;"
                            + "Lnet/minecraft/world/item/ItemDisplayContext;ZLcom/mojang/blaze3d/vertex/PoseStack;"
                            + "Lnet/minecraft/client/renderer/MultiBufferSource;I)V"
            )
    )
    private void brireRio$tipSpearDuringThrust(
            LivingEntity entity,
            ItemStack stack,
            ItemDisplayContext transformationMode,
            HumanoidArm arm,
            PoseStack matrices,
            MultiBufferSource vertexConsumers,
            int light,
            CallbackInfo ci
    ) {
        if (!(stack.getItem() instanceof SpearItem)) {
            return;
        }
        // Other display contexts, such as first person, are left untouched.
        if (transformationMode != ItemDisplayContext.THIRD_PERSON_RIGHT_HAND
                && transformationMode != ItemDisplayContext.THIRD_PERSON_LEFT_HAND) {
            return;
        }

        float p;
        if (entity instanceof MedievalSoldierEntity soldier) {
            // The partial tick lets the soldier animation interpolate between game ticks.
            float tickDelta = Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(false);
            p = soldier.getSpearThrustAnimationProgress(soldier.tickCount + tickDelta);
            // A negative value is treated as no thrust animation running, so the plain attack
            // swing is used instead.
            if (p < 0.0F) {
                p = soldier.swinging ? Mth.clamp(soldier.attackAnim, 0.0F, 1.0F) : 0.0F;
            }
        } else if (entity instanceof Player player) {
            // Returning here also skips the brace offset for players.
            if (CombatModCompat.betterCombatLoaded()) {
                return;
            }
            p = player.swinging ? Mth.clamp(player.attackAnim, 0.0F, 1.0F) : 0.0F;
        } else {
            p = entity.swinging ? Mth.clamp(entity.attackAnim, 0.0F, 1.0F) : 0.0F;
        }

        // The brace check looks at the item being used, not at the stack being drawn.
        boolean bracedPlayer = entity instanceof Player player
                && !CombatModCompat.betterCombatLoaded()
                && player.isUsingItem()
                && player.getUsedItemHand() == InteractionHand.MAIN_HAND
                && player.getUseItem().getItem() instanceof SpearItem;
        boolean bracedRider = entity instanceof MedievalSoldierEntity rider
                && rider.isMountedSpearBraced();
        // Past this check one flag is true; when bracedRider is false, bracedPlayer holds, so the
        // Player cast below cannot fail.
        if (!bracedPlayer && !bracedRider) {
            if (p > 0.0F) {
                // At travel 1 the spear moves 0.012 down and 0.16 along negative z.
                float travel = SpearThirdPersonMotion.attackTravel(p);
                matrices.translate(0.0D, -0.012D * travel, -0.16D * travel);
            }
            return;
        }

        // Offset grows with brace progress; braced riders are always fully raised.
        float progress = bracedRider
                ? 1.0F
                : SpearThirdPersonMotion.braceRaise(((Player) entity).getTicksUsingItem()
                + Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(false));
        // At progress 1 the shift is 0.010 down and 0.085 along negative z, about half the full
        // thrust depth.
        matrices.translate(0.0D, -0.010D * progress, -0.085D * progress);
    }
}
