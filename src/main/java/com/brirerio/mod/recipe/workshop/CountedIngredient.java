package com.brirerio.mod.recipe.workshop;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.util.GsonHelper;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;

/**
 * Holds an ingredient plus the minimum number of items its slot must contain. A count of zero
 * means the cell must be left empty.
 */
public final class CountedIngredient {
    public static final CountedIngredient EMPTY = new CountedIngredient(Ingredient.m_151265_(), 0);

    private final Ingredient ingredient;
    private final int count;

    public CountedIngredient(Ingredient ingredient, int count) {
        this.ingredient = ingredient;
        // Negative counts clamp to zero, which makes the ingredient empty rather than invalid.
        this.count = Math.max(0, count);
    }

    public Ingredient ingredient() {
        return ingredient;
    }

    public int count() {
        return count;
    }

    public boolean isEmpty() {
        return count <= 0;
    }

    public boolean test(ItemStack stack) {
        // An empty ingredient accepts only an empty slot. This is what forces grid cells outside
        // the pattern, and blank pattern cells, to stay clear.
        if (isEmpty()) return stack.m_41619_();
        // The stack size must reach the count: with count 3, a stack of 2 fails and a stack of 5
        // passes.
        return !stack.m_41619_() && ingredient.test(stack) && stack.m_41613_() >= count;
    }

    public static CountedIngredient fromJson(JsonElement element) {
        if (element == null || element.isJsonNull()) return EMPTY;
        if (element.isJsonObject()) {
            JsonObject original = element.getAsJsonObject();
            int count = GsonHelper.m_13824_(original, "count", 1);
            if (count < 1 || count > 64) {
                throw new JsonParseException("Machine workshop ingredient count must be between 1 and 64");
            }

            // The vanilla ingredient parser does not know the "count" field, so strip it from a copy
            JsonObject ingredientJson = original.deepCopy();
            ingredientJson.remove("count");
            Ingredient ingredient = Ingredient.m_43917_(ingredientJson);
            return new CountedIngredient(ingredient, count);
        }

        // Non-object forms, such as an array of alternatives, carry no count field and always need
        // exactly one item.
        return new CountedIngredient(Ingredient.m_43917_(element), 1);
    }

    public static CountedIngredient fromPacket(FriendlyByteBuf buf) {
        Ingredient ingredient = Ingredient.m_43940_(buf);
        int count = buf.m_130242_();
        // A count of zero or less becomes EMPTY, and the ingredient already read is dropped. An
        // empty cell written by the server reads back as EMPTY.
        return count <= 0 ? EMPTY : new CountedIngredient(ingredient, count);
    }

    public void write(FriendlyByteBuf buf) {
        this.ingredient.m_43923_(buf);
        buf.m_130130_(this.count);
    }
}
