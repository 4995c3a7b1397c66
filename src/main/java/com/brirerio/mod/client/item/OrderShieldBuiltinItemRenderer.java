/*
 * Draws order shield items by hand from two textures chosen by the shield's order style. The base
 * texture covers a plate and its attached blocks, built as textured cuboids, and the symbol
 * texture covers one quad laid just in front of the plate. The texture tables are filled once at
 * class load for every style but NONE, so shields of that style, and stacks that are not order
 * shields, draw nothing. Geometry is given in model pixels and converted to block units by px and
 * py. Each cuboid is split into six quads built by face and horizontalFace, all of which go
 * through vertex.
 */
package com.brirerio.mod.client.item;

import com.brirerio.mod.BrireRio;
import com.brirerio.mod.item.OrderShieldItem;
import com.brirerio.mod.npc.organization.OrderStyle;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix4f;

public final class OrderShieldBuiltinItemRenderer {
    /**
     * Keyed by style; NONE never gets an entry, and a missing entry makes render return before
     * drawing.
     */
    private static final Map<OrderStyle, ResourceLocation> BASE_TEXTURES = new EnumMap<>(OrderStyle.class);
    private static final Map<OrderStyle, ResourceLocation> SYMBOL_TEXTURES = new EnumMap<>(OrderStyle.class);

    static {
        for (OrderStyle style : OrderStyle.values()) {
            if (style == OrderStyle.NONE) {
                continue;
            }
            // Each style's serialized name is placed into both the base and symbol texture paths.
            String id = style.getSerializedName();
            BASE_TEXTURES.put(style, BrireRio.id("textures/entity/shield/base/order_shield_" + id + ".png"));
            SYMBOL_TEXTURES.put(style, BrireRio.id("textures/entity/shield/symbol/order_shield_symbol_" + id + ".png"));
        }
    }

    private OrderShieldBuiltinItemRenderer() {
    }

    /**
     * True for any OrderShieldItem instance, matching the check render makes before drawing.
     */
    public static boolean supports(Item item) {
        return item instanceof OrderShieldItem;
    }

    public static void render(
            ItemStack stack,
            ItemDisplayContext mode,
            PoseStack matrices,
            MultiBufferSource consumers,
            int light,
            int overlay
    ) {
        if (!(stack.getItem() instanceof OrderShieldItem shield)) {
            return;
        }
        ResourceLocation base = BASE_TEXTURES.get(shield.getOrderStyle());
        ResourceLocation symbol = SYMBOL_TEXTURES.get(shield.getOrderStyle());
        if (base == null || symbol == null) {
            return;
        }

        matrices.pushPose();
        // The GUI view is nudged up and shrunk to 78%, and third-person views are moved 0.10 along
        // z; every other context uses the pose unchanged.
        if (mode == ItemDisplayContext.GUI) {
            matrices.translate(0.0F, 0.02F, 0.0F);
            matrices.scale(0.78F, 0.78F, 0.78F);
        } else if (mode == ItemDisplayContext.THIRD_PERSON_LEFT_HAND || mode == ItemDisplayContext.THIRD_PERSON_RIGHT_HAND) {
            matrices.translate(0.0F, 0.0F, 0.10F);
        }

        // No-cull cutout keeps both sides of every quad visible regardless of winding, and
        // transparent texels are discarded.
        VertexConsumer vc = consumers.getBuffer(RenderType.entityCutoutNoCull(base));
        // Each call gives a box's corner pixels (x0, y0, z0, x1, y1, z1) followed by six UV
        // rectangles in texture pixels, in the parameter order of cuboid. This first box is the 14
        // by 20 pixel, one-pixel-thick plate.
        cuboid(vc, matrices, light, 0, 0, 0, 14, 20, 1, 2, 2, 16, 22, 2, 2, 16, 22, 18, 2, 17, 22, 17, 2, 18, 22, 2, 2, 16, 3, 2, 1, 16, 2);
        // Each of these six boxes starts one pixel further in on both sides and one pixel lower
        // than the last, from x 1..13 at y -1..0 down to x 6..8 at y -6..-5, tapering the plate's
        // lower edge.
        cuboid(vc, matrices, light, 1, -1, 0, 13, 0, 1, 3, 22, 15, 23, 3, 22, 15, 23, 3, 22, 4, 23, 14, 22, 15, 23, 3, 22, 15, 23, 3, 22, 15, 23);
        cuboid(vc, matrices, light, 2, -2, 0, 12, -1, 1, 4, 23, 14, 24, 4, 23, 14, 24, 4, 23, 5, 24, 13, 23, 14, 24, 5, 23, 14, 24, 4, 23, 14, 24);
        cuboid(vc, matrices, light, 3, -3, 0, 11, -2, 1, 5, 24, 13, 25, 5, 24, 13, 25, 5, 24, 6, 25, 12, 24, 13, 25, 5, 24, 13, 25, 5, 24, 13, 25);
        cuboid(vc, matrices, light, 4, -4, 0, 10, -3, 1, 6, 25, 12, 26, 6, 25, 12, 26, 6, 25, 7, 26, 11, 25, 12, 26, 6, 25, 12, 26, 6, 25, 12, 26);
        cuboid(vc, matrices, light, 5, -5, 0, 9, -4, 1, 7, 26, 11, 27, 7, 26, 11, 27, 7, 26, 8, 27, 10, 26, 11, 27, 7, 26, 11, 27, 7, 26, 11, 27);
        cuboid(vc, matrices, light, 6, -6, 0, 8, -5, 1, 8, 27, 10, 28, 8, 27, 10, 28, 8, 27, 9, 28, 9, 27, 10, 28, 8, 27, 10, 28, 8, 27, 10, 28);
        // A 2 by 6 pixel block, six pixels deep, running from z 1 to 7, which cuboid maps onto the
        // negative-z side of the plate.
        cuboid(vc, matrices, light, 6, 6, 1, 8, 12, 7, 29, 8, 31, 13, 23, 8, 25, 13, 25, 2, 20, 7, 20, 2, 25, 7, 20, 8, 22, 13, 26, 8, 28, 13);

        VertexConsumer emblem = consumers.getBuffer(RenderType.entityCutoutNoCull(symbol));
        // The symbol sits at z 0.00625, just in front of the plate's front face at z 0, so the two
        // surfaces are not coplanar. It spans px(3)..px(11) = -0.25..0.25 and py(4)..py(15) =
        // -0.1875..0.5, and uses the whole symbol texture.
        face(emblem, matrices, light, px(3), py(4), 0.00625f, px(11), py(15), 0.00625f, 0, 0, 1, 1, 0, 0, 1);
        matrices.popPose();
    }

    /**
     * Converts a pixel coordinate to block units with pixel 7 at the origin: px(0) = -0.4375,
     * px(7) = 0, px(14) = 0.4375.
     */
    private static float px(float p) {
        return (p - 7.0F) / 16.0F;
    }

    /**
     * Same mapping as px, applied to vertical pixel coordinates.
     */
    private static float py(float p) {
        return (p - 7.0F) / 16.0F;
    }

    /**
     * Builds a box from two pixel corners and six UV rectangles, dividing u by 32 and v by 48 to
     * turn texture pixels into 0..1 coordinates for a 32 by 48 pixel texture. The rectangle groups
     * n, s, e, w, u and d go to the faces with normals -z, +z, +x, -x, +y and -y.
     */
    private static void cuboid(
            VertexConsumer vc,
            PoseStack ms,
            int light,
            float x0,
            float y0,
            float z0,
            float x1,
            float y1,
            float z1,
            float nu0,
            float nv0,
            float nu1,
            float nv1,
            float su0,
            float sv0,
            float su1,
            float sv1,
            float eu0,
            float ev0,
            float eu1,
            float ev1,
            float wu0,
            float wv0,
            float wu1,
            float wv1,
            float uu0,
            float uv0,
            float uu1,
            float uv1,
            float du0,
            float dv0,
            float du1,
            float dv1
    ) {
        float ax = px(x0);
        float bx = px(x1);
        float ay = py(y0);
        float by = py(y1);
        // Depth is negated, so z0..z1 maps to -z1/16..-z0/16 and az stays the smaller value; the
        // plate at z 0..1, for example, spans -1/16..0.
        float az = -z1 / 16.0F;
        float bz = -z0 / 16.0F;

        face(vc, ms, light, ax, ay, az, bx, by, az, nu0 / 32.0F, nv0 / 48.0F, nu1 / 32.0F, nv1 / 48.0F, 0.0F, 0.0F, -1.0F);
        // The south face lists bx before ax, so its corners run the opposite way around from the
        // north face, matching its opposite normal.
        face(vc, ms, light, bx, ay, bz, ax, by, bz, su0 / 32.0F, sv0 / 48.0F, su1 / 32.0F, sv1 / 48.0F, 0.0F, 0.0F, 1.0F);
        sideFace(vc, ms, light, bx, ay, az, bx, by, bz, eu0 / 32.0F, ev0 / 48.0F, eu1 / 32.0F, ev1 / 48.0F, 1.0F, 0.0F, 0.0F);
        sideFace(vc, ms, light, ax, ay, bz, ax, by, az, wu0 / 32.0F, wv0 / 48.0F, wu1 / 32.0F, wv1 / 48.0F, -1.0F, 0.0F, 0.0F);
        // Face would collapse a quad with equal y values into a line, so the top and bottom use
        // horizontalFace, which varies x first and then z.
        horizontalFace(vc, ms, light, ax, ay, bz, bx, ay, az, du0 / 32.0F, dv0 / 48.0F, du1 / 32.0F, dv1 / 48.0F, 0.0F, -1.0F, 0.0F);
        horizontalFace(vc, ms, light, ax, by, az, bx, by, bz, uu0 / 32.0F, uv0 / 48.0F, uu1 / 32.0F, uv1 / 48.0F, 0.0F, 1.0F, 0.0F);
    }

    /**
     * Emits one quad whose corners go up the x0 edge, then down the x1 edge. It puts v1 at y0 and
     * v0 at y1, so the texture's top row lands at the higher y. The corners may differ in x, z or
     * both, but must differ in y.
     */
    private static void face(
            VertexConsumer vc,
            PoseStack ms,
            int light,
            float x0,
            float y0,
            float z0,
            float x1,
            float y1,
            float z1,
            float u0,
            float v0,
            float u1,
            float v1,
            float nx,
            float ny,
            float nz
    ) {
        PoseStack.Pose pose = ms.last();
        Matrix4f p = pose.pose();
        vertex(vc, p, pose, x0, y0, z0, u0, v1, light, nx, ny, nz);
        vertex(vc, p, pose, x0, y1, z0, u0, v0, light, nx, ny, nz);
        vertex(vc, p, pose, x1, y1, z1, u1, v0, light, nx, ny, nz);
        vertex(vc, p, pose, x1, y0, z1, u1, v1, light, nx, ny, nz);
    }

    private static void sideFace(
            VertexConsumer vc,
            PoseStack ms,
            int light,
            float x0,
            float y0,
            float z0,
            float x1,
            float y1,
            float z1,
            float u0,
            float v0,
            float u1,
            float v1,
            float nx,
            float ny,
            float nz
    ) {
        // East and west faces have constant x and varying z, which face already handles, so the
        // call passes through unchanged.
        face(vc, ms, light, x0, y0, z0, x1, y1, z1, u0, v0, u1, v1, nx, ny, nz);
    }

    /**
     * Emits a quad for a face of constant y, walking x0 to x1 at z0 and then back at z1, with v0
     * along z0 and v1 along z1.
     */
    private static void horizontalFace(
            VertexConsumer vc,
            PoseStack ms,
            int light,
            float x0,
            float y0,
            float z0,
            float x1,
            float y1,
            float z1,
            float u0,
            float v0,
            float u1,
            float v1,
            float nx,
            float ny,
            float nz
    ) {
        PoseStack.Pose pose = ms.last();
        Matrix4f p = pose.pose();
        vertex(vc, p, pose, x0, y0, z0, u0, v0, light, nx, ny, nz);
        vertex(vc, p, pose, x1, y0, z0, u1, v0, light, nx, ny, nz);
        vertex(vc, p, pose, x1, y1, z1, u1, v1, light, nx, ny, nz);
        vertex(vc, p, pose, x0, y1, z1, u0, v1, light, nx, ny, nz);
    }

    /**
     * Writes one vertex with opaque white colour and no overlay; the position goes through the
     * pose matrix and the normal through the same pose's normal transform.
     */
    private static void vertex(VertexConsumer vc, Matrix4f p, PoseStack.Pose n, float x, float y, float z, float u, float v, int light, float nx, float ny, float nz) {
        vc.addVertex(p, x, y, z)
                .setColor(255, 255, 255, 255)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light)
                .setNormal(n, nx, ny, nz);
    }
}
