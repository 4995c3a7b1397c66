/*
 * Adds block-breaking cracks to the decorative catapult model by rendering the baked model a
 * second time with the vanilla destroy-stage texture as a decal. The current stage comes from
 * DecorativeCatapultBreakVisualState for the block's level and position. A negative stage, or a
 * block entity with no level, such as the item preview, draws no extra pass.
 */
package com.brirerio.mod.client.catapult;

import com.brirerio.mod.blockentity.machine.catapult.DecorativeCatapultBlockEntity;
import com.brirerio.mod.client.DecorativeCatapultBreakVisualState;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.renderer.GeoRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

public final class DecorativeCatapultCrackLayer extends GeoRenderLayer<DecorativeCatapultBlockEntity> {
    public DecorativeCatapultCrackLayer(GeoRenderer<DecorativeCatapultBlockEntity> entityRenderer) {
        super(entityRenderer);
    }

    @Override
    public void render(
            PoseStack poseStack,
            DecorativeCatapultBlockEntity animatable,
            BakedGeoModel bakedModel,
            RenderType renderType,
            MultiBufferSource bufferSource,
            VertexConsumer buffer,
            float partialTick,
            int packedLight,
            int packedOverlay
    ) {
        Level level = animatable.getLevel();
        if (level == null) {
            return;
        }

        // A negative value means the block is not being broken.
        int stage = DecorativeCatapultBreakVisualState.stage(level, animatable.getBlockPos());
        if (stage < 0) {
            return;
        }

        // The stage number is spliced into the vanilla texture path; stage 3 gives
        // textures/block/destroy_stage_3.png.
        ResourceLocation crackTexture = ResourceLocation.fromNamespaceAndPath(
                "minecraft",
                "textures/block/destroy_stage_" + stage + ".png"
        );
        // A decal render type lets the crack texture overlay the existing model surface.
        RenderType crackRenderType = RenderType.entityDecal(crackTexture);
        // Reuses the same pose stack and baked model so the cracks line up with the bones already
        // posed for this frame.
        getRenderer().reRender(
                bakedModel,
                poseStack,
                bufferSource,
                animatable,
                crackRenderType,
                bufferSource.getBuffer(crackRenderType),
                partialTick,
                packedLight,
                OverlayTexture.NO_OVERLAY,
                0xD1FFFFFF
        );
    }
}
