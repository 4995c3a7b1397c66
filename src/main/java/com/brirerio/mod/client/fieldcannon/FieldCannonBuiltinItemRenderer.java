/*
 * Renders the field cannon item by drawing a real field cannon entity with the entity renderer.
 * The preview entity is created lazily and cached with its world; it is recreated as soon as the
 * client world is a different object. Rendering is skipped when no world is loaded or creation
 * fails. The field cannon transform for the current display mode is applied to matrices before the
 * draw at the origin, using the live partial tick and the supplied light.
 */
package com.brirerio.mod.client.fieldcannon;

import com.brirerio.mod.client.render.ItemTransformUtil;
import com.brirerio.mod.client.render.RenderTransforms;
import com.brirerio.mod.entity.cannon.FieldCannonEntity;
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
public final class FieldCannonBuiltinItemRenderer {
    /**
     * Cached preview entity, rebuilt whenever previewWorld differs from the client world.
     */
    private static FieldCannonEntity preview;
    private static net.minecraft.class_1937 previewWorld;

    private FieldCannonBuiltinItemRenderer() {
    }

    public static void register() {
        BuiltinItemRendererRegistry.INSTANCE.register(ModItems.FIELD_CANNON, FieldCannonBuiltinItemRenderer::render);
    }

    private static void render(class_1799 stack, class_811 mode, class_4587 matrices, class_4597 vertexConsumers, int light, int overlay) {
        class_310 client = class_310.method_1551();
        net.minecraft.class_1937 world = client.field_1687;
        if (world == null) {
            return;
        }

        // A null creation result leaves preview null, so this frame draws nothing and the next
        // call retries creation.
        if (preview == null || previewWorld != world) {
            preview = ModEntities.FIELD_CANNON.method_5883(world);
            previewWorld = world;
            if (preview == null) {
                return;
            }
        }

        matrices.method_22903();
        // Five transform targets map to the display modes: GUI, first person, third person, fixed
        // and ground; select chooses one from mode.
        ItemTransformUtil.apply(matrices, ItemTransformUtil.select(mode,
                RenderTransforms.Target.FIELD_CANNON_GUI,
                RenderTransforms.Target.FIELD_CANNON_FIRST_PERSON,
                RenderTransforms.Target.FIELD_CANNON_THIRD_PERSON,
                RenderTransforms.Target.FIELD_CANNON_FIXED,
                RenderTransforms.Target.FIELD_CANNON_GROUND), mode, false);
        client.method_1561().method_3954(preview, 0.0, 0.0, 0.0, 0.0f, client.method_60646().method_60637(false), matrices, vertexConsumers, light);
        matrices.method_22909();
    }
}
