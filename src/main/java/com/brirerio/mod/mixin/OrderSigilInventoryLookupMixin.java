/*
 * For order sigils, replaces the inventory's matching-slot search with a match on item alone. It
 * returns the first non-empty main-inventory slot holding the same item, or -1 if there is none.
 * Other items use the original search.
 */
package com.brirerio.mod.mixin;

import com.brirerio.mod.item.OrderSigilItem;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Inventory.class)
public abstract class OrderSigilInventoryLookupMixin {
    @Inject(method = "findSlotMatchingUnusedItem(Lnet/minecraft/world/item/ItemStack;)I",
            at = @At("HEAD"), cancellable = true)
    private void brireRio$findStampedSigil(ItemStack requested, CallbackInfoReturnable<Integer> cir) {
        if (!(requested.getItem() instanceof OrderSigilItem)) {
            return;
        }

        Inventory inventory = (Inventory) (Object) this;
        for (int slot = 0; slot < inventory.items.size(); slot++) {
            ItemStack actual = inventory.items.get(slot);
            // Compares only the item, ignoring the stack's other data, so any sigil of that item
            // matches.
            if (!actual.isEmpty() && actual.is(requested.getItem())) {
                cir.setReturnValue(slot);
                return;
            }
        }
        cir.setReturnValue(-1);
    }
}
