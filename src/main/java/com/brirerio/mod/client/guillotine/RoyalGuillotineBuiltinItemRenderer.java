/*
 * Draws the royal guillotine as an item by rendering one preview block entity through a guillotine
 * renderer. The preview is built at the origin from the royal guillotine's default block state.
 * Each display context gets its own position, rotation and scale, all applied inside a pushed pose
 * that is popped after drawing.
 */
package com.brirerio.mod.client.guillotine;

import com.brirerio.mod.block.machine.guillotine.GuillotineBlockEntity;
import com.brirerio.mod.client.render.RenderTransforms;
import com.brirerio.mod.registry.ModBlocks;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

public final class RoyalGuillotineBuiltinItemRenderer {
    private static final GuillotineRenderer RENDERER = new GuillotineRenderer();
    /**
     * This single instance serves every item stack and display context, so all of them render the
     * same state.
     */
    private static final GuillotineBlockEntity PREVIEW = new GuillotineBlockEntity(BlockPos.ZERO, ModBlocks.ROYAL_GUILLOTINE.defaultBlockState());

    private RoyalGuillotineBuiltinItemRenderer() {
    }

    public static void render(
            ItemStack stack,
            ItemDisplayContext mode,
            PoseStack matrices,
            MultiBufferSource vertexConsumers,
            int light,
            int overlay
    ) {
        matrices.pushPose();

        // The hard-coded cases scale about the block's horizontal centre: translate to (0.5, y,
        // 0.5), scale, then shift back half a block in x and z. A model spanning 0..1 therefore
        // stays centred and only the middle value lifts it; on the ground, for example, it shrinks
        // to 0.255 and rises 0.30.
        switch (mode) {
            case GUI -> applyRenderTransform(RenderTransforms.royalGuillotineGui(), matrices);
            case GROUND -> {
                matrices.translate(0.5D, 0.30D, 0.5D);
                matrices.scale(0.255F, 0.255F, 0.255F);
                matrices.translate(-0.5D, 0.0D, -0.5D);
            }
            case FIXED -> {
                matrices.translate(0.5D, 0.15D, 0.5D);
                matrices.scale(0.245F, 0.245F, 0.245F);
                matrices.translate(-0.5D, 0.0D, -0.5D);
            }
            case FIRST_PERSON_RIGHT_HAND, FIRST_PERSON_LEFT_HAND -> applyRenderTransform(RenderTransforms.royalGuillotineFirstPerson(), matrices);
            case THIRD_PERSON_RIGHT_HAND, THIRD_PERSON_LEFT_HAND -> applyRenderTransform(RenderTransforms.royalGuillotineThirdPerson(), matrices);
            // Any other context, such as head or none, gets the smallest scale.
            default -> {
                matrices.translate(0.5D, 0.06D, 0.5D);
                matrices.scale(0.195F, 0.195F, 0.195F);
                matrices.translate(-0.5D, 0.0D, -0.5D);
            }
        }

        // A partial tick of zero is passed, so any partial-tick interpolation in the model sees
        // the start of the tick.
        RENDERER.render(PREVIEW, 0.0F, matrices, vertexConsumers, light, overlay);
        matrices.popPose();
    }

    /**
     * Applies a configured transform in a fixed order: translate, rotate about X, then Y, then Z,
     * scale, and recentre by half a block. Because the rotations compose, changing their order
     * changes the resulting pose.
     */
    private static void applyRenderTransform(RenderTransforms.Transform transform, PoseStack matrices) {
        matrices.translate(transform.translationX, transform.translationY, transform.translationZ);
        matrices.mulPose(Axis.XP.rotationDegrees(transform.rotationX));
        matrices.mulPose(Axis.YP.rotationDegrees(transform.rotationY));
        matrices.mulPose(Axis.ZP.rotationDegrees(transform.rotationZ));
        matrices.scale(transform.scale, transform.scale, transform.scale);
        matrices.translate(-0.5D, 0.0D, -0.5D);
    }

}
