/*
 * Draws up to three stacks from a potion payload block entity as ground-style items at fixed spots
 * on the block. The first spot is centred toward one edge, and the other two sit further back,
 * turned 18 degrees in opposite directions.
 */
package com.brirerio.mod.client.ammunition;

import com.brirerio.mod.block.ammunition.PotionPayloadBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

public final class PotionPayloadBlockEntityRenderer implements BlockEntityRenderer<PotionPayloadBlockEntity> {
    public PotionPayloadBlockEntityRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    public void render(PotionPayloadBlockEntity blockEntity, float tickDelta,
                       PoseStack matrices, MultiBufferSource vertices, int light, int overlay) {
        List<ItemStack> stacks = blockEntity.copyStacks();

        // Offsets are in block units, and all three share a height of 0.0825.
        double[][] offsets = {
                {0.50D, 0.0825D, 0.34D},
                {0.34D, 0.0825D, 0.62D},
                {0.66D, 0.0825D, 0.62D}
        };

        // Stacks beyond the third are not drawn. With fewer stacks, only the filled spots are
        // drawn.
        for (int slot = 0; slot < stacks.size() && slot < offsets.length; ++slot) {
            matrices.pushPose();
            matrices.translate(offsets[slot][0], offsets[slot][1], offsets[slot][2]);
            matrices.mulPose(Axis.YP.rotationDegrees(slot == 0 ? 0.0F : (slot == 1 ? -18.0F : 18.0F)));
            matrices.scale(1.0F, 1.0F, 1.0F);
            Minecraft.getInstance()
                    .getItemRenderer()
                    .renderStatic(stacks.get(slot),
                            ItemDisplayContext.GROUND,
                            light,
                            OverlayTexture.NO_OVERLAY,
                            matrices,
                            vertices,
                            blockEntity.getLevel(),
                            (int) blockEntity.getBlockPos().asLong() + slot);
            matrices.popPose();
        }
    }
}
