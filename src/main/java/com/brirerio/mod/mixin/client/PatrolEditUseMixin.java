/*
 * Gives seven editor clients first claim on each method_1583 call on class_310, passing them the
 * client instance and cancelling the call when one reports that it handled the use. Unlike the key
 * hook, GeneralBodyguardEditorClient and MachineAssignmentEditorClient are not consulted here.
 */
package com.brirerio.mod.mixin.client;

import com.brirerio.mod.client.garrison.CastleAreaEditorClient;
import com.brirerio.mod.client.garrison.RallyPointEditorClient;
import com.brirerio.mod.client.garrison.SupplyChestEditorClient;
import com.brirerio.mod.client.garrison.TaxChestEditorClient;
import com.brirerio.mod.client.npc.QuartermasterFarmEditorClient;
import com.brirerio.mod.client.npc.ScoutObservationEditorClient;
import com.brirerio.mod.client.npc.patrol.PatrolRouteEditorClient;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(class_310.class)
public abstract class PatrolEditUseMixin {
    @Inject(method = "method_1583", at = @At("HEAD"), cancellable = true)
    private void brireRio$patrolRouteWorldInput(CallbackInfo ci) {
        // The Object cast lets the mixin refer to the class_310 instance it is merged into.
        class_310 client = (class_310) (Object) this;
        // Evaluation short-circuits, so the first editor that returns true is the last whose
        // handleItemUse runs for that call, and the later editors are not invoked.
        if (QuartermasterFarmEditorClient.handleItemUse(client)
            || ScoutObservationEditorClient.handleItemUse(client)
            || CastleAreaEditorClient.handleItemUse(client)
            || RallyPointEditorClient.handleItemUse(client)
            || TaxChestEditorClient.handleItemUse(client)
            || SupplyChestEditorClient.handleItemUse(client)
            || PatrolRouteEditorClient.handleItemUse(client)) {
            ci.cancel();
        }
    }
}
