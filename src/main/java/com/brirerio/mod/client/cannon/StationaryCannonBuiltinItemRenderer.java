/*
 * Draws the stationary cannon item as a live cannon entity instead of a flat model, for every
 * display mode. One preview entity is cached together with the world it was built for, and is
 * rebuilt whenever the client world changes. Its rotation fields and barrel pitch are set to zero
 * before each draw, so the item shows the same pose whatever the entity held last. The fortress
 * cannon transform matching the display mode is applied to matrices, then the entity renderer
 * draws the preview at the origin.
 */
package com.brirerio.mod.client.cannon;

import com.brirerio.mod.client.render.ItemTransformUtil;
import com.brirerio.mod.client.render.RenderTransforms;
import com.brirerio.mod.entity.cannon.StationaryCannonEntity;
import com.brirerio.mod.registry.ModEntities;
import com.brirerio.mod.registry.ModItems;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.rendering.v1.BuiltinItemRendererRegistry;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_811;

@Environment(EnvType.CLIENT)
public final class StationaryCannonBuiltinItemRenderer {
    /**
     * Shared by every render call; stays null until a world is loaded, and again if entity
     * creation returns null.
     */
    private static StationaryCannonEntity preview;
    private static net.minecraft.class_1937 previewWorld;

    private StationaryCannonBuiltinItemRenderer() {
    }

    public static void register() {
        BuiltinItemRendererRegistry.INSTANCE.register(ModItems.STATIONARY_CANNON, StationaryCannonBuiltinItemRenderer::render);
    }

    private static void render(class_1799 stack, class_811 mode, class_4587 matrices, class_4597 vertexConsumers, int light, int overlay) {
        class_310 client = class_310.method_1551();
        net.minecraft.class_1937 world = client.field_1687;
        if (world == null) {
            return;
        }
        // Worlds are compared by identity, so a preview built for an earlier world is never
        // reused. If creation returns null, this draw is skipped and the next call tries again,
        // because preview is still null.
        if (preview == null || previewWorld != world) {
            preview = ModEntities.STATIONARY_CANNON.method_5883(world);
            previewWorld = world;
            if (preview == null) {
                return;
            }
        }

        // Zeroing these before every draw keeps the item pose fixed even though the cached entity
        // is shared across frames.
        preview.method_36456(0.0f);
        preview.field_5982 = 0.0f;
        preview.setBarrelPitch(0.0f);

        matrices.method_22903();
        ItemTransformUtil.apply(matrices, ItemTransformUtil.select(mode,
                RenderTransforms.Target.FORTRESS_CANNON_GUI,
                RenderTransforms.Target.FORTRESS_CANNON_FIRST_PERSON,
                RenderTransforms.Target.FORTRESS_CANNON_THIRD_PERSON,
                RenderTransforms.Target.FORTRESS_CANNON_FIXED,
                RenderTransforms.Target.FORTRESS_CANNON_GROUND), mode, false);
        // The entity is drawn at the origin of the transformed matrices, using the current partial
        // tick and the light passed in for the item.
        client.method_1561().method_3954(preview, 0.0, 0.0, 0.0, 0.0f, client.method_60646().method_60637(false), matrices, vertexConsumers, light);
        matrices.method_22909();
    }
}
