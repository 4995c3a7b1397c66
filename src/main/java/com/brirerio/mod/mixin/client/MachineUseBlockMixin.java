/*
 * Cancels method_1583 on class_310 before its body runs when the controller reports aiming and the
 * active machine for this client is a CatapultEntity; otherwise the call proceeds unchanged.
 */
package com.brirerio.mod.mixin.client;

import com.brirerio.mod.client.control.ClientMachineControlController;
import com.brirerio.mod.entity.catapult.CatapultEntity;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(class_310.class)
public abstract class MachineUseBlockMixin {
    @Inject(method = "method_1583", at = @At("HEAD"), cancellable = true)
    private void brireRio$cancelItemUseWhileFiring(CallbackInfo ci) {
        // The cast through Object compiles because this mixin is merged into class_310, so this is
        // that instance.
        class_310 client = (class_310) (Object) this;
        if (ClientMachineControlController.isAiming()
                && ClientMachineControlController.getActiveMachine(client) instanceof CatapultEntity) {
            ci.cancel();
        }
    }
}
