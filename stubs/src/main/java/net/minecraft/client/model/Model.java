// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.function.Function;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

public abstract class Model {
    protected final Function<ResourceLocation, RenderType> renderType;

    public Model(Function<ResourceLocation, RenderType> renderType) {
        this.renderType = renderType;
    }

    protected Model() {
        this(RenderType::entityCutoutNoCull);
    }

    public final RenderType renderType(ResourceLocation location) {
        return renderType.apply(location);
    }

    /** Sends the model's boxes to the buffer (the stand-in buffers count them; nothing is drawn). */
    public abstract void renderToBuffer(PoseStack poseStack, VertexConsumer buffer, int packedLight, int packedOverlay, int color);
}
