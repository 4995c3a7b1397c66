/*
 * Gives three extra order shields when a player takes an order shield from a crafting result slot
 * whose grid held exactly one shield, one matching order sigil and nothing else. The head hook
 * inspects the grid before the ingredients are consumed and stores its verdict in a per-slot flag.
 * The tail hook reads and clears that flag, then hands out the copies.
 */
package com.brirerio.mod.mixin;

import com.brirerio.mod.item.OrderShieldItem;
import com.brirerio.mod.npc.organization.OrderStyle;
import com.brirerio.mod.registry.ModItems;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.inventory.ResultSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ResultSlot.class)
public abstract class OrderShieldCraftingResultMixin {
    private static final int EXTRA_ORDER_SHIELDS = 3;

    @Shadow @Final private CraftingContainer craftSlots;

    // Preserve the normal crafting consumption path, but recognise the exact one-shield + one-sigil recipe.
    @Unique private boolean brireRio$grantShields;

    @Inject(method = "onTake", at = @At("HEAD"))
    private void brireRio$captureShieldRecipe(Player player, ItemStack output, CallbackInfo ci) {
        // Cleared first so a verdict from an earlier take never carries over.
        brireRio$grantShields = false;
        if (player.level().isClientSide || output.isEmpty() || !(output.getItem() instanceof OrderShieldItem orderShield)) {
            return;
        }
        OrderStyle style = orderShield.getOrderStyle();
        int shields = 0;
        int sigils = 0;
        for (int slot = 0; slot < this.craftSlots.getContainerSize(); slot++) {
            ItemStack ingredient = this.craftSlots.getItem(slot);
            if (ingredient.isEmpty()) {
                continue;
            }
            if (ingredient.is(Items.SHIELD)) {
                shields++;
            } else if (ingredient.is(ModItems.getOrderSigil(style))) {
                sigils++;
            } else {
                // Any other ingredient leaves the flag false.
                return;
            }
        }
        // Two shields, or a sigil alone, also fail this test.
        brireRio$grantShields = shields == 1 && sigils == 1;
    }

    @Inject(method = "onTake", at = @At("TAIL"))
    private void brireRio$grantExtraOrderShields(Player player, ItemStack output, CallbackInfo ci) {
        boolean shouldGrant = brireRio$grantShields;
        brireRio$grantShields = false;
        if (!shouldGrant) {
            return;
        }
        for (int i = 0; i < EXTRA_ORDER_SHIELDS; i++) {
            // Each copy keeps the output's item data but has a count of one.
            ItemStack reward = output.copy();
            reward.setCount(1);
            player.getInventory().add(reward);
            // Inventory.add shrinks the stack by what fit, so anything left over is dropped at the
            // player.
            if (!reward.isEmpty()) {
                player.drop(reward, false);
            }
        }
    }
}
