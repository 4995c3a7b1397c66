/*
 * Changes two horse behaviours. A horse carrying any medieval soldier never reports itself
 * immobile. On the server, a horse tagged medieval_machinery_mount opens its inventory for any
 * player whose own soldier rides it, or for its owner while sneaking; other interactions fall
 * through to the original handling.
 */
package com.brirerio.mod.mixin;

import com.brirerio.mod.npc.entity.MedievalSoldierEntity;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(AbstractHorse.class)
abstract class MedievalMountHorseInteractionMixin {
    /**
     * The horse's own inventory, shadowed so it can be handed to the inventory screen.
     */
    @Shadow private SimpleContainer inventory;

    @Inject(method = "isImmobile", at = @At("HEAD"), cancellable = true)
    private void brirerio$horseStaysMobileWithSoldier(CallbackInfoReturnable<Boolean> cir) {
        AbstractHorse horse = (AbstractHorse) (Object) this;
        // With no soldier passenger, the original isImmobile result is left in place.
        for (Entity passenger : horse.getPassengers()) {
            if (passenger instanceof MedievalSoldierEntity) {
                cir.setReturnValue(false);
                return;
            }
        }
    }

    @Inject(method = "mobInteract", at = @At("HEAD"), cancellable = true)
    private void brirerio$openMountedHorseInventory(Player player, InteractionHand hand,
                                                             CallbackInfoReturnable<InteractionResult> cir) {
        AbstractHorse horse = (AbstractHorse) (Object) this;
        if (horse.level().isClientSide || !horse.getTags().contains("medieval_machinery_mount")) {
            return;
        }
        // A matching soldier passenger grants access even to a player who does not own the horse.
        boolean authorised = player.getUUID().equals(horse.getOwnerUUID());
        boolean occupiedByOwnedSoldier = false;
        for (Entity passenger : horse.getPassengers()) {
            if (passenger instanceof MedievalSoldierEntity soldier && soldier.isOwnedBy(player)) {
                authorised = true;
                occupiedByOwnedSoldier = true;
                break;
            }
        }
        // Unauthorised players fall through to the original mobInteract.
        if (!authorised) {
            return;
        }
        if (occupiedByOwnedSoldier || player.isShiftKeyDown()) {
            // Carrying one of the player's soldiers opens the inventory directly; otherwise the owner must sneak.
            player.openHorseInventory(horse, this.inventory);
            // CONSUME cancels the call, so the original mobInteract body does not run after the
            // screen opens.
            cir.setReturnValue(InteractionResult.CONSUME);
        }
    }
}
