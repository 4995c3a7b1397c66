/*
 * Draws the catapult item as a live catapult entity rather than a flat model. A single preview
 * entity is cached alongside the world it was created in, and it is rebuilt whenever the client
 * world changes. Nothing is drawn while no world is loaded. For each display mode, the matching
 * catapult transform target is applied to matrices, then the entity renderer draws the preview at
 * the origin with the current partial tick. Unlike the stationary cannon, this renderer leaves the
 * preview's rotation as it is.
 */
package com.brirerio.mod.client.catapult;

import com.brirerio.mod.client.render.ItemTransformUtil;
import com.brirerio.mod.client.render.RenderTransforms;
import com.brirerio.mod.entity.catapult.CatapultEntity;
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
public final class CatapultBuiltinItemRenderer {
    /**
     * Shared across calls; null until the first draw with a loaded world, or after a failed
     * creation.
     */
    private static CatapultEntity preview;
    private static net.minecraft.class_1937 previewWorld;

    private CatapultBuiltinItemRenderer() {
    }

    public static void register() {
        BuiltinItemRendererRegistry.INSTANCE.register(ModItems.CATAPULT, CatapultBuiltinItemRenderer::render);
    }

    private static void render(class_1799 stack, class_811 mode, class_4587 matrices, class_4597 vertexConsumers, int light, int overlay) {
        class_310 client = class_310.method_1551();
        net.minecraft.class_1937 world = client.field_1687;
        if (world == null) {
            return;
        }
        // Identity comparison with the cached world forces a fresh preview after the world
        // changes. A null result skips this frame and is retried on the next call.
        if (preview == null || previewWorld != world) {
            preview = ModEntities.CATAPULT.method_5883(world);
            previewWorld = world;
            if (preview == null) {
                return;
            }
        }

        // The transform selected here depends only on the display mode, so each display context
        // gets its own placement of the same entity.
        matrices.method_22903();
        ItemTransformUtil.apply(matrices, ItemTransformUtil.select(mode,
                RenderTransforms.Target.CATAPULT_GUI,
                RenderTransforms.Target.CATAPULT_FIRST_PERSON,
                RenderTransforms.Target.CATAPULT_THIRD_PERSON,
                RenderTransforms.Target.CATAPULT_FIXED,
                RenderTransforms.Target.CATAPULT_GROUND), mode, false);
        client.method_1561().method_3954(preview, 0.0, 0.0, 0.0, 0.0f, client.method_60646().method_60637(false), matrices, vertexConsumers, light);
        matrices.method_22909();
    }
}
