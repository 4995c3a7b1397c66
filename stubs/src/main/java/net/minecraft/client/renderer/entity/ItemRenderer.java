// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;

/**
 * Draws item stacks. An item whose client extensions supply a custom renderer is drawn by it
 * (renderByItem runs); other items send a flat quad of their texture. Nothing is drawn.
 */
public class ItemRenderer {
    /** How many stacks went through renderStatic (the start reports it). */
    private int rendered;

    public void renderStatic(ItemStack stack, ItemDisplayContext displayContext, int packedLight, int packedOverlay,
            PoseStack poseStack, MultiBufferSource bufferSource, Level level, int seed) {
        renderStatic(null, stack, displayContext, false, poseStack, bufferSource, level, packedLight, packedOverlay, seed);
    }

    public void renderStatic(LivingEntity entity, ItemStack stack, ItemDisplayContext displayContext, boolean leftHand,
            PoseStack poseStack, MultiBufferSource bufferSource, Level level, int packedLight, int packedOverlay, int seed) {
        if (stack.isEmpty()) {
            return;
        }
        render(stack, displayContext, leftHand, poseStack, bufferSource, packedLight, packedOverlay);
    }

    /**
     * Unlike Minecraft, no baked model is looked up or applied, so displayContext and leftHand
     * change nothing here; a non-null custom renderer from the client extensions replaces the flat
     * textured quad.
     */
    public void render(ItemStack stack, ItemDisplayContext displayContext, boolean leftHand, PoseStack poseStack,
            MultiBufferSource bufferSource, int packedLight, int packedOverlay) {
        if (stack.isEmpty()) {
            return;
        }
        rendered++;
        poseStack.pushPose();
        BlockEntityWithoutLevelRenderer custom = IClientItemExtensions.of(stack.getItem()).getCustomRenderer();
        if (custom != null) {
            poseStack.translate(-0.5F, -0.5F, -0.5F);
            custom.renderByItem(stack, displayContext, poseStack, bufferSource, packedLight, packedOverlay);
        } else {
            ResourceLocation id = BuiltInRegistries.ITEM.getKey(stack.getItem());
            var buffer = bufferSource.getBuffer(RenderType.entityCutoutNoCull(
                    ResourceLocation.fromNamespaceAndPath(id.getNamespace(), "textures/item/" + id.getPath() + ".png")));
            var pose = poseStack.last();
            float[][] quad = {{-0.5F, -0.5F}, {0.5F, -0.5F}, {0.5F, 0.5F}, {-0.5F, 0.5F}};
            for (float[] c : quad) {
                buffer.addVertex(pose, c[0], c[1], 0.0F).setColor(-1).setUv(c[0] + 0.5F, 0.5F - c[1]).setOverlay(packedOverlay)
                        .setLight(packedLight).setNormal(pose, 0, 0, 1);
            }
        }
        poseStack.popPose();
    }

    public int renderedCount() {
        return rendered;
    }
}
