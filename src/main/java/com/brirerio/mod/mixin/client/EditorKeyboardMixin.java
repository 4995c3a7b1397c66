/*
 * Gives the mod's client-side editors first claim on every key event, before vanilla keyboard
 * handling. Each editor's handler is asked in a fixed order, and the chain stops at the first one
 * that reports the key as used. That handler's true result then cancels the vanilla key press
 * entirely.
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

import net.minecraft.client.KeyboardHandler;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(KeyboardHandler.class)
public abstract class EditorKeyboardMixin {
  @Inject(method = "keyPress", at = @At("HEAD"), cancellable = true)
  private void brireRio$editorKeys(long window, int key, int scancode, int action, int modifiers, CallbackInfo ci) {
    // Order matters: once a handler returns true, later editors are not asked, so an earlier
    // editor can take a key before the others see it.
    if (QuartermasterFarmEditorClient.handleKey(key, action)
        || ScoutObservationEditorClient.handleKey(key, action)
        || GeneralBodyguardEditorClient.handleKey(key, action)
        || MachineAssignmentEditorClient.handleKey(key, action) || CastleAreaEditorClient.key(key, action)
        || RallyPointEditorClient.key(key, action) || TaxChestEditorClient.key(key, action)
        || SupplyChestEditorClient.key(key, action) || PatrolRouteEditorClient.handleKey(key, action)) {
      ci.cancel();
    }
  }
}
