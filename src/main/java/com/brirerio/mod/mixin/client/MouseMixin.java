/*
 * Routes the vertical value of each method_1598 call on class_312 to
 * ClientMachineControlController before the method body runs, and cancels the call when the
 * controller reports that it handled the value.
 */
package com.brirerio.mod.mixin.client;

import com.brirerio.mod.client.control.ClientMachineControlController;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_312;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(class_312.class)
public abstract class MouseMixin {
    @Inject(method = "method_1598", at = @At("HEAD"), cancellable = true)
    private void brireRio$useScrollForCannonPitch(long window, double horizontal, double vertical, CallbackInfo ci) {
        // The horizontal value is never consulted, and only a true result consumes the input.
        if (ClientMachineControlController.handleMouseScroll(vertical)) {
            ci.cancel();
        }
    }
}
