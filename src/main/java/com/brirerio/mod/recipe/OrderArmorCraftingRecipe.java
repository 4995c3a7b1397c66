/*
 * Builds a shaped armor recipe from a recipe id, with the shape, output item and material all
 * derived from the id's path. A general_ prefix selects diamond and the general armor items,
 * otherwise iron ingots and the order items. The _helmet, _chestplate, _leggings or _boots ending
 * selects the shape, and an optional trailing order style name limits which sigil is accepted. The
 * inherited ShapedRecipe state receives only a preview pattern and output from static helpers,
 * while matches and assemble run their own scan, which requires exactly one order sigil on one of
 * the pattern's cells, and the crafted piece is built from that sigil.
 */
package com.brirerio.mod.recipe;

import com.brirerio.mod.item.MedievalArmorItem;
import com.brirerio.mod.item.OrderSigilItem;
import com.brirerio.mod.npc.organization.OrderStyle;
import com.brirerio.mod.registry.ModItems;

import java.util.Optional;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingBookCategory;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.ShapedRecipe;
import net.minecraft.world.item.crafting.ShapedRecipePattern;
import net.minecraft.world.level.Level;

public final class OrderArmorCraftingRecipe extends ShapedRecipe {
    private final ResourceLocation id;
    /**
     * True when the path, minus any style suffix, starts with general_; selects diamond over iron
     * ingot and the general output items.
     */
    private final boolean general;
    /**
     * NONE accepts any order sigil; any other value accepts only sigils of that style.
     */
    private final OrderStyle variant;
    /**
     * Decides both the cell mask in occupied and the pattern height in shapeHeight.
     */
    private final ArmorItem.Type armorType;

    public ResourceLocation getId() {
        return id;
    }

    /**
     * The super call can use only static helpers, so they parse the id again; an id with no
     * armor-type ending throws from typeFromId during that call.
     */
    public OrderArmorCraftingRecipe(ResourceLocation id, CraftingBookCategory category) {
        super(recipeGroup(id), category,
            new ShapedRecipePattern(3, previewHeight(id), previewIngredients(id), Optional.empty()),
            previewOutput(id));
        this.id = id;
        this.variant = variantFromId(id);
        // Removes the namespace prefix that recipeGroup adds, leaving the path without any style
        // suffix, so a trailing style name does not hide the armor-type ending.
        String path = recipeGroup(id).substring("medieval-machinery:".length());
        this.general = path.startsWith("general_");
        if (path.endsWith("_helmet")) {
            this.armorType = ArmorItem.Type.HELMET;
        } else if (path.endsWith("_chestplate")) {
            this.armorType = ArmorItem.Type.CHESTPLATE;
        } else if (path.endsWith("_leggings")) {
            this.armorType = ArmorItem.Type.LEGGINGS;
        } else if (path.endsWith("_boots")) {
            this.armorType = ArmorItem.Type.BOOTS;
        } else {
            throw new IllegalArgumentException("Unsupported Medieval Machinery armor recipe id: " + id);
        }
    }

    public OrderStyle getVariant() {
        return variant;
    }

    /**
     * Tests every style except NONE against the path ending; the first match in declaration order
     * wins, and no match gives NONE.
     */
    private static OrderStyle variantFromId(ResourceLocation id) {
        String path = id.getPath();
        for (OrderStyle style : OrderStyle.values()) {
            if (style != OrderStyle.NONE && path.endsWith("_" + style.getSerializedName())) {
                return style;
            }
        }
        return OrderStyle.NONE;
    }

    /**
     * Uses the same suffix test as variantFromId, so every style variant of one piece shares a
     * group, e.g. order_boots followed by _ and a style name gives medieval-machinery:order_boots.
     */
    private static String recipeGroup(ResourceLocation id) {
        String path = id.getPath();
        for (OrderStyle style : OrderStyle.values()) {
            if (style != OrderStyle.NONE && path.endsWith("_" + style.getSerializedName())) {
                return "medieval-machinery:" + path.substring(0, path.length() - style.getSerializedName().length() - 1);
            }
        }
        return "medieval-machinery:" + path;
    }

    public ArmorItem.Type getArmorType() {
        return armorType;
    }

    public boolean isGeneralRecipe() {
        return general;
    }

    /**
     * Builds the armor item from a fresh sigil of the given style, for display only.
     */
    public ItemStack createPreviewOutput(OrderStyle style) {
        ItemStack sigil = new ItemStack(ModItems.getOrderSigil(style));
        return MedievalArmorItem.createFromSigil((MedievalArmorItem) outputItem(), sigil);
    }

    @Override
    public boolean matches(CraftingInput inventory, Level world) {
        // Rejects grids smaller than the 3x2 helmet and boots shape; for taller shapes the y loop
        // runs zero times when the grid is shorter than shapeHeight.
        if (inventory.width() < 3 || inventory.height() < 2) return false;
        Item material = general ? Items.DIAMOND : Items.IRON_INGOT;

        // Tries every placement of the 3-wide pattern; e.g. a 3x3 grid with a 2-tall helmet tests
        // the offsets (0,0) and (0,1).
        for (int y = 0; y <= inventory.height() - shapeHeight(); y++) {
            for (int x = 0; x <= inventory.width() - 3; x++) {
                MatchResult result = matchesAt(inventory, material, x, y);
                if (result.matches && result.sigilFound) return true;
            }
        }
        return false;
    }

    /**
     * Walks the whole grid. Cells outside the pattern at this offset must be empty, and pattern
     * cells must hold the material or the one allowed sigil. An empty pattern cell also fails,
     * because an empty stack is neither the material nor a sigil.
     */
    private MatchResult matchesAt(CraftingInput inv, Item material, int offsetX, int offsetY) {
        boolean sigil = false;
        for (int y = 0; y < inv.height(); y++) {
            for (int x = 0; x < inv.width(); x++) {
                ItemStack stack = inv.getItem(x + y * inv.width());
                int recipeX = x - offsetX;
                int recipeY = y - offsetY;
                boolean occupied = recipeX >= 0 && recipeX < 3 && recipeY >= 0 && recipeY < shapeHeight() && occupied(recipeX, recipeY);
                if (!occupied) {
                    if (!stack.isEmpty()) return new MatchResult(false, false);
                    continue;
                }
                if (stack.is(material)) continue;
                // A second sigil, a sigil of the wrong style when variant is set, or any other
                // item ends the match at this offset.
                if (sigil || !(stack.getItem() instanceof OrderSigilItem orderSigil)
                    || variant != OrderStyle.NONE && orderSigil.getOrderStyle() != variant) {
                    return new MatchResult(false, false);
                }
                sigil = true;
            }
        }
        // Both flags equal whether a sigil was seen, so a pattern filled only with material does
        // not match.
        return new MatchResult(sigil, sigil);
    }

    private record MatchResult(boolean matches, boolean sigilFound) {
    }

    private boolean occupied(int x, int y) {
        return occupied(armorType, x, y);
    }

    /**
     * Cell masks for the 3-wide pattern, with row y counted from the top. Helmet covers row 0 and
     * the outer cells of row 1. Chestplate covers the outer cells of row 0 and all of rows 1 and
     * 2. Leggings cover row 0 and the outer cells of rows 1 and 2. Boots cover the outer cells of
     * rows 0 and 1.
     */
    private static boolean occupied(ArmorItem.Type type, int x, int y) {
        return switch (type) {
            case HELMET -> y == 0 || y == 1 && (x == 0 || x == 2);
            case CHESTPLATE -> (y == 0 && (x == 0 || x == 2)) || y == 1 || y == 2;
            case LEGGINGS -> y == 0 || (y == 1 || y == 2) && (x == 0 || x == 2);
            case BOOTS -> (y == 0 || y == 1) && (x == 0 || x == 2);
            default -> throw new IllegalArgumentException("Body armor is not supported by order armor recipes");
        };
    }

    private int shapeHeight() {
        return armorType == ArmorItem.Type.HELMET || armorType == ArmorItem.Type.BOOTS ? 2 : 3;
    }

    @Override
    public ItemStack assemble(CraftingInput inventory, HolderLookup.Provider registryManager) {
        // Takes the first sigil in slot order; matches guarantees exactly one, but a direct call
        // on a grid without a sigil passes EMPTY to createFromSigil.
        ItemStack sigil = ItemStack.EMPTY;
        for (int i = 0; i < inventory.size(); i++) {
            ItemStack stack = inventory.getItem(i);
            if (stack.getItem() instanceof OrderSigilItem) {
                sigil = stack;
                break;
            }
        }
        MedievalArmorItem output = (MedievalArmorItem) outputItem();
        return MedievalArmorItem.createFromSigil(output, sigil);
    }

    /**
     * Builds the recipe-book grid, with every occupied cell showing the material except one cell
     * showing any of the listed sigils.
     */
    private static NonNullList<Ingredient> previewIngredients(ResourceLocation id) {
        ArmorItem.Type type = typeFromId(id);
        boolean general = id.getPath().startsWith("general_");
        int height = previewHeight(id);
        NonNullList<Ingredient> display = NonNullList.withSize(3 * height, Ingredient.EMPTY);
        Ingredient material = Ingredient.of(general ? Items.DIAMOND : Items.IRON_INGOT);
        Ingredient sigils = Ingredient.of(
            ModItems.ORDER_SIGIL_GOLD,
            ModItems.ORDER_SIGIL_COPPER,
            ModItems.ORDER_SIGIL_IRON,
            ModItems.ORDER_SIGIL_DIAMOND,
            ModItems.ORDER_SIGIL_REDSTONE,
            ModItems.ORDER_SIGIL_AMETHYST,
            ModItems.ORDER_SIGIL_LAPIS,
            ModItems.ORDER_SIGIL_EMERALD,
            ModItems.ORDER_SIGIL_QUARTZ,
            ModItems.ORDER_SIGIL_COAL,
            ModItems.ORDER_SIGIL_NETHERITE);
        boolean placedSigil = false;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < 3; x++) {
                if (!occupied(type, x, y)) continue;
                // The sigil goes in the top-row center, or in the center cell for chestplates,
                // whose top-row center is empty; e.g. for leggings, cell (1,0) gets sigils and the
                // other six occupied cells get the material.
                boolean preferred = !placedSigil && ((type == ArmorItem.Type.CHESTPLATE && x == 1 && y == 1)
                    || (type != ArmorItem.Type.CHESTPLATE && x == 1 && y == 0));
                display.set(x + y * 3, preferred ? sigils : material);
                placedSigil = placedSigil || preferred;
            }
        }
        // Fallback for boots, whose pattern has no middle column, so the first occupied cell,
        // index 0 at (0,0), shows the sigils.
        if (!placedSigil) {
            for (int i = 0; i < display.size(); i++) {
                if (!display.get(i).isEmpty()) {
                    display.set(i, sigils);
                    break;
                }
            }
        }
        return display;
    }

    private static ArmorItem.Type typeFromId(ResourceLocation id) {
        String path = recipeGroup(id);
        if (path.endsWith("_helmet")) return ArmorItem.Type.HELMET;
        if (path.endsWith("_chestplate")) return ArmorItem.Type.CHESTPLATE;
        if (path.endsWith("_leggings")) return ArmorItem.Type.LEGGINGS;
        if (path.endsWith("_boots")) return ArmorItem.Type.BOOTS;
        throw new IllegalArgumentException("Unsupported armor recipe: " + id);
    }

    /**
     * Two rows for helmets and boots, three otherwise; this must agree with shapeHeight, which
     * matches relies on.
     */
    private static int previewHeight(ResourceLocation id) {
        ArmorItem.Type type = typeFromId(id);
        return type == ArmorItem.Type.HELMET || type == ArmorItem.Type.BOOTS ? 2 : 3;
    }

    /**
     * When variant is NONE the preview uses a gold sigil, the same choice getResultItem makes.
     */
    private static ItemStack previewOutput(ResourceLocation id) {
        boolean general = id.getPath().startsWith("general_");
        return MedievalArmorItem.createFromSigil(
            switch (typeFromId(id)) {
                case HELMET -> general ? ModItems.GENERAL_HELMET : ModItems.ORDER_HELMET;
                case CHESTPLATE -> general ? ModItems.GENERAL_CHESTPLATE : ModItems.ORDER_CHESTPLATE;
                case LEGGINGS -> general ? ModItems.GENERAL_LEGGINGS : ModItems.ORDER_LEGGINGS;
                case BOOTS -> general ? ModItems.GENERAL_BOOTS : ModItems.ORDER_BOOTS;
                default -> throw new IllegalArgumentException("Body armor is not supported by order armor recipes");
            },
            new ItemStack(ModItems.getOrderSigil(variantFromId(id) == OrderStyle.NONE ? OrderStyle.GOLD : variantFromId(id))));
    }

    @Override
    public boolean isSpecial() {
        return false;
    }

    @Override
    public boolean canCraftInDimensions(int width, int height) {
        // Uses the real pattern height rather than the fixed 2-row minimum checked in matches.
        return width >= 3 && height >= shapeHeight();
    }

    @Override
    public ItemStack getResultItem(HolderLookup.Provider registryManager) {
        return createPreviewOutput(variant == OrderStyle.NONE ? OrderStyle.GOLD : variant);
    }

    /**
     * The same item choice as previewOutput, but taken from the parsed fields instead of the id.
     */
    private Item outputItem() {
        if (general) {
            return switch (armorType) {
                case HELMET -> ModItems.GENERAL_HELMET;
                case CHESTPLATE -> ModItems.GENERAL_CHESTPLATE;
                case LEGGINGS -> ModItems.GENERAL_LEGGINGS;
                case BOOTS -> ModItems.GENERAL_BOOTS;
                default -> throw new IllegalArgumentException("Body armor is not supported by order armor recipes");
            };
        }
        return switch (armorType) {
            case HELMET -> ModItems.ORDER_HELMET;
            case CHESTPLATE -> ModItems.ORDER_CHESTPLATE;
            case LEGGINGS -> ModItems.ORDER_LEGGINGS;
            case BOOTS -> ModItems.ORDER_BOOTS;
            default -> throw new IllegalArgumentException("Body armor is not supported by order armor recipes");
        };
    }

    @Override
    public RecipeSerializer<?> getSerializer() {
        return ModRecipes.ORDER_ARMOR_CRAFTING;
    }

}
