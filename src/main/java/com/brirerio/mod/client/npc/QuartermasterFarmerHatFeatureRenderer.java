/*
 * Render layer that draws the head part of the vanilla villager model, textured with the vanilla
 * farmer profession texture, on soldiers whose role is quartermaster. The head is posed from the
 * parent model's head each frame, so it follows the soldier's head.
 */
package com.brirerio.mod.client.npc;

import com.brirerio.mod.npc.core.NpcRole;
import com.brirerio.mod.npc.entity.MedievalSoldierEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.VillagerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

final class QuartermasterFarmerHatFeatureRenderer
    extends RenderLayer<MedievalSoldierEntity, MedievalSoldierModel> {
    private static final ResourceLocation FARMER =
        ResourceLocation.fromNamespaceAndPath("minecraft", "textures/entity/villager/profession/farmer.png");
    /**
     * Baked once from the villager layer; only its head part is ever drawn.
     */
    private final VillagerModel<MedievalSoldierEntity> farmerModel;

    QuartermasterFarmerHatFeatureRenderer(
        RenderLayerParent<MedievalSoldierEntity, MedievalSoldierModel> parent,
        EntityRendererProvider.Context context
    ) {
        super(parent);
        this.farmerModel = new VillagerModel<>(context.bakeLayer(ModelLayers.VILLAGER));
    }

    @Override
    public void render(
        PoseStack matrices,
        MultiBufferSource providers,
        int light,
        MedievalSoldierEntity soldier,
        float limbSwing,
        float limbSwingAmount,
        float tickDelta,
        float animationProgress,
        float headYaw,
        float headPitch
    ) {
        if (soldier.getNpcRole() != NpcRole.QUARTERMASTER) {
            return;
        }
        // Copying the parent head's pose each frame makes the overlay turn and tilt with the
        // soldier's head; without it the head would stay in its default pose.
        this.farmerModel.getHead().copyFrom(this.getParentModel().head);
        // A cutout render type with culling off, so transparent texels are dropped and back faces
        // still draw.
        VertexConsumer consumer = providers.getBuffer(RenderType.entityCutoutNoCull(FARMER));
        // 0xffffffff is an opaque white tint, leaving the texture colours unchanged.
        this.farmerModel.getHead().render(matrices, consumer, light, OverlayTexture.NO_OVERLAY, 0xffffffff);
    }
}
