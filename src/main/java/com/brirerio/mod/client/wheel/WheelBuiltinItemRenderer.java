/*
 * Draws the wheel as an item by choosing a pose for the display context and rendering one shared
 * preview block entity through a WheelRenderer that applies no placement transform, so this
 * method's translation, rotation and scale are the only ones the model gets.
 */
package com.brirerio.mod.client.wheel;

import com.brirerio.mod.block.WheelBlockEntity;
import com.brirerio.mod.client.render.RenderTransforms;
import com.brirerio.mod.registry.ModBlocks;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

public final class WheelBuiltinItemRenderer {
    private static final WheelRenderer RENDERER = new WheelRenderer();
    /**
     * One block entity at the origin with the wheel's default state is reused for every item draw,
     * so each item shows that default state.
     */
    private static final WheelBlockEntity PREVIEW =
            new WheelBlockEntity(BlockPos.ZERO, ModBlocks.WHEEL.defaultBlockState());

    private WheelBuiltinItemRenderer() {
    }

    public static void render(ItemStack stack, ItemDisplayContext mode, PoseStack matrices,
                              MultiBufferSource consumers, int light, int overlay) {
        // GUI, FIXED and both first-person and third-person hands each get their own pose; every
        // other context, ground items included, falls to the ground-item pose.
        RenderTransforms.Transform transform = switch (mode) {
            case GUI -> RenderTransforms.wheelGui();
            case FIXED -> RenderTransforms.wheelFixed();
            case FIRST_PERSON_LEFT_HAND, FIRST_PERSON_RIGHT_HAND -> RenderTransforms.wheelFirstPerson();
            case THIRD_PERSON_LEFT_HAND, THIRD_PERSON_RIGHT_HAND -> RenderTransforms.wheelThirdPerson();
            default -> RenderTransforms.wheelGroundItem();
        };

        matrices.pushPose();
        matrices.translate(transform.translationX, transform.translationY, transform.translationZ);
        // Rotations apply in X, Y, Z order about the translated origin, and scaling comes last.
        matrices.mulPose(Axis.XP.rotationDegrees(transform.rotationX));
        matrices.mulPose(Axis.YP.rotationDegrees(transform.rotationY));
        matrices.mulPose(Axis.ZP.rotationDegrees(transform.rotationZ));
        matrices.scale(transform.scale, transform.scale, transform.scale);
        // A tick delta of zero is passed because the preview has no live state to interpolate.
        RENDERER.render(PREVIEW, 0.0F, matrices, consumers, light, overlay);
        matrices.popPose();
    }
}
