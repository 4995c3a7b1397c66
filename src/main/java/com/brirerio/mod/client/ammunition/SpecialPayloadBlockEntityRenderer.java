/*
 * Draws a special payload block with the shared pot renderer. It picks the TNT emblem when the
 * block is the explosive payload block.
 */
package com.brirerio.mod.client.ammunition;

import com.brirerio.mod.block.ammunition.SpecialPayloadBlockEntity;
import com.brirerio.mod.registry.ModBlocks;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;

/** Renders decorated-pot payloads with distinct TNT or fire emblems. */
public final class SpecialPayloadBlockEntityRenderer implements BlockEntityRenderer<SpecialPayloadBlockEntity> {
    /**
     * Each renderer instance bakes its own pot model.
     */
    private final DecoratedPayloadVisualRenderer visual;

    public SpecialPayloadBlockEntityRenderer(BlockEntityRendererProvider.Context context) {
        this.visual = new DecoratedPayloadVisualRenderer();
    }

    @Override
    public void render(SpecialPayloadBlockEntity blockEntity, float tickDelta,
                       PoseStack matrices, MultiBufferSource vertexConsumers,
                       int light, int overlay) {
        // Every other block state, including the fire payload, gets the fire emblem.
        boolean explosive = blockEntity.getBlockState().is(ModBlocks.EXPLOSIVE_PAYLOAD);
        visual.render(explosive, matrices, vertexConsumers, light, overlay);
    }
}
