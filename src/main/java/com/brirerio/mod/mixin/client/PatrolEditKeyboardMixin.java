/*
 * Offers each key event reaching method_1466 on class_309 to nine editor clients before the method
 * body runs, and cancels the call once any editor claims it. Only the key code and action are
 * passed on; window, scancode and modifiers are dropped.
 */
package com.brirerio.mod.mixin.client;

import com.brirerio.mod.client.garrison.CastleAreaEditorClient;
import com.brirerio.mod.client.garrison.RallyPointEditorClient;
import com.brirerio.mod.client.garrison.SupplyChestEditorClient;
import com.brirerio.mod.client.garrison.TaxChestEditorClient;
import com.brirerio.mod.client.npc.GeneralBodyguardEditorClient;
import com.brirerio.mod.client.npc.MachineAssignmentEditorClient;
import com.brirerio.mod.client.npc.QuartermasterFarmEditorClient;
import com.brirerio.mod.client.npc.ScoutObservationEditorClient;
import com.brirerio.mod.client.npc.patrol.PatrolRouteEditorClient;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_309;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(class_309.class)
public abstract class PatrolEditKeyboardMixin {
    @Inject(method = "method_1466", at = @At("HEAD"), cancellable = true)
    private void brireRio$finishPatrolEditOnEscape(long window, int key, int scancode, int action, int modifiers, CallbackInfo ci) {
        // The || chain stops at the first true, so editors later in the list never see a key that
        // an earlier one consumed, and reordering changes which editor wins when more than one is
        // active.
        if (QuartermasterFarmEditorClient.handleKey(key, action)
            || ScoutObservationEditorClient.handleKey(key, action)
            || GeneralBodyguardEditorClient.handleKey(key, action)
            || MachineAssignmentEditorClient.handleKey(key, action)
            || CastleAreaEditorClient.handleKey(key, action)
            || RallyPointEditorClient.handleKey(key, action)
            || TaxChestEditorClient.handleKey(key, action)
            || SupplyChestEditorClient.handleKey(key, action)
            || PatrolRouteEditorClient.handleKey(key, action)) {
            // Cancelling keeps the claimed key from reaching the normal handling in method_1466.
            ci.cancel();
        }
    }
}
