/*
 * Draws the decorative field cannon as an item by reusing the block renderer on one shared block
 * entity that is never placed. A transform chosen from the display context is applied first. The
 * cannon then goes through the same model path as the placed block. Finally the pose is popped so
 * the caller's stack is left as it was.
 */
package com.brirerio.mod.client.fieldcannon;

import com.brirerio.mod.blockentity.machine.cannon.DecorativeFieldCannonBlockEntity;
import com.brirerio.mod.client.render.ItemTransformUtil;
import com.brirerio.mod.client.render.RenderTransforms;
import com.brirerio.mod.registry.ModBlocks;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

/** Renders the decorative field cannon item with a static, level-locked model. */
public final class DecorativeFieldCannonBuiltinItemRenderer {
    /**
     * Shared by every item render; the model writes the same fixed pose on each call, so one
     * instance serves all stacks.
     */
    private static final DecorativeFieldCannonRenderer RENDERER = new DecorativeFieldCannonRenderer();
    /**
     * Built at the origin with the block's default state; it only feeds the renderer here.
     */
    private static final DecorativeFieldCannonBlockEntity PREVIEW =
            new DecorativeFieldCannonBlockEntity(BlockPos.ZERO, ModBlocks.DECORATIVE_FIELD_CANNON.defaultBlockState());

    private DecorativeFieldCannonBuiltinItemRenderer() {
    }

    public static void render(ItemStack stack, ItemDisplayContext mode, PoseStack matrices,
                              MultiBufferSource consumers, int light, int overlay) {
        matrices.pushPose();
        // select picks one of the five cannon targets from mode, and apply pushes that transform
        // onto the freshly pushed pose.
        ItemTransformUtil.apply(matrices, ItemTransformUtil.select(mode,
                RenderTransforms.Target.DECO_FIELD_CANNON_GUI,
                RenderTransforms.Target.DECO_FIELD_CANNON_FIRST_PERSON,
                RenderTransforms.Target.DECO_FIELD_CANNON_THIRD_PERSON,
                RenderTransforms.Target.DECO_FIELD_CANNON_FIXED,
                RenderTransforms.Target.DECO_FIELD_CANNON_GROUND), mode, true);
        // A partial tick of 0 is enough because the model ignores time.
        RENDERER.render(PREVIEW, 0f, matrices, consumers, light, overlay);
        // Pairs with the pushPose above so the applied transform does not leak to the caller.
        matrices.popPose();
    }
}
