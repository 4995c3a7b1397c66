/*
 * Hooks three Slot methods. mayPlace refuses filled baskets unless the slot's container is a
 * player Inventory. mayPickup on result slots blocks a crafted order sigil the player cannot craft
 * and notifies them. getItem passes returned stacks to stampForPlayer on slots implementing
 * CraftingResultSlotAccessor.
 */
package com.brirerio.mod.mixin;

import com.brirerio.mod.item.OrderSigilCrafting;
import com.brirerio.mod.item.WickerBasketItemData;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ResultSlot;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Keeps filled baskets out of non-player containers and guards order sigil crafting.
 */
@Mixin(Slot.class)
public abstract class SlotMixin {
    /**
     * Shadowed from Slot so the hooks can read the backing container and this slot's index.
     */
    @Shadow @Final public Container container;
    @Shadow @Final private int slot;

    /**
     * Runs before the vanilla check; setting a return value cancels it, otherwise vanilla decides.
     */
    @Inject(method = "mayPlace", at = @At("HEAD"), cancellable = true)
    private void brireRio$denyFilledBasketInContainers(ItemStack stack,
            CallbackInfoReturnable<Boolean> cir) {
        if (!(container instanceof Inventory) && WickerBasketItemData.isFilledBasket(stack)) {
            cir.setReturnValue(false);
        }
    }

    @Inject(method = "mayPickup", at = @At("HEAD"), cancellable = true)
    private void brireRio$restrictOrderSigilCrafting(Player player,
            CallbackInfoReturnable<Boolean> cir) {
        // Only result slots are restricted; all others fall through to vanilla mayPickup.
        if (!((Object) this instanceof ResultSlot)) {
            return;
        }
        ItemStack result = container.getItem(slot);
        if (OrderSigilCrafting.isCraftedSigil(result)
                && !OrderSigilCrafting.canPlayerCraft(player, result)) {
            OrderSigilCrafting.notifyMissingKingdom(player);
            cir.setReturnValue(false);
        }
    }

    @Inject(method = "getItem", at = @At("RETURN"))
    private void brireRio$stampCraftedOrderSigil(CallbackInfoReturnable<ItemStack> cir) {
        // Slots without the accessor return their stack untouched.
        if (!((Object) this instanceof CraftingResultSlotAccessor accessor)) {
            return;
        }
        ItemStack result = cir.getReturnValue();
        // The hook sets no return value, so this same stack object is what getItem returns.
        OrderSigilCrafting.stampForPlayer(accessor.brireRio$getCraftingPlayer(), result);
    }
}
