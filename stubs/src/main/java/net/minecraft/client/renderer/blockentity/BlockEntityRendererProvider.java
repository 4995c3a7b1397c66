// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.client.renderer.blockentity;

import net.minecraft.world.level.block.entity.BlockEntity;

@FunctionalInterface
public interface BlockEntityRendererProvider<T extends BlockEntity> {
    BlockEntityRenderer<T> create(Context context);

    /** What a block entity renderer may use while it is built. */
    class Context {
        private final BlockEntityRenderDispatcher blockEntityRenderDispatcher;
        private final net.minecraft.client.renderer.block.BlockRenderDispatcher blockRenderDispatcher;
        private final net.minecraft.client.renderer.entity.ItemRenderer itemRenderer;
        private final net.minecraft.client.renderer.entity.EntityRenderDispatcher entityRenderer;
        private final net.minecraft.client.model.geom.EntityModelSet modelSet;
        private final net.minecraft.client.gui.Font font;

        public Context(BlockEntityRenderDispatcher blockEntityRenderDispatcher,
                net.minecraft.client.renderer.block.BlockRenderDispatcher blockRenderDispatcher,
                net.minecraft.client.renderer.entity.ItemRenderer itemRenderer,
                net.minecraft.client.renderer.entity.EntityRenderDispatcher entityRenderer,
                net.minecraft.client.model.geom.EntityModelSet modelSet, net.minecraft.client.gui.Font font) {
            this.blockEntityRenderDispatcher = blockEntityRenderDispatcher;
            this.blockRenderDispatcher = blockRenderDispatcher;
            this.itemRenderer = itemRenderer;
            this.entityRenderer = entityRenderer;
            this.modelSet = modelSet;
            this.font = font;
        }

        public BlockEntityRenderDispatcher getBlockEntityRenderDispatcher() {
            return blockEntityRenderDispatcher;
        }

        public net.minecraft.client.renderer.entity.ItemRenderer getItemRenderer() {
            return itemRenderer;
        }

        public net.minecraft.client.model.geom.ModelPart bakeLayer(net.minecraft.client.model.geom.ModelLayerLocation layer) {
            return modelSet.bakeLayer(layer);
        }
    }
}
