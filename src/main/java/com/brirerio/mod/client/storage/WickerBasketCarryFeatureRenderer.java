/*
 * Adds a player render layer that draws whatever basket the client carry state lists for that
 * player, attached to the player's right arm.
 */
package com.brirerio.mod.client.storage;

import com.brirerio.mod.storage.WickerBasketCarryData;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.item.ItemDisplayContext;

public final class WickerBasketCarryFeatureRenderer
        extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
    public WickerBasketCarryFeatureRenderer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> context) {
        super(context);
    }

    @Override
    public void render(PoseStack matrices,
                       MultiBufferSource vertexConsumers,
                       int light,
                       AbstractClientPlayer player,
                       float limbAngle,
                       float limbDistance,
                       float tickDelta,
                       float animationProgress,
                       float headYaw,
                       float headPitch) {
        WickerBasketCarryData data = ClientWickerBasketCarryState.get(player);
        // Nothing is drawn for a player with no carry entry or for one who is invisible.
        if (data == null || player.isInvisible()) {
            return;
        }

        matrices.pushPose();
        // Entering the right arm's pose first makes the basket follow the arm's swing. The fixed
        // offset then positions it against that arm, and the carried third-person right-hand
        // transform is applied on top.
        this.getParentModel().rightArm.translateAndRotate(matrices);
        matrices.translate(-0.0625, 0.125, -0.625);
        WickerBasketBuiltinItemRenderer.renderCarried(
                data,
                ItemDisplayContext.THIRD_PERSON_RIGHT_HAND,
                matrices,
                vertexConsumers,
                light,
                OverlayTexture.NO_OVERLAY
        );
        matrices.popPose();
    }
}
