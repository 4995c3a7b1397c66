/*
 * Field cannon block entity that holds only GeckoLib animation state. It keeps one animatable
 * cache per instance and registers no animation controllers.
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
 * Decorative block-entity version of the field cannon. Only provides geckolib
 * animation capability — no machine interface, no NBT contents, no inventory.
 */
public final class DecorativeFieldCannonBlockEntity extends BlockEntity implements GeoBlockEntity {

    /**
     * Created once per block entity with this object as owner, and handed back unchanged by
     * getAnimatableInstanceCache, so GeckoLib always sees the same cache for this instance.
     */
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    public DecorativeFieldCannonBlockEntity(BlockPos pos, BlockState state) {
        // The block entity type comes from RegisteredContent, which must already hold the
        // decorative field cannon type when this constructor runs.
        super(RegisteredContent.decorativeFieldCannon(), pos, state);
    }

    /**
     * Left empty, so no animation controller is added and nothing is animated from this entity.
     */
    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }
}
