// Stand-in for JEI (not served here): only the members this mod calls.
package mezz.jei.api.constants;

import mezz.jei.api.recipe.RecipeType;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;

/** The recipe types of JEI's own vanilla categories. */
public final class RecipeTypes {
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static final RecipeType<RecipeHolder<CraftingRecipe>> CRAFTING =
            (RecipeType) RecipeType.create("minecraft", "crafting", RecipeHolder.class);

    private RecipeTypes() {
    }
}
