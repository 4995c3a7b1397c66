/*
 * Holds the mod's recipe serializers and its one custom recipe type in static fields that stay
 * null until register runs. register first registers the machine workshop type, then every
 * serializer under the mod's namespace, and logs only after both steps. ArmorStyleCycleRecipe,
 * MedievalArmorSmithingRecipe and OrderArmorCraftingRecipe return these fields from getSerializer,
 * so register must run before any of those recipes is serialized or looked up.
 */
package com.brirerio.mod.recipe;

import com.brirerio.mod.BrireRioCore;
import com.brirerio.mod.recipe.workshop.MachineWorkshopRecipe;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SimpleCraftingRecipeSerializer;

public final class ModRecipes {
    /**
     * Each field is assigned the value returned by Registry.register, which is the registered
     * object itself.
     */
    public static RecipeSerializer<ArmorStyleCycleRecipe> ARMOR_STYLE_CYCLE;
    public static RecipeSerializer<MedievalArmorSmithingRecipe> MEDIEVAL_ARMOR_SMITHING;

    /**
     * The only custom recipe type here; the shown recipe classes take their type from their
     * vanilla base class or interface.
     */
    public static RecipeType<MachineWorkshopRecipe> MACHINE_WORKSHOP_TYPE;
    public static RecipeSerializer<MachineWorkshopRecipe> MACHINE_WORKSHOP_SHAPED;
    public static RecipeSerializer<PotionPayloadFillingRecipe> POTION_PAYLOAD_FILLING;
    public static RecipeSerializer<RoyalSmelterCraftingRecipe> ROYAL_SMELTER_CRAFTING;
    public static RecipeSerializer<OrderArmorCraftingRecipe> ORDER_ARMOR_CRAFTING;
    public static RecipeSerializer<OrderBannerCraftingRecipe> ORDER_BANNER_CRAFTING;
    public static RecipeSerializer<OrderShieldCraftingRecipe> ORDER_SHIELD_CRAFTING;

    private ModRecipes() {
    }

    public static void register() {
        registerTypes();
        registerSerializers();
        BrireRioCore.LOGGER.info("Registering recipes for Medieval Machinery");
    }

    public static void registerTypes() {
        // An anonymous RecipeType whose only override is toString, giving a readable name; the
        // registry key itself comes from BrireRioCore.id.
        MACHINE_WORKSHOP_TYPE = Registry.register(
            BuiltInRegistries.RECIPE_TYPE,
            BrireRioCore.id("machine_workshop"),
            new RecipeType<MachineWorkshopRecipe>() {
                @Override
                public String toString() {
                    // The namespace is written out literally here, the same prefix
                    // OrderArmorCraftingRecipe uses for its recipe group.
                    return "medieval-machinery:machine_workshop";
                }
            });
    }

    public static void registerSerializers() {
        // SimpleCraftingRecipeSerializer builds each recipe from its crafting book category alone,
        // which fits a constructor that takes only that argument.
        ARMOR_STYLE_CYCLE = Registry.register(
            BuiltInRegistries.RECIPE_SERIALIZER,
            BrireRioCore.id("armor_style_cycle"),
            new SimpleCraftingRecipeSerializer<>(ArmorStyleCycleRecipe::new));
        // Smithing reuses the serializer's shared singleton, while most other serializers here are
        // created fresh for their registration.
        MEDIEVAL_ARMOR_SMITHING = Registry.register(
            BuiltInRegistries.RECIPE_SERIALIZER,
            BrireRioCore.id("medieval_armor_smithing"),
            MedievalArmorSmithingRecipe.Serializer.INSTANCE);
        MACHINE_WORKSHOP_SHAPED = Registry.register(
            BuiltInRegistries.RECIPE_SERIALIZER,
            BrireRioCore.id("machine_workshop_shaped"),
            new MachineWorkshopRecipe.Serializer());
        POTION_PAYLOAD_FILLING = Registry.register(
            BuiltInRegistries.RECIPE_SERIALIZER,
            BrireRioCore.id("potion_payload_filling"),
            new SimpleCraftingRecipeSerializer<>(PotionPayloadFillingRecipe::new));
        ROYAL_SMELTER_CRAFTING = Registry.register(
            BuiltInRegistries.RECIPE_SERIALIZER,
            BrireRioCore.id("royal_smelter_crafting"),
            new RoyalSmelterRecipeSerializer());
        ORDER_ARMOR_CRAFTING = Registry.register(
            BuiltInRegistries.RECIPE_SERIALIZER,
            BrireRioCore.id("order_armor_crafting"),
            new OrderArmorRecipeSerializer());
        ORDER_BANNER_CRAFTING = Registry.register(
            BuiltInRegistries.RECIPE_SERIALIZER,
            BrireRioCore.id("order_banner_crafting"),
            new OrderBannerRecipeSerializer());
        ORDER_SHIELD_CRAFTING = Registry.register(
            BuiltInRegistries.RECIPE_SERIALIZER,
            BrireRioCore.id("order_shield_crafting"),
            new OrderShieldRecipeSerializer());
    }
}
