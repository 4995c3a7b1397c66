// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.client.gui.screens.recipebook;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;

/** The recipe shown faded in the crafting grid, ingredient by slot position. */
public class GhostRecipe {
    private RecipeHolder<?> recipe;
    private final List<GhostIngredient> ingredients = new ArrayList<>();

    public void clear() {
        recipe = null;
        ingredients.clear();
    }

    public RecipeHolder<?> getRecipe() {
        return recipe;
    }

    public record GhostIngredient(Ingredient ingredient, int x, int y) {
    }
}
