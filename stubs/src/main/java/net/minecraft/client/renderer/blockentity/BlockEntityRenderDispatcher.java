// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.client.renderer.blockentity;

import java.util.LinkedHashMap;
import java.util.Map;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

/** Holds one renderer per block entity type, built from the registered providers. */
public class BlockEntityRenderDispatcher {
    private Map<BlockEntityType<?>, BlockEntityRenderer<?>> renderers = Map.of();

    /** Builds the renderers from the providers mods registered (constructors run here). */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void onResourceManagerReload(Object resourceManager) {
        Minecraft client = Minecraft.getInstance();
        BlockEntityRendererProvider.Context context = new BlockEntityRendererProvider.Context(this, client.getBlockRenderer(),
                client.getItemRenderer(), client.getEntityRenderDispatcher(), client.getEntityModels(), client.font);
        Map<BlockEntityType<?>, BlockEntityRenderer<?>> built = new LinkedHashMap<>();
        for (Map.Entry<BlockEntityType<?>, BlockEntityRendererProvider<?>> e : EntityRenderersEvent.BLOCK_ENTITY_RENDERERS.entrySet()) {
            try {
                built.put(e.getKey(), ((BlockEntityRendererProvider) e.getValue()).create(context));
            } catch (RuntimeException ex) {
                throw new IllegalStateException("Failed to create block entity renderer for " + e.getKey(), ex);
            }
        }
        renderers = built;
    }

    public Map<BlockEntityType<?>, BlockEntityRenderer<?>> getRenderers() {
        return renderers;
    }

    @SuppressWarnings("unchecked")
    public <E extends BlockEntity> BlockEntityRenderer<E> getRenderer(E blockEntity) {
        return (BlockEntityRenderer<E>) renderers.get(blockEntity.getType());
    }

    /** Runs the block entity's renderer (if it has one) at full light; returns whether one ran. */
    public <E extends BlockEntity> boolean render(E blockEntity, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource) {
        BlockEntityRenderer<E> renderer = getRenderer(blockEntity);
        if (renderer == null) return false;
        renderer.render(blockEntity, partialTick, poseStack, bufferSource, LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY);
        return true;
    }
}
