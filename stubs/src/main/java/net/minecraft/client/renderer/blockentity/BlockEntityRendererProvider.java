// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.client.renderer.blockentity;

import net.minecraft.world.level.block.entity.BlockEntity;

@FunctionalInterface
public interface BlockEntityRendererProvider<T extends BlockEntity> {
    BlockEntityRenderer<T> create(Context context);

    /** What a block entity renderer may use while it is built. */
    class Context {
        public Context(BlockEntityRenderDispatcher blockEntityRenderDispatcher,
                net.minecraft.client.renderer.block.BlockRenderDispatcher blockRenderDispatcher,
                net.minecraft.client.renderer.entity.ItemRenderer itemRenderer,
                net.minecraft.client.renderer.entity.EntityRenderDispatcher entityRenderer,
                net.minecraft.client.model.geom.EntityModelSet modelSet, net.minecraft.client.gui.Font font) {
        }
    }
}
