// Stand-in for EMI (not served here): only the members this mod calls.
package dev.emi.emi.api.recipe;

import net.minecraft.resources.ResourceLocation;

/** The categories EMI itself registers for vanilla recipes. */
public final class VanillaEmiRecipeCategories {
    public static final EmiRecipeCategory CRAFTING = category("crafting");
    public static final EmiRecipeCategory SMITHING = category("smithing");

    private VanillaEmiRecipeCategories() {
    }

    private static EmiRecipeCategory category(String name) {
        return new EmiRecipeCategory(ResourceLocation.withDefaultNamespace(name), (draw, x, y, delta) -> {
        });
    }
}
