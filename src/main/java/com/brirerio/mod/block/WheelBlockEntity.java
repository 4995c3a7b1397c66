/*
 * Block entity that WheelBlock.newBlockEntity creates for each wheel. It stores no data of its own
 * and mainly makes the wheel a GeckoLib animatable by exposing an animation cache.
 */
package com.brirerio.mod.block;

import com.brirerio.mod.platform.RegisteredContent;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import software.bernie.geckolib.animatable.GeoBlockEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.util.GeckoLibUtil;

public final class WheelBlockEntity extends BlockEntity implements GeoBlockEntity {
    /**
     * One cache per wheel entity, created with this entity as its owner and returned on every
     * getAnimatableInstanceCache call.
     */
    private final AnimatableInstanceCache animationCache = GeckoLibUtil.createInstanceCache(this);

    public WheelBlockEntity(BlockPos pos, BlockState state) {
        super(RegisteredContent.wheel(), pos, state);
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // No animation controllers are registered.
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.animationCache;
    }
}
