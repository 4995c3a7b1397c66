// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.ItemBlockRenderTypes;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Draws blocks outside the world. Block models are not read here: a block sends its shape's box corners. */
public class BlockRenderDispatcher {
    public void renderSingleBlock(BlockState state, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight, int packedOverlay) {
        VoxelShape shape = state.getShape(EmptyBlockGetter.INSTANCE, BlockPos.ZERO);
        if (shape.isEmpty()) return;
        var consumer = bufferSource.getBuffer(ItemBlockRenderTypes.getChunkRenderType(state));
        AABB box = shape.bounds();
        var pose = poseStack.last();
        for (double[] c : new double[][] {{box.minX, box.minY, box.minZ}, {box.maxX, box.maxY, box.maxZ}}) {
            consumer.addVertex(pose, (float) c[0], (float) c[1], (float) c[2]).setColor(-1).setUv(0, 0)
                    .setOverlay(packedOverlay).setLight(packedLight).setNormal(pose, 0, 1, 0);
        }
    }
}
