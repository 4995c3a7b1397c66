/*
 * For villagers with the royal armorer profession, draws the parent model a second time with the
 * vanilla armorer texture. If the villager carries an order whose ordinal maps to an OrderStyle
 * other than the first, it then draws a flat textured quad on the torso. The emblem texture path
 * is built from that style's serialized name. The quad uses the body part's transform inside a
 * pushed pose, and popPose restores the stack for later layers.
 */
package com.brirerio.mod.client.npc;

import com.brirerio.mod.BrireRio;
import com.brirerio.mod.npc.organization.OrderStyle;
import com.brirerio.mod.npc.organization.RoyalArmorerOrderCarrier;
import com.brirerio.mod.registry.ModVillagers;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.VillagerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.npc.Villager;

import org.joml.Matrix4f;

/**
 * Draws the vanilla armorer garment on the royal armorer and adds the current order's emblem
 * across its chest.
 */
public final class RoyalArmorerEmblemFeatureRenderer extends RenderLayer<Villager, VillagerModel<Villager>> {
    private static final ResourceLocation VANILLA_ARMORER_TEXTURE =
        ResourceLocation.fromNamespaceAndPath("minecraft", "textures/entity/villager/profession/armorer.png");

    public RoyalArmorerEmblemFeatureRenderer(
        RenderLayerParent<Villager, VillagerModel<Villager>> parent
    ) {
        super(parent);
    }

    @Override
    public void render(
        PoseStack matrices,
        MultiBufferSource providers,
        int light,
        Villager villager,
        float limbSwing,
        float limbSwingAmount,
        float tickDelta,
        float animationProgress,
        float headYaw,
        float headPitch
    ) {
        // Villagers of every other profession get nothing from this layer.
        if (villager.getVillagerData().getProfession() != ModVillagers.ROYAL_ARMORER) {
            return;
        }
        // Draw the vanilla armorer garment over the whole model.
        VertexConsumer armorer = providers.getBuffer(RenderType.entityCutoutNoCull(VANILLA_ARMORER_TEXTURE));
        this.getParentModel().renderToBuffer(matrices, armorer, light, OverlayTexture.NO_OVERLAY, 0xff_ff_ff_ff);
        // Villagers that do not implement RoyalArmorerOrderCarrier keep the garment but get no
        // emblem.
        if (!(villager instanceof RoyalArmorerOrderCarrier order)) {
            return;
        }
        int ordinal = order.brireRio$getRoyalArmorerOrderOrdinal();
        var styles = OrderStyle.values();
        // Ordinal 0 and out-of-range values draw no emblem; with four styles, only ordinals 1 to 3
        // produce one.
        if (ordinal <= 0 || ordinal >= styles.length) {
            return;
        }
        VertexConsumer emblem = providers.getBuffer(RenderType.entityCutoutNoCull(
            BrireRio.id("textures/order/master/" + styles[ordinal].getSerializedName() + ".png")));
        matrices.pushPose();
        // Attach the quad to the body part so it follows the torso's transform.
        ModelPart torso = this.getParentModel().root().getChild("body");
        // Applies the body's pivot and rotation, so the corner coordinates below are body-local.
        torso.translateAndRotate(matrices);
        PoseStack.Pose pose = matrices.last();
        Matrix4f matrix = pose.pose();
        // The quad is 0.39375 units wide, centred on x 0, and spans 0.021875 to 0.446875
        // vertically, with top mapped to v 0.
        float left = -0.196875F;
        float right = 0.196875F;
        float top = 0.021875F;
        float bottom = 0.446875F;
        // All four corners share this z, so the emblem is one plane, facing -z as the normal in
        // vertex states.
        float zStart = -0.234375F;
        // Corners run bottom-left, top-left, top-right, bottom-right, mapping the whole texture
        // once from 0 to 1 in u and v.
        vertex(emblem, matrix, pose, left, bottom, zStart, 0, 1, light);
        vertex(emblem, matrix, pose, left, top, zStart, 0, 0, light);
        vertex(emblem, matrix, pose, right, top, zStart, 1, 0, light);
        vertex(emblem, matrix, pose, right, bottom, zStart, 1, 1, light);
        matrices.popPose();
    }

    /**
     * Emits one vertex with an opaque white colour, the given UV and packed light, no overlay, and
     * a (0, 0, -1) normal transformed by the pose.
     */
    private static void vertex(
        VertexConsumer consumer,
        Matrix4f matrix,
        PoseStack.Pose pose,
        float x,
        float y,
        float z,
        float u,
        float v,
        int light
    ) {
        consumer.addVertex(matrix, x, y, z)
            .setColor(255, 255, 255, 255)
            .setUv(u, v)
            .setOverlay(OverlayTexture.NO_OVERLAY)
            .setLight(light)
            .setNormal(pose, 0, 0, -1);
    }
}
