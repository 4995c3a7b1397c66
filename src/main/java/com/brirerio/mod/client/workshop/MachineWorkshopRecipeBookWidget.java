package com.brirerio.mod.client.workshop;

import net.minecraft.client.gui.screens.recipebook.RecipeBookComponent;
import net.minecraft.world.item.crafting.Recipe;

import org.jetbrains.annotations.Nullable;

public final class MachineWorkshopRecipeBookWidget extends RecipeBookComponent {
    @Nullable
    public Recipe<?> getGhostRecipe() {
        return this.ghostRecipe.getRecipe();
    }
}
