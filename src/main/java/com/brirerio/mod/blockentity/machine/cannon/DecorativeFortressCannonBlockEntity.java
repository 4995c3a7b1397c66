/*
 * Fortress cannon block entity that holds only GeckoLib animation state. It keeps one per-instance
 * cache and adds no animation controllers.
 */
package com.brirerio.mod.blockentity.machine.cannon;

import com.brirerio.mod.platform.RegisteredContent;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import software.bernie.geckolib.animatable.GeoBlockEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * Decorative block-entity version of the fortress cannon. Animation-only.
 */
public final class DecorativeFortressCannonBlockEntity extends BlockEntity implements GeoBlockEntity {

    /**
     * Built once with this object as owner and always returned by getAnimatableInstanceCache, so
     * GeckoLib reuses one cache for this block.
     */
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    public DecorativeFortressCannonBlockEntity(BlockPos pos, BlockState state) {
        // The type is read from RegisteredContent, which must already hold the decorative fortress
        // cannon type.
        super(RegisteredContent.decorativeFortressCannon(), pos, state);
    }

    /**
     * No controllers are registered, so no animation is driven from here.
     */
    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }
}
