/*
 * Builds EMI recipe-viewer entries: a machine workshop category filled from every workshop recipe,
 * plus crafting and netherite smithing previews made up for order-styled shields, banners, armor
 * and royal smelters, whose special crafting recipes expose no fixed ingredient grid. register
 * wraps each recipe in one of three nested EmiRecipe types, which store their inputs and outputs
 * up front and place slot widgets when EMI asks. Made-up previews get ids built from the source
 * recipe id plus the style's serialized name, so one source recipe can yield one entry per style.
 */
package com.brirerio.mod.integration.emi;

import com.brirerio.mod.item.MedievalArmorItem;
import com.brirerio.mod.item.workshop.RoyalSmelterBlockItem;
import com.brirerio.mod.npc.organization.OrderStyle;
import com.brirerio.mod.recipe.ModRecipes;
import com.brirerio.mod.recipe.OrderArmorCraftingRecipe;
import com.brirerio.mod.recipe.OrderBannerCraftingRecipe;
import com.brirerio.mod.recipe.OrderShieldCraftingRecipe;
import com.brirerio.mod.recipe.RoyalSmelterCraftingRecipe;
import com.brirerio.mod.recipe.workshop.CountedIngredient;
import com.brirerio.mod.recipe.workshop.MachineWorkshopRecipe;
import com.brirerio.mod.registry.ModBlocks;
import com.brirerio.mod.registry.ModItems;

import dev.emi.emi.api.EmiEntrypoint;
import dev.emi.emi.api.EmiPlugin;
import dev.emi.emi.api.EmiRegistry;
import dev.emi.emi.api.recipe.EmiRecipe;
import dev.emi.emi.api.recipe.EmiRecipeCategory;
import dev.emi.emi.api.recipe.VanillaEmiRecipeCategories;
import dev.emi.emi.api.render.EmiTexture;
import dev.emi.emi.api.stack.EmiIngredient;
import dev.emi.emi.api.stack.EmiStack;
import dev.emi.emi.api.widget.WidgetHolder;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;

@EmiEntrypoint
public final class BrireRioEmiPlugin implements EmiPlugin {
    /**
     * The machine workshop block serves as the category's icon, its simplified icon and its
     * registered workstation.
     */
    private static final EmiStack WORKSTATION = EmiStack.of(ModBlocks.MACHINE_WORKSHOP);
    public static final EmiRecipeCategory MACHINE_WORKSHOP = new EmiRecipeCategory(ResourceLocation.fromNamespaceAndPath("medieval-machinery", "machine_workshop"), WORKSTATION, WORKSTATION);

    @Override
    public void register(EmiRegistry registry) {
        registry.addCategory(MACHINE_WORKSHOP);
        registry.addWorkstation(MACHINE_WORKSHOP, WORKSTATION);

        // Workshop recipes are wrapped as they are. Grid size, counts and result are read from the
        // recipe itself.
        for (RecipeHolder<MachineWorkshopRecipe> workshopEntry : registry.getRecipeManager().getAllRecipesFor(ModRecipes.MACHINE_WORKSHOP_TYPE)) {
            MachineWorkshopRecipe workshop = workshopEntry.value();
            registry.addRecipe(new WorkshopEmiRecipe(workshop));
        }

        // Crafting recipes that match none of the four order recipe classes are not handled in
        // this loop.
        for (RecipeHolder<CraftingRecipe> entry : registry.getRecipeManager().getAllRecipesFor(RecipeType.CRAFTING)) {
            CraftingRecipe recipe = entry.value();
            if (recipe instanceof OrderShieldCraftingRecipe shield) {
                // Shield preview: a 2x1 row of a vanilla shield and the recipe's own style sigil,
                // giving four order shields of that style.
                registry.addRecipe(dynamic(syntheticId(shield.getId(), shield.getOrderStyle()), 2, 1, List.of(Ingredient.of(Items.SHIELD), Ingredient.of(ModItems.getOrderSigil(shield.getOrderStyle()))), shieldOutput(shield.getOrderStyle())));
            } else if (recipe instanceof OrderBannerCraftingRecipe banner) {
                // Reads the client level's registry access, so a client level must be loaded when
                // register runs.
                registry.addRecipe(dynamic(syntheticId(banner.getId(), banner.getOrderStyle()), 2, 1, List.of(Ingredient.of(Items.WHITE_BANNER), Ingredient.of(ModItems.getOrderSigil(banner.getOrderStyle()))), OrderBannerCraftingRecipe.createBanner(banner.getOrderStyle(), 16, Minecraft.getInstance().level.registryAccess())));
            } else if (recipe instanceof OrderArmorCraftingRecipe armor) {
                // One armor recipe yields a crafting preview and a netherite smithing preview for
                // every style except NONE.
                for (OrderStyle style : OrderStyle.values()) {
                    if (style == OrderStyle.NONE) continue;
                    registry.addRecipe(armorRecipe(armor, style));
                    registry.addRecipe(armorSmithingRecipe(armor, style));
                }
            } else if (recipe instanceof RoyalSmelterCraftingRecipe smelter) {
                for (OrderStyle style : OrderStyle.values()) {
                    if (style == OrderStyle.NONE) continue;
                    ResourceLocation id = syntheticId(smelter.getId(), style);
                    // Smelter preview: a blast furnace beside the style's sigil, showing a preview
                    // item of the royal smelter for that style.
                    registry.addRecipe(dynamic(id, 2, 1, List.of(Ingredient.of(Items.BLAST_FURNACE), Ingredient.of(ModItems.getOrderSigil(style))), RoyalSmelterBlockItem.createPreview(ModBlocks.ROYAL_SMELTER, style)));
                }
            }
        }
    }

    private static EmiRecipe armorSmithingRecipe(OrderArmorCraftingRecipe recipe, OrderStyle style) {
        ItemStack base = recipe.createPreviewOutput(style);
        ItemStack upgraded = MedievalArmorItem.upgradeToNetherite(base);
        // The "emi_netherite_" path keeps this id apart from the crafting preview's "emi_" id made
        // by syntheticId for the same recipe and style.
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath(recipe.getId().getNamespace(), "/" + recipe.getId().getPath() + "/emi_netherite_" + style.getSerializedName());
        return new ArmorSmithingEmiRecipe(id, base, upgraded);
    }

    private static EmiRecipe armorRecipe(OrderArmorCraftingRecipe recipe, OrderStyle style) {
        ArmorItem.Type type = recipe.getArmorType();
        // Helmets and boots fit in two rows. Every other type, BODY included, uses three.
        int h = type == ArmorItem.Type.HELMET || type == ArmorItem.Type.BOOTS ? 2 : 3;
        // General recipes show diamonds and the rest show iron ingots.
        Ingredient material = Ingredient.of(recipe.isGeneralRecipe() ? Items.DIAMOND : Items.IRON_INGOT);
        Ingredient sigil = Ingredient.of(ModItems.getOrderSigil(style));
        List<Ingredient> slots = new ArrayList<>();
        boolean sigilPlaced = false;
        // Slots are filled row-major, giving 3*h entries, which matches the x + y * width lookup
        // in DynamicCraftingEmiRecipe.addWidgets.
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < 3; x++) {
                boolean occupied = switch (type) {
                    // Helmet: full top row and both side cells of row two. With the sigil at (1,0)
                    // this gives [M,S,M, M,empty,M].
                    case HELMET -> y == 0 || (y == 1 && (x == 0 || x == 2));
                    case CHESTPLATE -> (y == 0 && (x == 0 || x == 2)) || y == 1 || y == 2;
                    case LEGGINGS -> y == 0 || ((y == 1 || y == 2) && (x == 0 || x == 2));
                    case BOOTS -> (y == 0 || y == 1) && (x == 0 || x == 2);
                    // BODY occupies no cell, so its preview is nine empty slots.
                    case BODY -> false;
                };
                if (!occupied) slots.add(Ingredient.EMPTY);
                else {
                    // At most one sigil is placed, guarded by sigilPlaced. Chestplates take it at
                    // the centre (1,1), boots at top-left (0,0), and all other types at top-middle
                    // (1,0). Each occupied cell that is not chosen gets the material.
                    boolean preferred = !sigilPlaced && ((type == ArmorItem.Type.CHESTPLATE && x == 1 && y == 1) || (type == ArmorItem.Type.BOOTS && x == 0 && y == 0) || (type != ArmorItem.Type.CHESTPLATE && type != ArmorItem.Type.BOOTS && x == 1 && y == 0));
                    slots.add(preferred ? sigil : material);
                    if (preferred) sigilPlaced = true;
                }
            }
        }
        ResourceLocation id = syntheticId(recipe.getId(), style);
        return dynamic(id, 3, h, slots, recipe.createPreviewOutput(style));
    }

    private static ResourceLocation syntheticId(ResourceLocation base, OrderStyle style) {
        // Example: base "mod:order_shield" with a style whose serialized name is "x" gives
        // "mod:/order_shield/emi_x".
        return ResourceLocation.fromNamespaceAndPath(base.getNamespace(), "/" + base.getPath() + "/emi_" + style.getSerializedName());
    }

    /**
     * Combines the sigils of all styles except NONE into a single ingredient that accepts any of
     * them.
     */
    private static Ingredient allSigils() {
        List<Item> items = new ArrayList<>();
        for (OrderStyle style : OrderStyle.values()) if (style != OrderStyle.NONE) items.add(ModItems.getOrderSigil(style));
        return Ingredient.of(items.toArray(new Item[0]));
    }

    private static ItemStack shieldOutput(OrderStyle style) {
        ItemStack stack = new ItemStack(ModItems.getOrderShield(style));
        // Shield previews always show a stack of four.
        stack.setCount(4);
        return stack;
    }

    private static EmiRecipe dynamic(ResourceLocation id, int width, int height, List<Ingredient> slots, ItemStack output) {
        return new DynamicCraftingEmiRecipe(id, width, height, slots, output);
    }

    private static final class DynamicCraftingEmiRecipe implements EmiRecipe {
        private final ResourceLocation id;
        private final int width, height;
        private final List<EmiIngredient> slotIngredients;
        private final List<EmiIngredient> inputs;
        private final List<EmiStack> outputs;
        private DynamicCraftingEmiRecipe(ResourceLocation id, int width, int height, List<Ingredient> slots, ItemStack output) {
            // slotIngredients keeps empty placeholders so that grid positions survive. inputs
            // drops them, so only real items count as recipe inputs.
            this.id = id; this.width = width; this.height = height; this.slotIngredients = new ArrayList<>(); this.inputs = new ArrayList<>();
            for (Ingredient ingredient : slots) {
                EmiIngredient emi = ingredient.isEmpty() ? EmiStack.EMPTY : EmiIngredient.of(ingredient);
                slotIngredients.add(emi);
                if (!ingredient.isEmpty()) inputs.add(emi);
            }
            this.outputs = List.of(EmiStack.of(output));
        }
        @Override public EmiRecipeCategory getCategory() { return VanillaEmiRecipeCategories.CRAFTING; }
        @Override public ResourceLocation getId() { return id; }
        @Override public List<EmiIngredient> getInputs() { return inputs; }
        @Override public List<EmiStack> getOutputs() { return outputs; }
        /**
         * 54 pixels is exactly three 18-pixel slot rows.
         */
        @Override public int getDisplayWidth() { return 118; }
        @Override public int getDisplayHeight() { return 54; }
        @Override public void addWidgets(WidgetHolder widgets) {
            // Centres smaller grids inside the 3x3 area. A 2x1 shield grid gets ox=9 and oy=18, so
            // its slots sit at (9,18) and (27,18).
            int ox = (3 - width) * 9, oy = (3 - height) * 9;
            for (int y = 0; y < height; y++) for (int x = 0; x < width; x++) {
                EmiIngredient ingredient = slotIngredients.get(x + y * width);
                widgets.addSlot(ingredient, ox + x * 18, oy + y * 18).recipeContext(this);
            }
            // The arrow and the output sit at y=18, level with the middle row of the grid.
            widgets.addTexture(EmiTexture.EMPTY_ARROW, 60, 18);
            widgets.addSlot(outputs.get(0), 92, 18).recipeContext(this);
        }
    }

    private static final class ArmorSmithingEmiRecipe implements EmiRecipe {
        private final ResourceLocation id; private final List<EmiIngredient> inputs; private final List<EmiStack> outputs;
        private ArmorSmithingEmiRecipe(ResourceLocation id, ItemStack base, ItemStack output) {
            // The input order is template, base armor, ingot. addWidgets reads indices 0 to 2 in
            // that order.
            this.id = id; this.inputs = List.of(EmiStack.of(Items.NETHERITE_UPGRADE_SMITHING_TEMPLATE), EmiStack.of(base), EmiStack.of(Items.NETHERITE_INGOT));
            this.outputs = List.of(EmiStack.of(output));
        }
        @Override public EmiRecipeCategory getCategory() { return VanillaEmiRecipeCategories.SMITHING; }
        @Override public ResourceLocation getId() { return id; }
        @Override public List<EmiIngredient> getInputs() { return inputs; }
        @Override public List<EmiStack> getOutputs() { return outputs; }
        @Override public int getDisplayWidth() { return 125; }
        @Override public int getDisplayHeight() { return 26; }
        @Override public void addWidgets(WidgetHolder widgets) {
            widgets.addSlot(inputs.get(0), 0, 4).recipeContext(this);
            widgets.addSlot(inputs.get(1), 18, 4).recipeContext(this);
            widgets.addSlot(inputs.get(2), 36, 4).recipeContext(this);
            widgets.addTexture(EmiTexture.EMPTY_ARROW, 62, 4);
            widgets.addSlot(outputs.get(0), 98, 4).recipeContext(this);
        }
    }

    private static final class WorkshopEmiRecipe implements EmiRecipe {
        /**
         * The workshop grid is four cells square, each 18 pixels wide.
         */
        private static final int GRID = 4, SLOT = 18;
        private final MachineWorkshopRecipe recipe;
        private final List<EmiIngredient> inputs = new ArrayList<>();
        private final List<EmiStack> outputs;

        private WorkshopEmiRecipe(MachineWorkshopRecipe recipe) {
            this.recipe = recipe;
            // inputs holds only non-empty ingredients, in list order. addWidgets relies on this by
            // advancing its index only for non-empty cells.
            for (CountedIngredient counted : recipe.getCountedIngredients()) if (!counted.isEmpty()) inputs.add(toEmi(counted.ingredient(), counted.count()));
            this.outputs = List.of(EmiStack.of(recipe.getResultStack()));
        }

        @Override public EmiRecipeCategory getCategory() { return MACHINE_WORKSHOP; }
        @Override public ResourceLocation getId() { return recipe.getId(); }
        @Override public List<EmiIngredient> getInputs() { return inputs; }
        @Override public List<EmiStack> getOutputs() { return outputs; }
        @Override public int getDisplayWidth() { return 136; }
        @Override public int getDisplayHeight() { return 72; }

        @Override
        public void addWidgets(WidgetHolder widgets) {
            int w = recipe.getRecipeWidth();
            int h = recipe.getRecipeHeight();
            // Integer division puts odd gaps toward the top-left. A width of 3 gives ox=0, and a
            // width of 2 gives ox=1.
            int ox = (GRID - w) / 2;
            int oy = (GRID - h) / 2;
            int index = 0;
            List<CountedIngredient> counted = recipe.getCountedIngredients();
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    // The counted list must hold at least w*h row-major entries, or this lookup
                    // throws.
                    CountedIngredient ingredient = counted.get(x + y * w);
                    int sx = (x + ox) * SLOT;
                    int sy = (y + oy) * SLOT;
                    // Empty cells still draw a blank slot so the grid shape stays visible, but
                    // they get no recipe context and use no inputs entry.
                    if (ingredient.isEmpty()) widgets.addSlot(EmiStack.EMPTY, sx, sy);
                    else widgets.addSlot(inputs.get(index++), sx, sy).recipeContext(this);
                }
            }
            // (72 - 18) / 2 = 27 centres the arrow and the output vertically beside the 72-pixel
            // grid.
            widgets.addTexture(EmiTexture.EMPTY_ARROW, 78, 27);
            widgets.addSlot(outputs.get(0), 112, 27).recipeContext(this);
        }

        private static EmiIngredient toEmi(Ingredient ingredient, int count) {
            List<EmiStack> stacks = new ArrayList<>();
            // Each match is copied before its count is set, so the ingredient's own stacks stay
            // unchanged. For example, two matching items with count 3 become two alternatives of 3
            // each.
            for (ItemStack matching : ingredient.getItems()) {
                ItemStack stack = matching.copy();
                stack.setCount(count);
                stacks.add(EmiStack.of(stack));
            }
            return EmiIngredient.of(stacks);
        }
    }
}
