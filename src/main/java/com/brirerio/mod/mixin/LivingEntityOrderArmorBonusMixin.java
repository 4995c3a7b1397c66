/*
 * Connects living entities' equipment and damage events to the order armor set service. Equipping
 * anything notifies server-side soldiers, and armor-slot changes refresh the set bonus. Incoming
 * damage passes through the service before hurt runs, and a hurt call that returns true is
 * recorded as damage taken.
 */
package com.brirerio.mod.mixin;

import com.brirerio.mod.item.OrderArmorSetBonusService;
import com.brirerio.mod.npc.entity.MedievalSoldierEntity;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LivingEntity.class)
public abstract class LivingEntityOrderArmorBonusMixin {

    /**
     * The soldier notice fires for every slot, hands included; the armor refresh applies to any
     * living entity, client or server.
     */
    @Inject(method = "onEquipItem", at = @At("TAIL"))
    private void brirerio$onArmorSlotChanged(EquipmentSlot slot, ItemStack previous,
                                                      ItemStack current, CallbackInfo ci) {
        if ((LivingEntity) (Object) this instanceof MedievalSoldierEntity soldier
                && !soldier.level().isClientSide) {
            soldier.onEquipmentInventoryChanged();
        }
        if (slot == EquipmentSlot.HEAD
                || slot == EquipmentSlot.CHEST
                || slot == EquipmentSlot.LEGS
                || slot == EquipmentSlot.FEET) {
            OrderArmorSetBonusService.onArmorChanged((LivingEntity) (Object) this);
        }
    }

    /**
     * Replaces hurt's first float argument at its head, so all later damage handling sees the
     * service's adjusted amount.
     */
    @ModifyVariable(method = "hurt", at = @At("HEAD"), argsOnly = true, ordinal = 0)
    private float brirerio$quartzProjectileReduction(float amount, DamageSource source) {
        return OrderArmorSetBonusService.modifyIncomingDamage(
                (LivingEntity) (Object) this, source, amount);
    }

    @Inject(method = "hurt", at = @At("RETURN"))
    private void brirerio$rememberDamage(DamageSource source, float amount,
                                                  CallbackInfoReturnable<Boolean> cir) {
        // Only hurt calls that report success are recorded.
        if (cir.getReturnValueZ()) {
            OrderArmorSetBonusService.markDamaged((LivingEntity) (Object) this);
        }
    }
}
