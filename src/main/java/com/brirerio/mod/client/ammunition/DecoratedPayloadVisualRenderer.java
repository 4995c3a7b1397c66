/*
 * Bakes the vanilla decorated-pot base and side layers into its own model parts. It then draws
 * them, followed by one emblem texture laid over all four sides. The caller picks the TNT or fire
 * emblem with a boolean, and both the block entity renderer and the item renderer share this
 * class. Every emblem draw pushes and pops the pose, so the caller's PoseStack comes back
 * unchanged.
 */
package com.brirerio.mod.client.ammunition;

import com.brirerio.mod.BrireRio;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.blockentity.DecoratedPotRenderer;
import net.minecraft.client.resources.model.Material;
import net.minecraft.resources.ResourceLocation;

/**
 * Draws the vanilla decorated-pot model with an emblem on each of its four sides.
 *
 * Each emblem reuses a side panel, shrunk around the pot's centre and pushed
 * slightly outward so it does not z-fight with the pot surface.
 */
final class DecoratedPayloadVisualRenderer {
    private static final Material BASE_TEXTURE = Sheets.DECORATED_POT_BASE;
    private static final Material SIDE_TEXTURE = Sheets.DECORATED_POT_SIDE;
    private static final ResourceLocation TNT_TEXTURE =
            ResourceLocation.fromNamespaceAndPath("minecraft", "textures/block/tnt_side.png");
    private static final ResourceLocation FIRE_TEXTURE =
            BrireRio.id("textures/item/fire_payload_emblem.png");
    private final ModelPart neck;
    private final ModelPart top;
    private final ModelPart bottom;
    private final ModelPart front;
    private final ModelPart back;
    private final ModelPart left;
    private final ModelPart right;

    /**
     * Each instance bakes fresh parts. The child names are those the vanilla pot layers define.
     */
    DecoratedPayloadVisualRenderer() {
        var baseRoot = DecoratedPotRenderer.createBaseLayer().bakeRoot();
        var sideRoot = DecoratedPotRenderer.createSidesLayer().bakeRoot();

        this.neck = baseRoot.getChild("neck");
        this.top = baseRoot.getChild("top");
        this.bottom = baseRoot.getChild("bottom");
        this.front = sideRoot.getChild("front");
        this.back = sideRoot.getChild("back");
        this.left = sideRoot.getChild("left");
        this.right = sideRoot.getChild("right");
    }

    void render(boolean explosive, PoseStack matrices, MultiBufferSource vertexConsumers,
                int light, int overlay) {
        if (BASE_TEXTURE == null) return;

        // Base and sides are drawn solid from the pot materials. The emblem uses a cutout, no-cull
        // type so its transparent pixels are dropped.
        VertexConsumer baseVertices = BASE_TEXTURE.buffer(vertexConsumers, RenderType::entitySolid);
        neck.render(matrices, baseVertices, light, overlay);
        top.render(matrices, baseVertices, light, overlay);
        bottom.render(matrices, baseVertices, light, overlay);

        if (SIDE_TEXTURE != null) {
            VertexConsumer sideVertices = SIDE_TEXTURE.buffer(vertexConsumers, RenderType::entitySolid);
            front.render(matrices, sideVertices, light, overlay);
            back.render(matrices, sideVertices, light, overlay);
            left.render(matrices, sideVertices, light, overlay);
            right.render(matrices, sideVertices, light, overlay);
        }

        // False selects the fire emblem. This includes any non-explosive caller.
        renderFourSideEmblems(explosive ? TNT_TEXTURE : FIRE_TEXTURE,
                matrices, vertexConsumers, light, overlay);
    }

    private void renderFourSideEmblems(ResourceLocation texture, PoseStack matrices,
                                       MultiBufferSource vertexConsumers,
                                       int light, int overlay) {
        // One buffer serves all four emblem draws, because they share one texture.
        VertexConsumer emblem = vertexConsumers.getBuffer(
                RenderType.entityCutoutNoCull(texture));
        // 0.6 shrinks the emblem within the panel's plane, and 1.004 stretches along the panel's
        // normal: z for front and back, x for left and right. A face 0.5 from the pivot moves
        // outward by 0.002.
        float smallSide = 0.6F;
        float projectedOffset = 1.004F;
        renderScaledSide(front, emblem, matrices, light, overlay,
                smallSide, smallSide, projectedOffset);
        renderScaledSide(back, emblem, matrices, light, overlay,
                smallSide, smallSide, projectedOffset);
        renderScaledSide(left, emblem, matrices, light, overlay,
                projectedOffset, smallSide, smallSide);
        renderScaledSide(right, emblem, matrices, light, overlay,
                projectedOffset, smallSide, smallSide);
    }

    /**
     * Scales about the point (0.5, 0.5, 0.5), so the panel shrinks or grows around that centre
     * rather than the origin.
     */
    private static void renderScaledSide(ModelPart side,
                                         VertexConsumer emblem, PoseStack matrices,
                                         int light, int overlay,
                                         float sx, float sy, float sz) {
        matrices.pushPose();
        matrices.translate(0.5D, 0.5D, 0.5D);
        matrices.scale(sx, sy, sz);
        matrices.translate(-0.5D, -0.5D, -0.5D);
        side.render(matrices, emblem, light, overlay);
        matrices.popPose();
    }
}
