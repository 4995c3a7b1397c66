/*
 * Block entity for the decorative catapult. It keeps one saved flag, compact collision, and a
 * GeckoLib animation cache that has no controllers. Each time it is attached to a server level, it
 * schedules a block tick two ticks later at its own position.
 */
package com.brirerio.mod.blockentity.machine.catapult;

import com.brirerio.mod.platform.RegisteredContent;
import com.brirerio.mod.registry.ModBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import software.bernie.geckolib.animatable.GeoBlockEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.util.GeckoLibUtil;

public final class DecorativeCatapultBlockEntity extends BlockEntity implements GeoBlockEntity {
    private boolean compactCollision;

    public boolean usesCompactCollision() {
        return compactCollision;
    }

    /**
     * The flag can only go from false to true. setChanged runs only on that first change, so
     * repeated calls do not mark the block entity dirty again.
     */
    public void markCompactCollision() {
        if (!compactCollision) {
            compactCollision = true;
            setChanged();
        }
    }

    @Override
    protected void saveAdditional(CompoundTag nbt, HolderLookup.Provider registries) {
        super.saveAdditional(nbt, registries);
        nbt.putBoolean("CompactCollisionV41", compactCollision);
    }

    @Override
    public void loadAdditional(CompoundTag nbt, HolderLookup.Provider registries) {
        super.loadAdditional(nbt, registries);
        // getBoolean returns false when the key is missing, so data saved without this key loads
        // as non-compact.
        compactCollision = nbt.getBoolean("CompactCollisionV41");
    }


    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    public DecorativeCatapultBlockEntity(BlockPos pos, BlockState state) {
        super(RegisteredContent.decorativeCatapult(), pos, state);
    }

    @Override
    public void setLevel(Level world) {
        super.setLevel(world);

        // Client levels skip this. The tick is scheduled again on every setLevel call, for example
        // after a chunk reload.
        if (world instanceof ServerLevel server) {
            server.scheduleTick(worldPosition, ModBlocks.DECORATIVE_CATAPULT, 2);
        }
    }

    /**
     * No controllers are registered, so the cache drives no animations.
     */
    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }
}
