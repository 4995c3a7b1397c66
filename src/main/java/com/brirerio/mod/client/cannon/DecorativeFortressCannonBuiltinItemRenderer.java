/*
 * Draws the fortress cannon item by running the ordinary block entity renderer on one shared
 * preview block entity, built at the origin from the block's default state. The pose transform is
 * picked from five targets according to the display context. It is applied inside a push/pop pair,
 * so it never leaks into the caller's matrix stack.
 */
package com.brirerio.mod.client.cannon;

import com.brirerio.mod.blockentity.machine.cannon.DecorativeFortressCannonBlockEntity;
import com.brirerio.mod.client.render.ItemTransformUtil;
import com.brirerio.mod.client.render.RenderTransforms;
import com.brirerio.mod.registry.ModBlocks;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

/** Renders the fortress cannon item through the block entity renderer using a
 * preview block entity. */
public final class DecorativeFortressCannonBuiltinItemRenderer {
    private static final DecorativeFortressCannonRenderer RENDERER =
            new DecorativeFortressCannonRenderer();
    /**
     * Created once and reused for every item render, so every stack draws this same default-state
     * cannon.
     */
    private static final DecorativeFortressCannonBlockEntity PREVIEW =
            new DecorativeFortressCannonBlockEntity(BlockPos.ZERO,
                    ModBlocks.DECORATIVE_FORTRESS_CANNON.defaultBlockState());

    private DecorativeFortressCannonBuiltinItemRenderer() {
    }

    public static void render(final ItemStack stack, final ItemDisplayContext context,
            final PoseStack matrices, final MultiBufferSource consumers, final int light,
            final int overlay) {
        matrices.pushPose();
        ItemTransformUtil.apply(matrices,
                ItemTransformUtil.select(context, RenderTransforms.Target.DECO_FORTRESS_CANNON_GUI,
                        RenderTransforms.Target.DECO_FORTRESS_CANNON_FIRST_PERSON,
                        RenderTransforms.Target.DECO_FORTRESS_CANNON_THIRD_PERSON,
                        RenderTransforms.Target.DECO_FORTRESS_CANNON_FIXED,
                        RenderTransforms.Target.DECO_FORTRESS_CANNON_GROUND),
                context, true);
        // Drawn after the transform, so the model lands in the display space chosen for this
        // context.
        RENDERER.render(PREVIEW, 0.0f, matrices, consumers, light, overlay);
        matrices.popPose();
    }
}
