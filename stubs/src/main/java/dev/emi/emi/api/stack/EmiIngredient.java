// Stand-in for EMI (not served here): only the members this mod calls.
package dev.emi.emi.api.stack;

import java.util.ArrayList;
import java.util.List;

import dev.emi.emi.api.render.EmiRenderable;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;

/** One or more stacks any of which fits a slot. */
public interface EmiIngredient extends EmiRenderable {
    List<EmiStack> getEmiStacks();

    long getAmount();

    default boolean isEmpty() {
        return getEmiStacks().stream().allMatch(EmiStack::isEmpty);
    }

    /**
     * Draws nothing in this stub, whereas EMI's ingredients draw their stacks in slots and
     * tooltips.
     */
    @Override
    default void render(GuiGraphics draw, int x, int y, float delta) {
    }

    static EmiIngredient of(Ingredient ingredient) {
        return of(ingredient, 1);
    }

    static EmiIngredient of(Ingredient ingredient, long amount) {
        List<EmiStack> stacks = new ArrayList<>();
        for (ItemStack stack : ingredient.getItems()) stacks.add(EmiStack.of(stack, amount));
        return of(stacks, amount);
    }

    static EmiIngredient of(List<? extends EmiIngredient> list) {
        return of(list, list.isEmpty() ? 0 : list.get(0).getAmount());
    }

    static EmiIngredient of(List<? extends EmiIngredient> list, long amount) {
        if (list.isEmpty()) return EmiStack.EMPTY;
        if (list.size() == 1) return list.get(0);
        List<EmiStack> stacks = new ArrayList<>();
        for (EmiIngredient i : list) stacks.addAll(i.getEmiStacks());
        return new ListEmiIngredient(stacks, amount);
    }

    record ListEmiIngredient(List<EmiStack> getEmiStacks, long getAmount) implements EmiIngredient {
    }
}
