// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

/** First-person hands and the items held in them (and items held by entities, for the layers). */
public class ItemInHandRenderer {
    private final ItemRenderer itemRenderer;

    public ItemInHandRenderer(Minecraft minecraft, EntityRenderDispatcher entityRenderDispatcher, ItemRenderer itemRenderer) {
        this.itemRenderer = itemRenderer;
    }

    public void renderItem(LivingEntity entity, ItemStack stack, ItemDisplayContext displayContext, boolean leftHand,
            PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        if (!stack.isEmpty()) {
            itemRenderer.renderStatic(entity, stack, displayContext, leftHand, poseStack, bufferSource, entity.level(), packedLight,
                    net.minecraft.client.renderer.texture.OverlayTexture.NO_OVERLAY, entity.getId());
        }
    }

    /** One first-person frame: both hands with what they hold. */
    public void renderHandsWithItems(float partialTick, PoseStack poseStack, MultiBufferSource.BufferSource bufferSource,
            LocalPlayer player, int packedLight) {
        float swing = player.getAttackAnim(partialTick);
        // In this stub equip progress is always 0 and only the main hand swings, while Minecraft
        // eases items in by equip progress and swings whichever hand the player swung.
        renderArmWithItem(player, partialTick, player.getXRot(), InteractionHand.MAIN_HAND, swing, player.getMainHandItem(), 0.0F,
                poseStack, bufferSource, packedLight);
        renderArmWithItem(player, partialTick, player.getXRot(), InteractionHand.OFF_HAND, 0.0F, player.getOffhandItem(), 0.0F,
                poseStack, bufferSource, packedLight);
        bufferSource.endBatch();
    }

    private void renderArmWithItem(AbstractClientPlayer player, float partialTick, float pitch, InteractionHand hand, float swingProgress,
            ItemStack stack, float equipProgress, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        HumanoidArm arm = hand == InteractionHand.MAIN_HAND ? player.getMainArm() : player.getMainArm().getOpposite();
        poseStack.pushPose();
        if (stack.isEmpty()) {
            if (hand == InteractionHand.MAIN_HAND) {
                renderPlayerArm(poseStack, bufferSource, packedLight, equipProgress, swingProgress, arm);
            }
        } else {
            float side = arm == HumanoidArm.RIGHT ? 1.0F : -1.0F;
            poseStack.translate(side * 0.56F, -0.52F + equipProgress * -0.6F, -0.72F);
            applyItemArmAttackTransform(poseStack, arm, swingProgress);
            boolean right = arm == HumanoidArm.RIGHT;
            renderItem(player, stack, right ? ItemDisplayContext.FIRST_PERSON_RIGHT_HAND : ItemDisplayContext.FIRST_PERSON_LEFT_HAND,
                    !right, poseStack, bufferSource, packedLight);
        }
        poseStack.popPose();
    }

    private void renderPlayerArm(PoseStack poseStack, MultiBufferSource bufferSource, int packedLight, float equipProgress,
            float swingProgress, HumanoidArm side) {
        float s = side == HumanoidArm.RIGHT ? 1.0F : -1.0F;
        poseStack.pushPose();
        // Only moves and restores the pose, so no arm is drawn and an empty main hand adds no
        // vertices, unlike Minecraft, which renders the player's arm model.
        poseStack.translate(s * 0.64F, -0.6F + equipProgress * -0.6F, -0.72F);
        poseStack.popPose();
    }

    /** Moves the held item along the swing: sideways, up and forward. */
    private void applyItemArmAttackTransform(PoseStack poseStack, HumanoidArm hand, float swingProgress) {
        float s = hand == HumanoidArm.RIGHT ? 1.0F : -1.0F;
        float p = (float) Math.sin(swingProgress * Math.PI);
        poseStack.translate(s * -0.2F * p, 0.1F * p, -0.2F * p);
    }
}
