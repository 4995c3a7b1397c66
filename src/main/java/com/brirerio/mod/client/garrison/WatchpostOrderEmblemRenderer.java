/*
 * Draws a watchpost's banner cloth and, unless the block's ORDER is NONE, the order emblem, all as
 * hand-built textured quads. Texture paths come from the style's serialized name: one banner
 * texture per style, and an emblem under textures/order/master. The facing rotation matches the
 * block entity renderer, so the cloth lines up with the items drawn there. Each quad goes through
 * renderQuad, which writes four vertices into an entityCutoutNoCull buffer through vertex.
 */
package com.brirerio.mod.client.garrison;

import com.brirerio.mod.BrireRio;
import com.brirerio.mod.block.garrison.WatchpostBlock;
import com.brirerio.mod.block.garrison.WatchpostBlockEntity;
import com.brirerio.mod.npc.organization.OrderStyle;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Matrix4f;

public final class WatchpostOrderEmblemRenderer {
    private WatchpostOrderEmblemRenderer() {
    }

    public static void render(WatchpostBlockEntity blockEntity, PoseStack matrices, MultiBufferSource vertices, int light) {
        BlockState state = blockEntity.getBlockState();
        if (!(state.getBlock() instanceof WatchpostBlock)) {
            return;
        }
        // The style is read from the block state, so the cloth and emblem follow the ORDER
        // property and not any block entity field.
        OrderStyle style = state.getValue(WatchpostBlock.ORDER);
        String styleName = style.getSerializedName();
        ResourceLocation clothTexture = BrireRio.id("textures/block/watchpost_banner_" + styleName + ".png");
        matrices.pushPose();
        matrices.translate(0.5D, 0.0D, 0.5D);
        matrices.mulPose(Axis.YP.rotationDegrees(rotationFor(state.getValue(WatchpostBlock.FACING))));
        matrices.translate(-0.5D, 0.0D, -0.5D);

        // clothTop is the cloth's upper edge in block units. clothVTop starts sampling about 1/24
        // down the texture instead of at 0, which trims the top strip.
        float clothTop = 0.759375F;
        float clothVTop = 0.041666668F;
        // The front quad sits at z -0.031 with a -Z normal. The back quad sits at z 0.018 with x0
        // and x1 swapped and a +Z normal, so the image is not mirrored when seen from behind.
        renderQuad(matrices, vertices, clothTexture, light, 0.705F, 0.190F, 1.295F, clothTop, -0.031F, false, clothVTop, 1.0F);
        renderQuad(matrices, vertices, clothTexture, light, 1.295F, 0.190F, 0.705F, clothTop, 0.018F, true, clothVTop, 1.0F);
        if (style != OrderStyle.NONE) {
            ResourceLocation emblem = BrireRio.id("textures/order/master/" + styleName + ".png");
            // The emblem spans x 0.845 to 1.155, which is 0.31 wide and centered on 1.0. It sits
            // at z -0.036, slightly in front of the cloth's front face, so it draws over the
            // cloth.
            renderQuad(matrices, vertices, emblem, light, 0.845F, 0.41625F, 1.155F, 0.70625F, -0.036F, false);
        }
        matrices.popPose();
    }

    /**
     * Overload that samples the full texture height, V 0 to 1.
     */
    private static void renderQuad(PoseStack matrices, MultiBufferSource vertices, ResourceLocation texture, int light, float x0, float y0, float x1, float y1, float z, boolean reverse) {
        renderQuad(matrices, vertices, texture, light, x0, y0, x1, y1, z, reverse, 0.0F, 1.0F);
    }

    private static void renderQuad(PoseStack matrices, MultiBufferSource vertices, ResourceLocation texture, int light, float x0, float y0, float x1, float y1, float z, boolean reverse, float vTop, float vBottom) {
        // The buffer is fetched for each quad because each texture needs its own render type.
        // No-cull keeps both faces of a quad visible.
        VertexConsumer vc = vertices.getBuffer(RenderType.entityCutoutNoCull(texture));
        PoseStack.Pose entry = matrices.last();
        Matrix4f pos = entry.pose();
        // Both branches emit top-left, bottom-left, bottom-right, top-right in the same winding.
        // reverse only flips the normal used for shading.
        if (!reverse) {
            vertex(vc, pos, entry, x0, y1, z, 0.0F, vTop, light, 0.0F, 0.0F, -1.0F);
            vertex(vc, pos, entry, x0, y0, z, 0.0F, vBottom, light, 0.0F, 0.0F, -1.0F);
            vertex(vc, pos, entry, x1, y0, z, 1.0F, vBottom, light, 0.0F, 0.0F, -1.0F);
            vertex(vc, pos, entry, x1, y1, z, 1.0F, vTop, light, 0.0F, 0.0F, -1.0F);
        } else {
            vertex(vc, pos, entry, x0, y1, z, 0.0F, vTop, light, 0.0F, 0.0F, 1.0F);
            vertex(vc, pos, entry, x0, y0, z, 0.0F, vBottom, light, 0.0F, 0.0F, 1.0F);
            vertex(vc, pos, entry, x1, y0, z, 1.0F, vBottom, light, 0.0F, 0.0F, 1.0F);
            vertex(vc, pos, entry, x1, y1, z, 1.0F, vTop, light, 0.0F, 0.0F, 1.0F);
        }
    }

    /**
     * Colour is opaque white so texture colours pass through unchanged, with no damage overlay.
     * The normal is transformed by the pose's normal matrix through setNormal.
     */
    private static void vertex(VertexConsumer vc, Matrix4f pos, PoseStack.Pose normal, float x, float y, float z, float u, float v, int light, float nx, float ny, float nz) {
        vc.addVertex(pos, x, y, z)
                .setColor(255, 255, 255, 255)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light)
                .setNormal(normal, nx, ny, nz);
    }

    /**
     * Must stay in step with WatchpostBlockEntityRenderer.rotationFor, or the cloth and the items
     * would face different ways.
     */
    private static float rotationFor(Direction facing) {
        return switch (facing) {
            case EAST -> -90.0F;
            case SOUTH -> 180.0F;
            case WEST -> 90.0F;
            default -> 0.0F;
        };
    }
}
