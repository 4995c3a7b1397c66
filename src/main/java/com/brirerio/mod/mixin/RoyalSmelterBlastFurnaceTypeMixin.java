/*
 * Makes the blast furnace block entity type accept a block state of the Royal Smelter block.
 */
package com.brirerio.mod.mixin;

import com.brirerio.mod.registry.ModBlocks;

import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Lets the blast furnace block entity type accept the Royal Smelter block. */
@Mixin(BlockEntityType.class)
public abstract class RoyalSmelterBlastFurnaceTypeMixin {
    @Inject(method = "isValid", at = @At("HEAD"), cancellable = true)
    private void brireRio$royalSmelterSupports(BlockState state, CallbackInfoReturnable<Boolean> cir) {
        // Only the blast furnace type combined with a Royal Smelter state is forced to true; every
        // other type or state falls through to the vanilla check.
        if ((Object) this == BlockEntityType.BLAST_FURNACE && state.is(ModBlocks.ROYAL_SMELTER)) cir.setReturnValue(true);
    }
}
