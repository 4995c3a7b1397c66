/*
 * Renders wheel block entities by wrapping a GeckoLib block renderer built on WheelModel. The
 * instance the game builds through its provider applies a placement transform from the block state
 * first: the ground transform for floor placement, and otherwise a wall transform chosen by
 * facing. The no-argument instance skips that transform, leaving the caller to set the pose, as
 * the item renderer does. All pose changes sit inside one push/pop pair.
 */
package com.brirerio.mod.client.wheel;

import com.brirerio.mod.block.WheelBlock;
import com.brirerio.mod.block.WheelBlockEntity;
import com.brirerio.mod.block.WheelPlacementMode;
import com.brirerio.mod.client.render.RenderTransforms;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;

import software.bernie.geckolib.renderer.GeoBlockRenderer;

public final class WheelRenderer implements BlockEntityRenderer<WheelBlockEntity> {
    private final GeoBlockRenderer<WheelBlockEntity> delegate = new GeoBlockRenderer<>(new WheelModel());
    /**
     * True only for the provider-built instance; it decides whether the block state shapes the
     * pose.
     */
    private final boolean applyPlacementTransform;

    /**
     * The context is not used; this path exists so the game can build a world renderer with
     * placement transforms on.
     */
    public WheelRenderer(BlockEntityRendererProvider.Context context) {
        this(true);
    }

    /**
     * Used for item rendering, where the caller has already set the pose.
     */
    public WheelRenderer() {
        this(false);
    }

    private WheelRenderer(boolean applyPlacementTransform) {
        this.applyPlacementTransform = applyPlacementTransform;
    }

    @Override
    public void render(WheelBlockEntity wheel, float tickDelta, PoseStack matrices,
                        MultiBufferSource consumers, int light, int overlay) {
        // popPose sits in the finally block, so it runs even when drawing throws and always
        // matches this call before the try.
        matrices.pushPose();
        try {
            if (applyPlacementTransform) {
                BlockState state = wheel.getBlockState();
                WheelPlacementMode placement = state.getValue(WheelBlock.PLACEMENT_MODE);
                Direction facing = state.getValue(WheelBlock.FACING);
                // Any placement other than FLOOR is treated as a wall and picks its transform by
                // facing.
                RenderTransforms.Transform transform = placement == WheelPlacementMode.FLOOR
                        ? RenderTransforms.wheelGround()
                        : wallTransform(facing);
                matrices.translate(transform.translationX, transform.translationY, transform.translationZ);
                // For east and west wall wheels the Y angle is set on the model bone instead, so
                // rotating the pose as well would turn the wheel twice.
                applyTransformRotation(matrices, transform, placement == WheelPlacementMode.WALL
                        && (facing == Direction.EAST || facing == Direction.WEST));
                matrices.scale(transform.scale, transform.scale, transform.scale);
            }
            delegate.render(wheel, tickDelta, matrices, consumers, light, overlay);
        } finally {
            matrices.popPose();
        }
    }

    @Override
    public boolean shouldRenderOffScreen(WheelBlockEntity blockEntity) {
        // Returning true makes the game keep drawing this block entity even when its block is
        // off-screen.
        return true;
    }

    private static RenderTransforms.Transform wallTransform(Direction facing) {
        return switch (facing) {
            case NORTH -> RenderTransforms.wheelWallNorth();
            case SOUTH -> RenderTransforms.wheelWallSouth();
            case EAST -> RenderTransforms.wheelWallEast();
            case WEST -> RenderTransforms.wheelWallWest();
            // UP, DOWN and any other non-horizontal facing fall back to the west wall transform.
            default -> RenderTransforms.wheelWallWest();
        };
    }

    private static void applyTransformRotation(PoseStack matrices, RenderTransforms.Transform transform,
                                               boolean yRotationHandledByWheelBone) {
        // The order is X, then Y if it is not skipped, then Z, matching the item renderer's order.
        matrices.mulPose(Axis.XP.rotationDegrees(transform.rotationX));
        if (!yRotationHandledByWheelBone) {
            matrices.mulPose(Axis.YP.rotationDegrees(transform.rotationY));
        }
        matrices.mulPose(Axis.ZP.rotationDegrees(transform.rotationZ));
    }
}
