// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.inventory;

import java.util.List;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.crafting.ShapedRecipe;
import net.minecraft.world.entity.player.StackedContents;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeInput;

public abstract class RecipeBookMenu<I extends RecipeInput, R extends Recipe<I>> extends AbstractContainerMenu {
    public RecipeBookMenu(MenuType<?> menuType, int containerId) {
        super(menuType, containerId);
    }

    /**
     * Recipe-book placement: returns the grid to the player, then puts one of each ingredient
     * (placeAll: as many sets as the inventory and stack sizes allow) into the grid, shaped recipes
     * keeping their shape from the top-left corner. Grid slots are the menu slots after the result slot.
     */
    public void handlePlacement(boolean placeAll, RecipeHolder<?> recipe, ServerPlayer player) {
        Inventory inventory = player.getInventory();
        // Minecraft stops the placement when the inventory cannot take back the grid's items,
        // while this stub returns them anyway through placeItemBackInInventory.
        for (int i = 0; i < getSize(); i++) {
            if (i == getResultSlotIndex() || !shouldMoveToInventory(i)) continue;
            Slot slot = getSlot(i);
            ItemStack stack = slot.getItem();
            if (!stack.isEmpty()) {
                inventory.placeItemBackInInventory(stack.copy());
                slot.set(ItemStack.EMPTY);
            }
        }
        clearCraftingContent();
        List<Ingredient> ingredients = recipe.value().getIngredients();
        int recipeWidth = recipe.value() instanceof ShapedRecipe shaped ? shaped.getWidth() : getGridWidth();
        int[] targets = new int[ingredients.size()];
        for (int n = 0; n < ingredients.size(); n++) {
            int gridIndex = (n % recipeWidth) + (n / recipeWidth) * getGridWidth();
            targets[n] = gridIndex >= getResultSlotIndex() ? gridIndex + 1 : gridIndex;
        }
        // Minecraft adds one set to a grid already holding the recipe and shows a ghost recipe
        // when no set fits, while this stub always clears the grid first and places nothing in
        // that case.
        int sets = placeAll ? 64 : 1;
        for (int set = 0; set < sets; set++) {
            // Takes one item per ingredient (found like the game does, through findSlotMatchingUnusedItem);
            // a set that cannot be completed is put back.
            List<int[]> takenFrom = new java.util.ArrayList<>();
            List<ItemStack> taken = new java.util.ArrayList<>();
            ItemStack[] placed = new ItemStack[ingredients.size()];
            boolean complete = true;
            for (int n = 0; n < ingredients.size() && complete; n++) {
                Ingredient ingredient = ingredients.get(n);
                if (ingredient.isEmpty()) continue;
                ItemStack inGrid = getSlot(targets[n]).getItem();
                ItemStack found = ItemStack.EMPTY;
                for (ItemStack candidate : inGrid.isEmpty() ? ingredient.getItems() : new ItemStack[] {inGrid}) {
                    int slot = inventory.findSlotMatchingUnusedItem(candidate);
                    if (slot < 0) continue;
                    ItemStack source = inventory.getItem(slot);
                    if (!ingredient.test(source)) continue;
                    if (!inGrid.isEmpty() && (!ItemStack.isSameItemSameComponents(inGrid, source) || inGrid.getCount() >= inGrid.getMaxStackSize())) continue;
                    found = source.split(1);
                    takenFrom.add(new int[] {slot});
                    taken.add(found);
                    break;
                }
                if (found.isEmpty()) complete = false;
                else placed[n] = found;
            }
            if (!complete) {
                for (int i = 0; i < taken.size(); i++) {
                    int slot = takenFrom.get(i)[0];
                    ItemStack back = inventory.getItem(slot);
                    if (back.isEmpty()) inventory.setItem(slot, taken.get(i));
                    else back.grow(taken.get(i).getCount());
                }
                break;
            }
            for (int n = 0; n < ingredients.size(); n++) {
                if (placed[n] == null) continue;
                Slot target = getSlot(targets[n]);
                if (target.getItem().isEmpty()) target.set(placed[n]);
                else target.getItem().grow(1);
            }
        }
        slotsChanged(getSlot(getResultSlotIndex() + 1).container);
    }

    public abstract void fillCraftSlotsStackedContents(StackedContents contents);

    public abstract void clearCraftingContent();

    public abstract boolean recipeMatches(RecipeHolder<R> recipe);

    public abstract int getResultSlotIndex();

    public abstract int getGridWidth();

    public abstract int getGridHeight();

    public abstract int getSize();

    public abstract RecipeBookType getRecipeBookType();

    public abstract boolean shouldMoveToInventory(int slot);
}
