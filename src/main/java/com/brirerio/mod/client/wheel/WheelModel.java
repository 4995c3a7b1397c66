/*
 * Supplies the wheel's GeckoLib model, texture and animation resources, and sets the Y rotation of
 * the "wheel" bone from the block state on each animation pass. Only a wall-mounted wheel facing
 * east or west gets a nonzero angle, taken from the matching wall transform. WheelRenderer leaves
 * out its own Y rotation in exactly that case, so the angle is applied once rather than twice.
 */
package com.brirerio.mod.client.wheel;

import com.brirerio.mod.BrireRio;
import com.brirerio.mod.block.WheelBlock;
import com.brirerio.mod.block.WheelBlockEntity;
import com.brirerio.mod.block.WheelPlacementMode;
import com.brirerio.mod.client.render.RenderTransforms;

import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;

import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.model.GeoModel;

public final class WheelModel extends GeoModel<WheelBlockEntity> {
    private static final ResourceLocation MODEL = BrireRio.id("geo/wheel.geo.json");
    private static final ResourceLocation TEXTURE = BrireRio.id("textures/block/wheel.png");
    private static final ResourceLocation ANIMATION = BrireRio.id("animations/empty.animation.json");

    @Override
    public ResourceLocation getModelResource(WheelBlockEntity animatable) {
        return MODEL;
    }

    @Override
    public ResourceLocation getTextureResource(WheelBlockEntity animatable) {
        return TEXTURE;
    }

    @Override
    public ResourceLocation getAnimationResource(WheelBlockEntity animatable) {
        return ANIMATION;
    }

    @Override
    public void setCustomAnimations(WheelBlockEntity animatable, long instanceId, AnimationState<WheelBlockEntity> animationState) {
        // The base pass runs first, so the rotation written below is the final value for this
        // frame.
        super.setCustomAnimations(animatable, instanceId, animationState);
        GeoBone wheelBone = getAnimationProcessor().getBone("wheel");
        // A model without a bone named "wheel" is left as the base pass set it.
        if (wheelBone == null) {
            return;
        }

        BlockState state = animatable.getBlockState();
        if (state.getValue(WheelBlock.PLACEMENT_MODE) != WheelPlacementMode.WALL) {
            // The rotation is written on each path that reaches a bone, so a floor wheel never
            // keeps an angle set by an earlier east or west wall draw.
            wheelBone.setRotY(0.0F);
            return;
        }

        Direction facing = state.getValue(WheelBlock.FACING);
        if (facing != Direction.EAST && facing != Direction.WEST) {
            wheelBone.setRotY(0.0F);
            return;
        }

        RenderTransforms.Transform transform = facing == Direction.EAST
                ? RenderTransforms.wheelWallEast()
                : RenderTransforms.wheelWallWest();
        // The transform holds degrees and the bone takes radians, so 90 becomes about 1.5708.
        wheelBone.setRotY((float) Math.toRadians(transform.rotationY));
    }
}
