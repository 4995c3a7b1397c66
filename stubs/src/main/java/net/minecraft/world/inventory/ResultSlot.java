// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.inventory;

import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.RecipeType;

public class ResultSlot extends Slot {
    private final CraftingContainer craftSlots;
    private final Player player;
    private int removeCount;

    public ResultSlot(Player player, CraftingContainer craftSlots, Container container, int slot, int x, int y) {
        super(container, slot, x, y);
        this.player = player;
        this.craftSlots = craftSlots;
    }

    @Override
    public boolean mayPlace(ItemStack stack) {
        return false;
    }

    @Override
    public ItemStack remove(int amount) {
        if (hasItem()) removeCount += Math.min(amount, getItem().getCount());
        return super.remove(amount);
    }

    @Override
    protected void onQuickCraft(ItemStack stack, int amount) {
        removeCount += amount;
        checkTakeAchievements(stack);
    }

    @Override
    protected void checkTakeAchievements(ItemStack stack) {
        if (removeCount > 0) stack.onCraftedBy(player.level(), player, removeCount);
        if (container instanceof RecipeCraftingHolder holder) holder.awardUsedRecipes(player, craftSlots.getItems());
        removeCount = 0;
    }

    /** Takes one of each ingredient from the grid and puts back the recipe's remainders. */
    @Override
    public void onTake(Player player, ItemStack stack) {
        checkTakeAchievements(stack);
        CraftingInput.Positioned positioned = craftSlots.asPositionedCraftInput();
        CraftingInput input = positioned.input();
        int left = positioned.left();
        int top = positioned.top();
        NonNullList<ItemStack> remaining = player.level().getRecipeManager()
                .getRemainingItemsFor(RecipeType.CRAFTING, input, player.level());
        for (int y = 0; y < input.height(); y++) {
            for (int x = 0; x < input.width(); x++) {
                int gridIndex = x + left + (y + top) * craftSlots.getWidth();
                ItemStack inGrid = craftSlots.getItem(gridIndex);
                ItemStack remainder = remaining.get(x + y * input.width());
                if (!inGrid.isEmpty()) {
                    craftSlots.removeItem(gridIndex, 1);
                    inGrid = craftSlots.getItem(gridIndex);
                }
                if (!remainder.isEmpty()) {
                    if (inGrid.isEmpty()) {
                        craftSlots.setItem(gridIndex, remainder);
                    } else if (ItemStack.isSameItemSameComponents(inGrid, remainder)) {
                        remainder.grow(inGrid.getCount());
                        craftSlots.setItem(gridIndex, remainder);
                    } else if (!this.player.getInventory().add(remainder)) {
                        this.player.drop(remainder, false);
                    }
                }
            }
        }
    }
}
