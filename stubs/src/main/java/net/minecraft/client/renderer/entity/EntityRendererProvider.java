// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.client.renderer.entity;

import net.minecraft.world.entity.Entity;

@FunctionalInterface
public interface EntityRendererProvider<T extends Entity> {
    EntityRenderer<T> create(Context context);

    /** What an entity renderer may use while it is built. */
    class Context {
        private final EntityRenderDispatcher entityRenderDispatcher;
        private final ItemRenderer itemRenderer;

        private final net.minecraft.client.renderer.ItemInHandRenderer itemInHandRenderer;
        private final net.minecraft.client.model.geom.EntityModelSet modelSet;
        private final net.minecraft.client.resources.model.ModelManager modelManager;

        /**
         * The block render dispatcher and font are dropped, so unlike Minecraft's Context this
         * stub offers no getters for them.
         */
        public Context(EntityRenderDispatcher entityRenderDispatcher, ItemRenderer itemRenderer,
                net.minecraft.client.renderer.block.BlockRenderDispatcher blockRenderDispatcher,
                net.minecraft.client.renderer.ItemInHandRenderer itemInHandRenderer,
                net.minecraft.client.resources.model.ModelManager modelManager,
                net.minecraft.client.model.geom.EntityModelSet modelSet, net.minecraft.client.gui.Font font) {
            this.entityRenderDispatcher = entityRenderDispatcher;
            this.itemRenderer = itemRenderer;
            this.itemInHandRenderer = itemInHandRenderer;
            this.modelManager = modelManager;
            this.modelSet = modelSet;
        }

        public EntityRenderDispatcher getEntityRenderDispatcher() {
            return entityRenderDispatcher;
        }

        public ItemRenderer getItemRenderer() {
            return itemRenderer;
        }

        public net.minecraft.client.renderer.ItemInHandRenderer getItemInHandRenderer() {
            return itemInHandRenderer;
        }

        public net.minecraft.client.resources.model.ModelManager getModelManager() {
            return modelManager;
        }

        public net.minecraft.client.model.geom.ModelPart bakeLayer(net.minecraft.client.model.geom.ModelLayerLocation layer) {
            return modelSet.bakeLayer(layer);
        }
    }
}
