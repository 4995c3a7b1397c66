/*
 * Draws the wicker basket as an item, either from a stack or from carried-basket data that is
 * first turned into a stack. Both paths load the stack's block entity data into one shared preview
 * block entity. They then set the pose for the display context and draw the plain basket block,
 * followed by its contents through a shared content renderer. The carried flag changes only the
 * first- and third-person hand poses. Every call reuses and overwrites the same preview entity.
 */
package com.brirerio.mod.client.storage;

import com.brirerio.mod.block.storage.WickerBasketBlockEntity;
import com.brirerio.mod.client.render.RenderTransforms;
import com.brirerio.mod.platform.RegisteredContent;
import com.brirerio.mod.registry.ModBlocks;
import com.brirerio.mod.storage.WickerBasketCarryData;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

public final class WickerBasketBuiltinItemRenderer {
    private static final WickerBasketRenderer CONTENT_RENDERER = new WickerBasketRenderer();
    /**
     * A single instance serves every render, and its content is cleared and reloaded on each call,
     * so it only holds the stack currently being drawn.
     */
    private static final WickerBasketBlockEntity PREVIEW = new WickerBasketBlockEntity(BlockPos.ZERO, ModBlocks.WICKER_BASKET.defaultBlockState());

    private WickerBasketBuiltinItemRenderer() {
    }

    public static void render(ItemStack stack,
                              ItemDisplayContext mode,
                              PoseStack matrices,
                              MultiBufferSource consumers,
                              int light,
                              int overlay) {
        render(stack, mode, matrices, consumers, light, overlay, false);
    }

    public static void renderCarried(WickerBasketCarryData data,
                                     ItemDisplayContext mode,
                                     PoseStack matrices,
                                     MultiBufferSource consumers,
                                     int light,
                                     int overlay) {
        ItemStack stack = new ItemStack(ModBlocks.WICKER_BASKET);
        // The carried data's block entity tag is copied into a fresh basket stack, so the shared
        // path can read it from the stack's block entity data component.
        BlockItem.setBlockEntityData(stack, RegisteredContent.wickerBasket(), data.blockEntityNbt().copy());
        render(stack, mode, matrices, consumers, light, overlay, true);
    }

    private static void render(ItemStack stack,
                               ItemDisplayContext mode,
                               PoseStack matrices,
                               MultiBufferSource consumers,
                               int light,
                               int overlay,
                               boolean carried) {
        // Clearing first makes a stack with no block entity data show an empty basket instead of
        // the previous stack's items.
        PREVIEW.clearContent();
        CompoundTag tag = stack.getOrDefault(DataComponents.BLOCK_ENTITY_DATA, CustomData.EMPTY).copyTag();
        // Loading needs the level's registry access, so while no client level exists the contents
        // stay empty.
        if (!tag.isEmpty() && Minecraft.getInstance().level != null) {
            PREVIEW.loadAdditional(tag.copy(), Minecraft.getInstance().level.registryAccess());
        }

        // The push and pop keep the display transform from leaking into the caller's pose stack.
        matrices.pushPose();
        applyTransform(mode, matrices, carried);
        Minecraft.getInstance().getBlockRenderer().renderSingleBlock(
                ModBlocks.WICKER_BASKET.defaultBlockState(),
                matrices,
                consumers,
                light,
                overlay
        );
        // Contents are drawn in the same pose as the block, without the facing rotation that the
        // block entity renderer adds.
        CONTENT_RENDERER.renderContents(PREVIEW, matrices, consumers, light);
        matrices.popPose();
    }

    private static void applyTransform(ItemDisplayContext mode, PoseStack matrices, boolean carried) {
        // Each branch ends by translating -0.5 on X and Z, which centres the 0-to-1 block model on
        // the point the earlier steps chose; hand poses also shift it down on Y.
        switch (mode) {
            case GUI -> {
                RenderTransforms.Transform transform = RenderTransforms.basketGui();
                matrices.translate(transform.translationX, transform.translationY, transform.translationZ);
                applyRotation(transform, matrices);
                matrices.scale(transform.scale, transform.scale, transform.scale);
                matrices.translate(-0.5, 0.0, -0.5);
            }
            case GROUND -> {
                matrices.translate(0.5, 0.18, 0.5);
                matrices.scale(0.55f, 0.55f, 0.55f);
                matrices.translate(-0.5, 0.0, -0.5);
            }
            case FIXED -> {
                matrices.translate(0.5, 0.2, 0.5);
                matrices.mulPose(Axis.YP.rotationDegrees(180.0f));
                matrices.scale(0.8f, 0.8f, 0.8f);
                matrices.translate(-0.5, 0.0, -0.5);
            }
            case FIRST_PERSON_RIGHT_HAND, FIRST_PERSON_LEFT_HAND -> {
                // Carried baskets get their own first-person transform; after that the steps match
                // the GUI branch, except that the final centring also covers Y.
                RenderTransforms.Transform transform = carried ? RenderTransforms.basketCarryFirstPerson() : RenderTransforms.basketFirstPerson();
                matrices.translate(transform.translationX, transform.translationY, transform.translationZ);
                applyRotation(transform, matrices);
                matrices.scale(transform.scale, transform.scale, transform.scale);
                matrices.translate(-0.5, -0.5, -0.5);
            }
            case THIRD_PERSON_RIGHT_HAND, THIRD_PERSON_LEFT_HAND -> {
                if (carried) {
                    applyCarriedThirdPersonTransform(mode, matrices);
                } else {
                    applyNormalThirdPersonTransform(mode, matrices);
                }
            }
            // Any other context, such as HEAD or NONE, gets a small centred basket like the ground
            // pose, but at a height of 0.16 instead of 0.18.
            default -> {
                matrices.translate(0.5, 0.16, 0.5);
                matrices.scale(0.55f, 0.55f, 0.55f);
                matrices.translate(-0.5, 0.0, -0.5);
            }
        }
    }

    private static void applyNormalThirdPersonTransform(ItemDisplayContext mode, PoseStack matrices) {
        RenderTransforms.Transform transform = RenderTransforms.normal();
        // Only the X offset is mirrored for the left hand, so a translationX of 0.1 becomes -0.1;
        // the transform's own rotations are not mirrored.
        double side = mode == ItemDisplayContext.THIRD_PERSON_LEFT_HAND ? -1.0 : 1.0;
        matrices.translate(transform.translationX * side, transform.translationY, transform.translationZ);
        applyRotation(transform, matrices);
        matrices.scale(transform.scale, transform.scale, transform.scale);
        matrices.translate(-0.5, -0.69, -0.5);
    }

    private static void applyCarriedThirdPersonTransform(ItemDisplayContext mode, PoseStack matrices) {
        RenderTransforms.Transform transform = RenderTransforms.carried();
        double side = mode == ItemDisplayContext.THIRD_PERSON_LEFT_HAND ? -1.0 : 1.0;
        matrices.translate(transform.translationX * side, transform.translationY, transform.translationZ);
        // Fixed yaw and roll tweaks of 10.3 and -2.9 degrees, mirrored by side, sit between the
        // transform's X rotation and its Y and Z rotations; for the left hand they become -10.3
        // and 2.9.
        matrices.mulPose(Axis.XP.rotationDegrees(transform.rotationX));
        matrices.mulPose(Axis.YP.rotationDegrees(10.3f * (float) side));
        matrices.mulPose(Axis.ZP.rotationDegrees(-2.9f * (float) side));
        matrices.mulPose(Axis.YP.rotationDegrees(transform.rotationY));
        matrices.mulPose(Axis.ZP.rotationDegrees(transform.rotationZ));
        matrices.scale(transform.scale, transform.scale, transform.scale);
        matrices.translate(-0.5, -0.69, -0.5);
    }

    /**
     * Rotations apply in X, Y, Z order, and changing that order changes the final orientation.
     */
    private static void applyRotation(RenderTransforms.Transform transform, PoseStack matrices) {
        matrices.mulPose(Axis.XP.rotationDegrees(transform.rotationX));
        matrices.mulPose(Axis.YP.rotationDegrees(transform.rotationY));
        matrices.mulPose(Axis.ZP.rotationDegrees(transform.rotationZ));
    }
}
