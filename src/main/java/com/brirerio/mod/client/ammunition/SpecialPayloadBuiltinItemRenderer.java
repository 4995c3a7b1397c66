/*
 * Item-side drawing of special payloads. It applies a transform for the display context, then
 * draws the shared pot model with the TNT emblem for the explosive payload item and the fire
 * emblem for any other stack.
 */
package com.brirerio.mod.client.ammunition;

import com.brirerio.mod.registry.ModItems;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

public final class SpecialPayloadBuiltinItemRenderer {
    /**
     * A single pot model is baked when the class initialises and is reused for every stack.
     */
    private static final DecoratedPayloadVisualRenderer VISUAL =
            new DecoratedPayloadVisualRenderer();

    private SpecialPayloadBuiltinItemRenderer() {}

    public static void render(ItemStack stack, ItemDisplayContext mode,
                              PoseStack matrices, MultiBufferSource consumers,
                              int light, int overlay) {
        // The push and pop keep the transform from leaking into whatever the caller draws next.
        matrices.pushPose();
        applyTransform(mode, matrices);
        VISUAL.render(stack.is(ModItems.EXPLOSIVE_PAYLOAD), matrices, consumers, light, overlay);
        matrices.popPose();
    }

    private static void applyTransform(ItemDisplayContext mode, PoseStack matrices) {
        // NONE draws the model with no transform at all, instead of falling through to the default
        // case's half-size scaling.
        if (mode == ItemDisplayContext.NONE) return;
        switch (mode) {
            // The GUI view turns 30 degrees about X and then 225 degrees about Y, and shrinks to
            // 0.625, all around the block centre.
            case GUI -> {
                matrices.translate(0.5D, 0.5D, 0.5D);
                matrices.mulPose(Axis.XP.rotationDegrees(30.0F));
                matrices.mulPose(Axis.YP.rotationDegrees(225.0F));
                matrices.scale(0.625F, 0.625F, 0.625F);
                matrices.translate(-0.5D, -0.5D, -0.5D);
            }
            case FIRST_PERSON_LEFT_HAND, FIRST_PERSON_RIGHT_HAND -> {
                matrices.translate(0.5D, 0.5D, 0.5D);
                matrices.mulPose(Axis.YP.rotationDegrees(45.0F));
                matrices.scale(0.4F, 0.4F, 0.4F);
                matrices.translate(-0.5D, -0.5D, -0.5D);
            }
            case THIRD_PERSON_LEFT_HAND, THIRD_PERSON_RIGHT_HAND -> {
                matrices.translate(0.5D, 0.5D, 0.5D);
                matrices.mulPose(Axis.XP.rotationDegrees(75.0F));
                matrices.mulPose(Axis.YP.rotationDegrees(45.0F));
                matrices.scale(0.375F, 0.375F, 0.375F);
                matrices.translate(-0.5D, -0.5D, -0.5D);
            }
            // The bottom of the model stays at y = 0.25 while it shrinks to a quarter around the
            // x/z centre. A model point at y 0 maps to 0.25, and the point (0.5, y, 0.5) stays
            // centred.
            case GROUND -> {
                matrices.translate(0.5D, 0.25D, 0.5D);
                matrices.scale(0.25F, 0.25F, 0.25F);
                matrices.translate(-0.5D, 0.0D, -0.5D);
            }
            case FIXED -> {
                matrices.translate(0.5D, 0.5D, 0.5D);
                matrices.scale(0.5F, 0.5F, 0.5F);
                matrices.translate(-0.5D, -0.5D, -0.5D);
            }
            case HEAD -> {
                matrices.translate(0.5D, 0.5D, 0.5D);
                matrices.scale(0.625F, 0.625F, 0.625F);
                matrices.translate(-0.5D, -0.5D, -0.5D);
            }
            // Every context not listed above uses the same half-size transform as FIXED.
            default -> {
                matrices.translate(0.5D, 0.5D, 0.5D);
                matrices.scale(0.5F, 0.5F, 0.5F);
                matrices.translate(-0.5D, -0.5D, -0.5D);
            }
        }
    }
}
