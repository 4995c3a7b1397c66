// Stand-in for EMI (not served here): only the members this mod calls.
package dev.emi.emi.api.widget;

import dev.emi.emi.api.recipe.EmiRecipe;
import dev.emi.emi.api.stack.EmiIngredient;

/** A slot showing an ingredient at (x, y). */
public class SlotWidget extends Widget {
    public SlotWidget(EmiIngredient stack, int x, int y) {
    }

    public SlotWidget recipeContext(EmiRecipe recipe) {
        return this;
    }
}
