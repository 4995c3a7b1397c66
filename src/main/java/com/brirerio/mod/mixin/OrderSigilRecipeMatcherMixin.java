/*
 * Lets stamped order sigils be counted by the recipe-fill ingredient tally, which keeps per-item
 * totals in the shared contents map keyed by stacking index. Both injections run before the
 * vanilla counting methods. For a stamped sigil they add the stack's amount to the map and cancel,
 * so the vanilla body never runs for it. Empty stacks, other items and unstamped sigils return
 * early and get the normal vanilla handling.
 */
package com.brirerio.mod.mixin;

import com.brirerio.mod.item.OrderSigilItem;

import it.unimi.dsi.fastutil.ints.Int2IntMap;

import net.minecraft.world.entity.player.StackedContents;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Exposes stamped order sigils to vanilla {@link StackedContents}
 * matchers used by recipe auto-fill.
 */
@Mixin(StackedContents.class)
public abstract class OrderSigilRecipeMatcherMixin {
    /**
     * Per-item totals keyed by stacking index; a key not yet present reads as the map's default
     * return value before the amount is added.
     */
    @Shadow @Final public Int2IntMap contents;

    @Inject(method = "accountSimpleStack(Lnet/minecraft/world/item/ItemStack;)V", at = @At("HEAD"), cancellable = true)
    private void brireRio$includeStampedSigilInRecipeBook(ItemStack stack, CallbackInfo ci) {
        // Every condition here must hold for the sigil to be counted by this mixin; if any fails
        // the method returns without cancelling, and vanilla counts the stack as usual.
        if (stack.isEmpty()
                || !(stack.getItem() instanceof OrderSigilItem)
                || !OrderSigilItem.isStamped(stack)) return;

        int id = StackedContents.getStackingIndex(stack);
        // Caps the count at the max stack size, so a stack of 70 with a limit of 64 adds 64;
        // adding 64 to an existing total of 10 gives 74.
        int amount = Math.min(stack.getCount(), stack.getMaxStackSize());
        if (amount > 0) contents.put(id, contents.get(id) + amount);
        ci.cancel();
    }

    @Inject(
            method = "accountStack(Lnet/minecraft/world/item/ItemStack;I)V",
            at = @At("HEAD"),
            cancellable = true
    )
    private void brireRio$includeSigil(ItemStack stack, int stackSize, CallbackInfo ci) {
        if (stack.isEmpty()
                || !(stack.getItem() instanceof OrderSigilItem)
                || !OrderSigilItem.isStamped(stack)) return;

        // The amount is capped by the stack's real count: asking for 3 from a stack of 16 adds 3,
        // and asking for 20 from a stack of 16 adds 16.
        int amount = Math.min(stackSize, stack.getCount());
        if (amount > 0) {
            int id = StackedContents.getStackingIndex(stack);
            contents.put(id, contents.get(id) + amount);
        }
        // Cancels even when nothing was added, so vanilla never counts a stamped sigil a second
        // time.
        ci.cancel();
    }
}
