/*
 * Hooks Minecraft's screen switching so the recipe overlay controller learns of each incoming
 * screen before the game applies it.
 */
package com.brirerio.mod.mixin.client;

import com.brirerio.mod.client.compat.RecipeOverlayVisibilityController;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Notifies the recipe overlay visibility controller before every screen change.
 */
@Mixin(Minecraft.class)
public abstract class RecipeOverlayScreenMixin {
    /**
     * At HEAD, the previous screen is still the game's current screen when the controller runs.
     */
    @Inject(method = "setScreen", at = @At("HEAD"))
    private void brireRio$updateRecipeOverlayVisibility(Screen screen, CallbackInfo ci) {
        // The incoming screen is forwarded unchanged, null included.
        RecipeOverlayVisibilityController.onScreenChanging(screen);
    }
}
