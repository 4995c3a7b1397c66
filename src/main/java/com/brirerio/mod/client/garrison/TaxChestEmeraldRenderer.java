/*
 * Runs after entities are drawn each frame and overlays emblem quads on every chest position known
 * to the tax chest editor. A position is skipped if it is farther than 128 blocks from the player,
 * lies clearly behind the camera, or holds a block entity that is not a chest. Each remaining
 * chest gets four marks near its sides and one on the lid, which swings along as the lid opens.
 * Each mark is placed by translating and rotating the shared matrices and handing them to the
 * emblem quad renderer.
 */
package com.brirerio.mod.client.garrison;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_243;
import net.minecraft.class_2595;
import net.minecraft.class_2741;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_7833;

@Environment(EnvType.CLIENT)
public final class TaxChestEmeraldRenderer {
    private TaxChestEmeraldRenderer() {
    }

    public static void register() {
        WorldRenderEvents.AFTER_ENTITIES.register(context -> {
            class_310 client = class_310.method_1551();
            if (client.field_1687 == null || client.field_1724 == null) {
                return;
            }
            if (context.matrixStack() == null || context.consumers() == null) {
                return;
            }

            class_243 camera = context.camera().method_19326();
            class_243 cameraDirection = class_243.method_1030(context.camera().method_19329(), context.camera().method_19330());
            for (class_2338 pos : TaxChestEditorClient.getTaxChestPositions()) {
                // Squared distances are compared, so no square root is needed: 128 * 128 = 16384,
                // and a chest centred 130 blocks away (16900) is skipped.
                if (client.field_1724.method_5649(pos.method_10263() + 0.5, pos.method_10264() + 0.5, pos.method_10260() + 0.5) > 128.0 * 128.0) {
                    continue;
                }
                class_243 toChest = class_243.method_24953(pos).method_1020(camera);
                // A negative dot product with the look direction means the chest is behind the
                // camera. The -1 threshold rejects only chests clearly behind, keeping ones beside
                // or barely behind the camera that may still show on screen.
                if (toChest.method_1026(cameraDirection) < -1.0) {
                    continue;
                }
                if (!(client.field_1687.method_8321(pos) instanceof class_2595 chest)) {
                    continue;
                }
                renderChestMarks(client, context.matrixStack(), context.consumers(), camera, pos, chest);
            }
        });
    }

    private static void renderChestMarks(class_310 client, class_4587 matrices, class_4597 consumers, class_243 camera, class_2338 pos, class_2595 chest) {
        matrices.method_22903();
        // Offsetting by block position minus camera makes every later mark coordinate block-local,
        // in units of 0 to 1.
        matrices.method_22904(pos.method_10263() - camera.field_1352, pos.method_10264() - camera.field_1351, pos.method_10260() - camera.field_1350);
        // The side marks sit just inside the faces at 0.035 and 0.965, each turned by yaw 0, 180,
        // 90 or -90 to face its own side.
        renderMark(client, matrices, consumers, 0.5, 0.31, 0.035, 0.0f, 0.0f);
        renderMark(client, matrices, consumers, 0.5, 0.31, 0.965, 180.0f, 0.0f);
        renderMark(client, matrices, consumers, 0.035, 0.31, 0.5, 90.0f, 0.0f);
        renderMark(client, matrices, consumers, 0.965, 0.31, 0.5, -90.0f, 0.0f);

        // Without a facing property, the default direction is used so the lid maths still has an
        // axis.
        class_2350 facing = chest.method_11010().method_28498(class_2741.field_12481)
                ? chest.method_11010().method_11654(class_2741.field_12481)
                : class_2350.field_11043;
        float openness = chest.method_11274(client.method_60646().method_60637(false));
        // The openness t becomes 1 - (1 - t)^3, so the lid moves quickly at first and eases near
        // fully open; t = 0.5 gives 0.875.
        openness = 1.0f - openness;
        openness = 1.0f - openness * openness * openness;
        double angle = openness * (Math.PI / 2.0);
        double facingX = facing.method_10148();
        double facingZ = facing.method_10165();
        double hinge = 0.42;
        // The lid mark swings about a hinge 0.42 from centre. At angle 0 the terms cancel and x
        // stays 0.5. At a quarter turn, cos is 0, so the mark shifts 0.42 against the facing and y
        // rises from 0.895 to 1.315.
        double x = 0.5 - facingX * hinge + facingX * (hinge * Math.cos(angle));
        double z = 0.5 - facingZ * hinge + facingZ * (hinge * Math.cos(angle));
        double y = 0.895 + hinge * Math.sin(angle);
        float yaw = switch (facing) {
            case field_11043 -> 180.0f;
            case field_11035 -> 0.0f;
            case field_11039 -> 90.0f;
            case field_11034 -> -90.0f;
            default -> 0.0f;
        };
        // Pitch is 90 degrees when the lid is closed and grows with the lid angle, reaching 180
        // when fully open.
        renderMark(client, matrices, consumers, x, y, z, yaw, 90.0f + (float) Math.toDegrees(angle));
        matrices.method_22909();
    }

    private static void renderMark(class_310 client, class_4587 matrices, class_4597 consumers, double x, double y, double z, float yaw, float pitch) {
        matrices.method_22903();
        matrices.method_22904(x, y, z);
        // Yaw is applied before pitch, so the pitch tilt happens about the already-turned axes.
        matrices.method_22907(class_7833.field_40716.rotationDegrees(yaw));
        matrices.method_22907(class_7833.field_40714.rotationDegrees(pitch));
        TaxChestEmblemQuadRenderer.render(matrices, consumers);
        matrices.method_22909();
    }
}
