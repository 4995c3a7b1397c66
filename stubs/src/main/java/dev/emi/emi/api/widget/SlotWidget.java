// Stand-in for EMI (not served here): only the members this mod calls.
package dev.emi.emi.api.widget;

import dev.emi.emi.api.recipe.EmiRecipe;
import dev.emi.emi.api.stack.EmiIngredient;

/** A slot showing an ingredient at (x, y). */
public class SlotWidget extends Widget {
    protected final EmiIngredient stack;
    protected final int x, y;
    protected EmiRecipe recipe;

    public SlotWidget(EmiIngredient stack, int x, int y) {
        this.stack = stack;
        this.x = x;
        this.y = y;
    }

    public SlotWidget recipeContext(EmiRecipe recipe) {
        this.recipe = recipe;
        return this;
    }
}
