/*
 * Draws an iron sword and a bow lying flat on top of a watchpost block, then hands off to
 * WatchpostOrderEmblemRenderer for the banner cloth and order emblem. render sets up one rotation
 * about the block's vertical center line from the FACING property. renderFlatItem pushes a pose
 * for each item inside that rotation, so both items turn with the block. The emblem renderer is
 * called after popPose because it builds its own facing rotation from a clean pose.
 */
package com.brirerio.mod.client.garrison;

import com.brirerio.mod.block.garrison.WatchpostBlock;
import com.brirerio.mod.block.garrison.WatchpostBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.state.BlockState;

public final class WatchpostBlockEntityRenderer implements BlockEntityRenderer<WatchpostBlockEntity> {
    /**
     * Shared stacks used only as render input, so no new stack is created on each frame.
     */
    private static final ItemStack SWORD = new ItemStack(Items.IRON_SWORD);
    private static final ItemStack BOW = new ItemStack(Items.BOW);

    public WatchpostBlockEntityRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    public void render(WatchpostBlockEntity blockEntity, float tickDelta, PoseStack matrices, MultiBufferSource vertices, int light, int overlay) {
        BlockState state = blockEntity.getBlockState();
        // Returns early when the state is no longer a watchpost block, because getValue(FACING)
        // throws on a block without that property.
        if (!(state.getBlock() instanceof WatchpostBlock)) {
            return;
        }
        Direction facing = state.getValue(WatchpostBlock.FACING);
        matrices.pushPose();
        // Moves to the block's center, rotates about Y and moves back, so the turn pivots on the
        // center instead of the corner at the origin.
        matrices.translate(0.5D, 0.0D, 0.5D);
        matrices.mulPose(Axis.YP.rotationDegrees(rotationFor(facing)));
        matrices.translate(-0.5D, 0.0D, -0.5D);
        // The x offsets 0.38 and 1.62 are symmetric about x = 1.0, so the pair reaches past this
        // block's own column. The seed offsets 11 and 29 keep the two items' model seeds apart.
        renderFlatItem(blockEntity, SWORD, matrices, vertices, light, 0.38D, 0.895D, 0.5D, -28.0F, 0.74F, 11);
        renderFlatItem(blockEntity, BOW, matrices, vertices, light, 1.62D, 0.895D, 0.5D, 24.0F, 0.78F, 29);
        matrices.popPose();
        WatchpostOrderEmblemRenderer.render(blockEntity, matrices, vertices, light);
    }

    private static void renderFlatItem(
            WatchpostBlockEntity blockEntity,
            ItemStack stack,
            PoseStack matrices,
            MultiBufferSource vertices,
            int light,
            double x,
            double y,
            double z,
            float yaw,
            float scale,
            int seedOffset
    ) {
        matrices.pushPose();
        matrices.translate(x, y, z);
        matrices.mulPose(Axis.YP.rotationDegrees(yaw));
        // The 90 degree X tilt lays the ground-display model flat. The yaw applied before it then
        // spins the flat item within the horizontal plane.
        matrices.mulPose(Axis.XP.rotationDegrees(90.0F));
        matrices.scale(scale, scale, scale);
        Minecraft.getInstance().getItemRenderer().renderStatic(
                stack,
                ItemDisplayContext.GROUND,
                light,
                OverlayTexture.NO_OVERLAY,
                matrices,
                vertices,
                blockEntity.getLevel(),
                (int) blockEntity.getBlockPos().asLong() + seedOffset
        );
        matrices.popPose();
    }

    /**
     * Maps the facing to a Y angle, for example EAST gives -90. NORTH and the vertical directions
     * fall through to 0.
     */
    private static float rotationFor(Direction facing) {
        return switch (facing) {
            case EAST -> -90.0F;
            case SOUTH -> 180.0F;
            case WEST -> 90.0F;
            default -> 0.0F;
        };
    }
}
