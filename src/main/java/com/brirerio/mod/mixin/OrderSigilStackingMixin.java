/*
 * Makes two stamped order sigils count as the same item and components whenever
 * OrderSigilItem.canStackStampedTogether approves the pair.
 */
package com.brirerio.mod.mixin;

import com.brirerio.mod.item.OrderSigilItem;

import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Treats stamped order sigils as the same item when {@link OrderSigilItem} allows them to stack. */
@Mixin(ItemStack.class)
public abstract class OrderSigilStackingMixin {
    @Inject(method = "isSameItemSameComponents", at = @At("HEAD"), cancellable = true)
    private static void brireRio$allowStampedSigilStacking(ItemStack first, ItemStack second, CallbackInfoReturnable<Boolean> cir) {
        // This only ever forces true; when the check fails, the vanilla comparison runs unchanged,
        // so it can still return true or false on its own.
        if (OrderSigilItem.canStackStampedTogether(first, second)) cir.setReturnValue(true);
    }
}
