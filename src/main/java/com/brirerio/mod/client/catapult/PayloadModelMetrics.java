package com.brirerio.mod.client.catapult;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Where a payload's item model sits when drawn with ItemDisplayContext.NONE, which centres the
 * unit model cube on the origin. Block items take their block's outline; any other item is a flat
 * sprite standing on the cube's floor.
 */
public final class PayloadModelMetrics {
    private static final Bounds FLAT_ITEM = new Bounds(-0.5, 0.0, 0.0);

    private PayloadModelMetrics() {
    }

    public record Bounds(double minY, double bottomCenterX, double bottomCenterZ) {
    }

    public static Bounds bounds(ItemStack stack) {
        if (stack.getItem() instanceof BlockItem blockItem) {
            VoxelShape shape = blockItem.getBlock().defaultBlockState().getShape(EmptyBlockGetter.INSTANCE, BlockPos.ZERO);
            if (!shape.isEmpty()) {
                AABB box = shape.bounds();
                return new Bounds(box.minY - 0.5, (box.minX + box.maxX) / 2.0 - 0.5, (box.minZ + box.maxZ) / 2.0 - 0.5);
            }
        }
        return FLAT_ITEM;
    }
}
