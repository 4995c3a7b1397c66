/*
 * Makes block states report no block entity when the block is a watchpost and the state's part is
 * EXTENSION, so watchpost extension parts have no block entity.
 */
package com.brirerio.mod.mixin;

import com.brirerio.mod.block.garrison.WatchpostBlock;
import com.brirerio.mod.block.garrison.WatchpostPart;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Watchpost extension parts report that they have no block entity. */
@Mixin(BlockBehaviour.BlockStateBase.class)
public abstract class WatchpostBlockEntityStateMixin {
    @Inject(method = "hasBlockEntity", at = @At("HEAD"), cancellable = true)
    private void mm$watchpostExtensionHasNoEntity(CallbackInfoReturnable<Boolean> cir) {
        // The instanceof BlockState check is needed because the mixin targets BlockStateBase.
        // Other watchpost parts and other blocks keep the vanilla answer, and this injection only
        // ever forces false.
        if ((Object) this instanceof BlockState state && state.getBlock() instanceof WatchpostBlock
                && state.getValue(WatchpostBlock.PART) == WatchpostPart.EXTENSION) {
            cir.setReturnValue(false);
        }
    }
}
