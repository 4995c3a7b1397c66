/*
 * GeckoLib entity renderer for the stationary cannon, casting a 1.25-block shadow. Each render
 * lowers the model by 0.0625 blocks before handing off to the base renderer.
 */
package com.brirerio.mod.client.cannon;

import com.brirerio.mod.entity.cannon.StationaryCannonEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;

import software.bernie.geckolib.renderer.GeoEntityRenderer;

public final class StationaryCannonEntityRenderer
        extends GeoEntityRenderer<StationaryCannonEntity> {
    public StationaryCannonEntityRenderer(final EntityRendererProvider.Context context) {
        super(context, new StationaryCannonEntityModel());
        this.shadowRadius = 1.25f;
    }

    @Override
    public void render(final StationaryCannonEntity entity, final float entityYaw,
            final float partialTick, final PoseStack matrices,
            final MultiBufferSource vertexConsumers, final int light) {
        matrices.pushPose();
        matrices.translate(0.0, -0.0625, 0.0);
        super.render(entity, entityYaw, partialTick, matrices, vertexConsumers, light);
        // Popping undoes the translation so it does not carry into whatever is drawn next from
        // this matrix stack.
        matrices.popPose();
    }
}
