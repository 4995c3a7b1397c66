// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.client.model;

public abstract class AgeableListModel<E extends net.minecraft.world.entity.Entity> extends EntityModel<E> {
    protected AgeableListModel() {
    }

    protected AgeableListModel(java.util.function.Function<net.minecraft.resources.ResourceLocation, net.minecraft.client.renderer.RenderType> renderType) {
        super(renderType);
    }

    protected abstract Iterable<net.minecraft.client.model.geom.ModelPart> headParts();

    protected abstract Iterable<net.minecraft.client.model.geom.ModelPart> bodyParts();

    /** Head parts, then body parts; a young model draws at half size. */
    @Override
    public void renderToBuffer(com.mojang.blaze3d.vertex.PoseStack poseStack, com.mojang.blaze3d.vertex.VertexConsumer buffer,
            int packedLight, int packedOverlay, int color) {
        poseStack.pushPose();
        if (young) {
            poseStack.scale(0.5F, 0.5F, 0.5F);
            poseStack.translate(0.0F, 1.5F, 0.0F);
        }
        headParts().forEach(p -> p.render(poseStack, buffer, packedLight, packedOverlay, color));
        bodyParts().forEach(p -> p.render(poseStack, buffer, packedLight, packedOverlay, color));
        poseStack.popPose();
    }
}
