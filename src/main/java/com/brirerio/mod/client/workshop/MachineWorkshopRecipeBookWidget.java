/*
 * Exposes the recipe book's current ghost recipe so the workshop screen can read its per-slot
 * counts, returning null when no ghost recipe is set.
 */
package com.brirerio.mod.client.workshop;

import net.minecraft.client.gui.screens.recipebook.RecipeBookComponent;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;

import org.jetbrains.annotations.Nullable;

public final class MachineWorkshopRecipeBookWidget extends RecipeBookComponent {
    @Nullable
    public Recipe<?> getGhostRecipe() {
        RecipeHolder<?> holder = this.ghostRecipe.getRecipe();
        return holder == null ? null : holder.value();
    }
}
