/*
 * Gives a blast furnace block entity whose block is a Royal Smelter the Royal Smelter's translated
 * container title in place of the default one.
 */
package com.brirerio.mod.mixin;

import com.brirerio.mod.registry.ModBlocks;

import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.entity.BlastFurnaceBlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Gives blast furnace block entities placed as a Royal Smelter the smelter's
 * own container title.
 */
@Mixin(BlastFurnaceBlockEntity.class)
public abstract class RoyalSmelterNameMixin {
    @Inject(method = "getDefaultName", at = @At("HEAD"), cancellable = true)
    private void brireRio$royalSmelterContainerName(CallbackInfoReturnable<Component> cir) {
        BlastFurnaceBlockEntity self = (BlastFurnaceBlockEntity) (Object) this;
        // The check uses the block state the entity sits on; any other block keeps the vanilla
        // blast furnace name.
        if (self.getBlockState().is(ModBlocks.ROYAL_SMELTER)) {
            cir.setReturnValue(Component.translatable("block.medieval-machinery.royal_smelter"));
        }
    }
}
