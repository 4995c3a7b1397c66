/*
 * Renders the decorative catapult item by drawing a single shared preview block entity with a
 * shared DecorativeCatapultRenderer. The display context selects one of five catapult transforms,
 * for GUI, first person, third person, fixed and ground. That transform is applied inside a
 * push/pop so it does not leak to the caller.
 */
package com.brirerio.mod.client.catapult;

import com.brirerio.mod.blockentity.machine.catapult.DecorativeCatapultBlockEntity;
import com.brirerio.mod.client.render.ItemTransformUtil;
import com.brirerio.mod.client.render.RenderTransforms;
import com.brirerio.mod.registry.ModBlocks;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

public final class DecorativeCatapultBuiltinItemRenderer {
    /**
     * Created once and reused for every item draw.
     */
    private static final DecorativeCatapultRenderer RENDERER = new DecorativeCatapultRenderer();
    /**
     * Placeholder block entity at the origin in the block's default state; it is never placed in a
     * level.
     */
    private static final DecorativeCatapultBlockEntity PREVIEW = new DecorativeCatapultBlockEntity(
            BlockPos.ZERO,
            ModBlocks.DECORATIVE_CATAPULT.defaultBlockState()
    );

    /**
     * Static-only holder.
     */
    private DecorativeCatapultBuiltinItemRenderer() {
    }

    public static void render(ItemStack stack, ItemDisplayContext context, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight, int packedOverlay) {
        poseStack.pushPose();
        ItemTransformUtil.apply(poseStack, ItemTransformUtil.select(
                context,
                RenderTransforms.Target.CATAPULT_GUI,
                RenderTransforms.Target.CATAPULT_FIRST_PERSON,
                RenderTransforms.Target.CATAPULT_THIRD_PERSON,
                RenderTransforms.Target.CATAPULT_FIXED,
                RenderTransforms.Target.CATAPULT_GROUND
        ), context, true);
        // A partial tick of 0 is passed because the preview has no motion to interpolate.
        RENDERER.render(PREVIEW, 0.0F, poseStack, bufferSource, packedLight, packedOverlay);
        poseStack.popPose();
    }
}
