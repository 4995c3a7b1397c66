/*
 * Draws the catapult entity through GeckoLib and then, if ammunition is loaded, draws that item at
 * the arm's payload_anchor bone. The model pass runs inside its own push/pop with a small downward
 * shift, so the payload pass starts again from the entity origin. The payload is aligned by
 * reapplying the same yaw and arm angle that CatapultModel gives the bones. It is also offset by a
 * configurable transform and placed so the item's measured bottom centre sits on the anchor.
 */
package com.brirerio.mod.client.catapult;

import com.brirerio.mod.client.render.GeoBoneAnchorResolver;
import com.brirerio.mod.client.render.RenderTransforms;
import com.brirerio.mod.entity.catapult.CatapultEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

public final class CatapultRenderer extends GeoEntityRenderer<CatapultEntity> {
    /**
     * Multiplied with the configurable payload scale.
     */
    private static final float PAYLOAD_BASE_SCALE = 1.0F;

    public CatapultRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, new CatapultModel());
        shadowRadius = 1.4F;
    }

    @Override
    public void render(
            CatapultEntity entity,
            float yaw,
            float partialTick,
            PoseStack poseStack,
            MultiBufferSource bufferSource,
            int packedLight
    ) {
        poseStack.pushPose();
        // Lowers the model by 0.25/12 of a block, roughly 0.0208; this shift applies only to the
        // model pass.
        poseStack.translate(0.0D, -(0.25D / 12.0D), 0.0D);
        super.render(entity, yaw, partialTick, poseStack, bufferSource, packedLight);
        poseStack.popPose();

        ItemStack loaded = entity.getLoadedAmmunition();
        if (loaded.isEmpty()) {
            return;
        }

        // The anchor is looked up after the model has rendered for this frame. If the bone is
        // absent or its position cannot be resolved, nothing is drawn.
        GeoBone payloadAnchor = getGeoModel().getAnimationProcessor().getBone("payload_anchor");
        Vec3 anchorPos = payloadAnchor == null ? null : GeoBoneAnchorResolver.resolveWorldPosition(payloadAnchor);
        if (anchorPos == null) {
            return;
        }

        poseStack.pushPose();
        // The pose stack origin is the entity position, so the world-space anchor is made relative
        // to it.
        poseStack.translate(
                anchorPos.x - entity.getX(),
                anchorPos.y - entity.getY(),
                anchorPos.z - entity.getZ()
        );

        RenderTransforms.Transform payloadTransform = RenderTransforms.catapultPayload();
        // Read bottom-up, these steps apply the following to the item in order. First its bottom
        // centre is moved to the origin. It is then scaled, offset by the transform, flipped 180
        // degrees, tilted by the arm angle, and finally turned by the body yaw.
        poseStack.mulPose(Axis.YP.rotationDegrees(-entity.getVisualYaw(partialTick)));
        float payloadArmAngleDegrees = entity.getArmAngleDegrees(partialTick);
        poseStack.mulPose(Axis.XP.rotationDegrees(payloadArmAngleDegrees));
        poseStack.mulPose(Axis.YP.rotationDegrees(180.0F));
        poseStack.translate(payloadTransform.translationX, payloadTransform.translationY, payloadTransform.translationZ);
        float payloadScale = PAYLOAD_BASE_SCALE * payloadTransform.scale;
        poseStack.scale(payloadScale, payloadScale, payloadScale);

        PayloadModelMetrics.Bounds bounds = PayloadModelMetrics.bounds(loaded);
        poseStack.translate(-bounds.bottomCenterX(), -bounds.minY(), -bounds.bottomCenterZ());

        // Passing the entity id as the seed keeps any random model variation stable from frame to
        // frame.
        Minecraft.getInstance().getItemRenderer().renderStatic(
                loaded,
                ItemDisplayContext.NONE,
                packedLight,
                OverlayTexture.NO_OVERLAY,
                poseStack,
                bufferSource,
                entity.level(),
                entity.getId()
        );
        poseStack.popPose();
    }
}
