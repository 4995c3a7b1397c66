/*
 * Pairs a vanilla Ingredient with a required stack size for workshop recipes, read from recipe
 * JSON through fromJson or CODEC and carried over the network by write and fromPacket. A JSON
 * object may carry a "count" field from 1 to 64, which is removed before the rest goes to the
 * vanilla ingredient codec; any other element counts as one. A count of zero marks an empty slot
 * that matches only an empty stack.
 */
package com.brirerio.mod.recipe.workshop;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.Dynamic;
import com.mojang.serialization.JsonOps;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.util.GsonHelper;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;

public final class CountedIngredient {
    /**
     * With count 0, isEmpty is true, so test accepts only empty stacks.
     */
    public static final CountedIngredient EMPTY = new CountedIngredient(Ingredient.EMPTY, 0);

    private final Ingredient ingredient;
    private final int count;

    /**
     * The recipe-file format that fromJson reads, so a parse error is reported as a DataResult.
     */
    public static final Codec<CountedIngredient> CODEC = Codec.PASSTHROUGH.comapFlatMap(
            dynamic -> {
                try {
                    // Converts the dynamic to Gson JSON for fromJson; any runtime exception,
                    // including the range check and parse failures, becomes a DataResult error
                    // instead of propagating.
                    return DataResult.success(fromJson(dynamic.convert(JsonOps.INSTANCE).getValue()));
                } catch (RuntimeException ex) {
                    return DataResult.error(ex::getMessage);
                }
            },
            counted -> new Dynamic<>(JsonOps.INSTANCE, toJson(counted)));

    public CountedIngredient(Ingredient ingredient, int count) {
        this.ingredient = ingredient;
        // Negative counts clamp to 0, which makes the instance empty; for example, -3 becomes 0.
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
        if (isEmpty()) return stack.isEmpty();
        // The stack must hold at least count items: with count 4, a matching stack of 3 fails and
        // a stack of 5 passes.
        return !stack.isEmpty() && ingredient.test(stack) && stack.getCount() >= count;
    }

    public static CountedIngredient fromJson(JsonElement element) {
        // Missing or JSON-null input yields EMPTY rather than an error.
        if (element == null || element.isJsonNull()) return EMPTY;
        if (element.isJsonObject()) {
            JsonObject original = element.getAsJsonObject();
            // Defaults to 1 when the "count" field is absent.
            int count = GsonHelper.getAsInt(original, "count", 1);
            if (count < 1 || count > 64) {
                throw new JsonParseException("Machine workshop ingredient count must be between 1 and 64");
            }

            // The vanilla ingredient parser does not know the "count" field, so strip it from a copy
            JsonObject ingredientJson = original.deepCopy();
            ingredientJson.remove("count");
            Ingredient ingredient = parseIngredient(ingredientJson);
            return new CountedIngredient(ingredient, count);
        }

        // Non-object elements, such as an array of alternatives, have no count field and always
        // count as one.
        return new CountedIngredient(parseIngredient(element), 1);
    }

    public static CountedIngredient fromPacket(RegistryFriendlyByteBuf buf) {
        Ingredient ingredient = Ingredient.CONTENTS_STREAM_CODEC.decode(buf);
        int count = buf.readVarInt();
        // Zero or negative counts decode to the shared EMPTY instance, and the decoded ingredient
        // is dropped.
        return count <= 0 ? EMPTY : new CountedIngredient(ingredient, count);
    }

    public void write(RegistryFriendlyByteBuf buf) {
        // Field order must match fromPacket: ingredient first, then the varint count.
        Ingredient.CONTENTS_STREAM_CODEC.encode(buf, this.ingredient);
        buf.writeVarInt(this.count);
    }

    private static Ingredient parseIngredient(JsonElement json) {
        // Codec failures are rethrown as JsonParseException, which CODEC turns into a DataResult
        // error.
        return Ingredient.CODEC.parse(JsonOps.INSTANCE, json).getOrThrow(JsonParseException::new);
    }

    /**
     * Writes what fromJson reads: an object ingredient gets its "count" field; a list of
     * alternatives carries none, as fromJson reads it.
     */
    private static JsonElement toJson(CountedIngredient counted) {
        JsonElement json = Ingredient.CODEC.encodeStart(JsonOps.INSTANCE, counted.ingredient)
                .getOrThrow(JsonParseException::new);
        if (!json.isJsonObject()) return json;
        // Adds "count" to a copy, so the encoder's tree is left unchanged.
        JsonObject object = json.getAsJsonObject().deepCopy();
        object.addProperty("count", counted.count);
        return object;
    }
}
