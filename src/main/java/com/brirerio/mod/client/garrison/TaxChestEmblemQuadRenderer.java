/*
 * Writes one textured quad for the tax chest emblem into the caller's buffer, using the current
 * top of its pose stack. The caller must therefore position and orient the stack beforehand. No
 * pose is pushed or popped here.
 */
package com.brirerio.mod.client.garrison;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix4f;

/**
 * Draws the tax chest emblem as a single full-bright, cutout quad textured with the emerald item.
 */
public final class TaxChestEmblemQuadRenderer {
    private static final ResourceLocation TEXTURE =
            ResourceLocation.fromNamespaceAndPath("minecraft", "textures/item/emerald.png");

    private TaxChestEmblemQuadRenderer() {}

    public static void render(PoseStack matrices, MultiBufferSource consumers) {
        // A cutout type with culling off, so transparent texels are dropped and the quad shows
        // from both sides.
        VertexConsumer consumer = consumers.getBuffer(RenderType.entityCutoutNoCull(TEXTURE));
        PoseStack.Pose pose = matrices.last();
        Matrix4f matrix = pose.pose();
        // A half-width of 0.17 makes a 0.34-unit square centered on the origin in the Z = 0 plane.
        float half = 0.17F;

        // The corners go top-left, bottom-left, bottom-right, top-right, with V = 0 at the top, so
        // the texture appears upright when seen from +Z.
        vertex(consumer, matrix, pose, -half,  half, 0.00F, 0.0F, 0.0F);
        vertex(consumer, matrix, pose, -half, -half, 0.00F, 0.0F, 1.0F);
        vertex(consumer, matrix, pose,  half, -half, 0.00F, 1.0F, 1.0F);
        vertex(consumer, matrix, pose,  half,  half, 0.00F, 1.0F, 0.0F);
    }

    private static void vertex(VertexConsumer consumer, Matrix4f matrix, PoseStack.Pose pose,
                               float x, float y, float z, float u, float v) {
        // White color, no overlay and full-bright light leave the emblem unshaded in any lighting;
        // the normal is transformed by the pose and points along +Z.
        consumer.addVertex(matrix, x, y, z)
                .setColor(255, 255, 255, 255)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(LightTexture.FULL_BRIGHT)
                .setNormal(pose, 0, 0, 1);
    }
}
