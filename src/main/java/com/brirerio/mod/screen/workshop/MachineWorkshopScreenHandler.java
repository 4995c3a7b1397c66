/*
 * Runs a workshop crafting menu with a 4x4 input grid, one result slot and the player's inventory.
 * Each grid change calls slotsChanged and then updateResult. On the server, updateResult picks the
 * first matching workshop recipe, or else a plain crafting recipe, and records it on the result
 * container. Taking the result reads that recorded recipe to choose between counted consumption
 * (consumeCountedRecipe) and the stock one-per-slot consumption. When the recipe book places a
 * workshop recipe, the grid goes back to the player first. The whole placement is then planned on
 * a copy of the inventory counts before any items are taken.
 */
package com.brirerio.mod.screen.workshop;

import com.brirerio.mod.platform.RegisteredContent;
import com.brirerio.mod.recipe.ModRecipes;
import com.brirerio.mod.recipe.workshop.CountedIngredient;
import com.brirerio.mod.recipe.workshop.MachineWorkshopRecipe;
import com.brirerio.mod.registry.ModBlocks;

import java.util.Optional;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.game.ClientboundPlaceGhostRecipePacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.player.StackedContents;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.inventory.RecipeBookMenu;
import net.minecraft.world.inventory.RecipeBookType;
import net.minecraft.world.inventory.ResultContainer;
import net.minecraft.world.inventory.ResultSlot;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.inventory.TransientCraftingContainer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;

public final class MachineWorkshopScreenHandler extends RecipeBookMenu<CraftingInput, CraftingRecipe> {
    /**
     * Cell count of the 4x4 grid, which is also the size of the planned-grid array used during
     * recipe-book placement.
     */
    public static final int GRID_SIZE = 16;

    private static final int RESULT_SLOT = 0;
    private static final int FIRST_GRID_SLOT = 1;
    /**
     * Menu slot layout: 0 is the result, 1 to 16 are the grid, and 17 onward is the player
     * inventory, so this value is 17.
     */
    private static final int FIRST_PLAYER_SLOT = FIRST_GRID_SLOT + GRID_SIZE;

    private final TransientCraftingContainer input;
    private final ResultContainer result;
    private final ContainerLevelAccess context;
    private final Player player;

    /**
     * Client-side constructor that rebuilds the level access from the block position the server
     * wrote into the buffer.
     */
    public MachineWorkshopScreenHandler(int syncId, Inventory playerInventory, FriendlyByteBuf buf) {
        this(syncId, playerInventory, ContainerLevelAccess.create(playerInventory.player.level(), buf.readBlockPos()));
    }

    public MachineWorkshopScreenHandler(int syncId, Inventory playerInventory, ContainerLevelAccess context) {
        super(RegisteredContent.machineWorkshopScreen(), syncId);
        this.context = context;
        this.player = playerInventory.player;
        // Passing this menu as the owner makes grid edits call back into slotsChanged, which keeps
        // the result current.
        this.input = new TransientCraftingContainer(this, 4, 4);
        this.result = new ResultContainer();

        // Added first so its menu index is 0, matching RESULT_SLOT, which the quick-move and
        // recipe-book code depend on.
        this.addSlot(new WorkshopResultSlot(playerInventory.player, this.input, this.result, 0, 124, 44));
        for (int row = 0; row < 4; row++) {
            for (int column = 0; column < 4; column++) {
                // Cells are row-major. Row 1, column 2 is container index 6, drawn at x 66, y 35.
                this.addSlot(new Slot(this.input, column + row * 4, 30 + column * 18, 17 + row * 18));
            }
        }

        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                // Main inventory indices start at 9 because 0 to 8 are the hotbar. Row 0, column 0
                // maps to inventory index 9 and menu slot 17.
                this.addSlot(new Slot(playerInventory, column + row * 9 + 9, 8 + column * 18, 102 + row * 18));
            }
        }
        for (int column = 0; column < 9; column++) {
            // Hotbar inventory slots 0 to 8 become menu slots 44 to 52, the last ones in the menu.
            this.addSlot(new Slot(playerInventory, column, 8 + column * 18, 160));
        }
    }

    @Override
    public void slotsChanged(Container inventory) {
        super.slotsChanged(inventory);
        // The result is recomputed after the superclass handles the change, so it always reflects
        // the current grid.
        this.updateResult();
    }

    private void updateResult() {
        this.context.execute((world, pos) -> {
            // Only the server resolves recipes. The client sees the result through the slot sync
            // sent by broadcastChanges.
            if (world.isClientSide) {
                return;
            }

            // Workshop recipes take precedence; plain crafting recipes are the fallback.
            Optional<? extends RecipeHolder<? extends CraftingRecipe>> match = world.getRecipeManager()
                    .getAllRecipesFor(ModRecipes.MACHINE_WORKSHOP_TYPE).stream()
                    .filter(entry -> ((MachineWorkshopRecipe) (Object) entry.value()).findMatch(this.input).isPresent())
                    .findFirst();
            if (match.isEmpty()) {
                // Reached only when no workshop recipe fits the grid.
                match = world.getRecipeManager().getRecipeFor(RecipeType.CRAFTING, this.input.asCraftInput(), world);
            }

            ItemStack output = ItemStack.EMPTY;
            if (match.isPresent()) {
                RecipeHolder<? extends CraftingRecipe> recipe = match.get();
                // The recorded recipe is what WorkshopResultSlot.onTake inspects later. Clearing
                // it to null when nothing matches keeps a stale recipe from driving consumption.
                this.result.setRecipeUsed(recipe);
                output = recipe.value().assemble(this.input.asCraftInput(), world.registryAccess());
            } else {
                this.result.setRecipeUsed(null);
            }

            this.result.setItem(RESULT_SLOT, output);
            // Pushes the new result slot contents to the client right away.
            this.broadcastChanges();
        });
    }

    /**
     * Removes each grid slot's required count for the matched workshop recipe, then puts any
     * crafting remainder back into the grid or gives it to the player.
     */
    private void consumeCountedRecipe(MachineWorkshopRecipe recipe, Player player) {
        Optional<MachineWorkshopRecipe.Match> matchOptional = recipe.findMatch(this.input);
        // If the grid no longer matches, nothing is consumed.
        if (matchOptional.isEmpty()) {
            return;
        }

        MachineWorkshopRecipe.Match match = matchOptional.get();
        this.result.awardUsedRecipes(player, this.input.getItems());
        for (int slot = 0; slot < this.input.getContainerSize(); slot++) {
            // Slots that need zero or fewer items are skipped, so empty recipe cells and unused
            // grid space stay untouched.
            int required = recipe.requiredCountForSlot(this.input, match, slot);
            if (required <= 0) {
                continue;
            }

            ItemStack before = this.input.getItem(slot);
            // Read before removal, because removing the whole count leaves the slot empty and its
            // item could no longer be found.
            Item remainderItem = before.getItem().getCraftingRemainingItem();
            this.input.removeItem(slot, required);
            if (remainderItem != null) {
                // Put the remainder back into the grid where possible, otherwise give it to the player.
                ItemStack remainder = new ItemStack(remainderItem, required);
                ItemStack current = this.input.getItem(slot);
                if (current.isEmpty()) {
                    int place = Math.min(remainder.getCount(), remainder.getMaxStackSize());
                    this.input.setItem(slot, remainder.copyWithCount(place));
                    remainder.shrink(place);
                } else if (ItemStack.isSameItemSameComponents(current, remainder)) {
                    // Capacity is the smaller of the item's and the grid's stack limit. With a
                    // limit of 16 and 10 already present, there is room for 6.
                    int room = Math.min(current.getMaxStackSize(), this.input.getMaxStackSize()) - current.getCount();
                    if (room > 0) {
                        int place = Math.min(room, remainder.getCount());
                        current.grow(place);
                        remainder.shrink(place);
                    }
                }
                // Whatever did not fit in the grid goes to the inventory, and anything the
                // inventory rejects is dropped at the player.
                if (!remainder.isEmpty() && !player.getInventory().add(remainder)) {
                    player.drop(remainder, false);
                }
            }
        }
        // Marks the grid changed once, after all slots are edited.
        this.input.setChanged();
    }

    @Override
    public void fillCraftSlotsStackedContents(StackedContents finder) {
        this.input.fillStackedContents(finder);
    }

    @Override
    public void clearCraftingContent() {
        this.input.clearContent();
        this.result.clearContent();
    }

    @Override
    public boolean recipeMatches(RecipeHolder<CraftingRecipe> recipe) {
        // Workshop recipes use counted matching, and every other crafting recipe uses the stock
        // grid match against the player's level.
        return recipe.value() instanceof MachineWorkshopRecipe workshop
                ? workshop.findMatch(this.input).isPresent()
                : recipe.value().matches(this.input.asCraftInput(), this.player.level());
    }

    @Override
    public int getResultSlotIndex() {
        return RESULT_SLOT;
    }

    @Override
    public int getGridWidth() {
        return 4;
    }

    @Override
    public int getGridHeight() {
        return 4;
    }

    @Override
    public int getSize() {
        // Reports 17, the result slot plus the 16 grid slots, as the crafting part of the menu.
        return FIRST_PLAYER_SLOT;
    }

    @Override
    public RecipeBookType getRecipeBookType() {
        return RecipeBookType.CRAFTING;
    }

    @Override
    public boolean shouldMoveToInventory(int index) {
        // Every crafting slot except the result can be returned to the inventory when the recipe
        // book clears the grid.
        return index != RESULT_SLOT;
    }

    @Override
    public void handlePlacement(boolean craftAll, RecipeHolder<?> recipe, ServerPlayer player) {
        // Only workshop recipes bypass the stock placer, which knows nothing about counted
        // ingredients.
        if (recipe.value() instanceof MachineWorkshopRecipe workshopRecipe) {
            this.fillCountedWorkshopRecipe(workshopRecipe, recipe, player, craftAll);
            return;
        }
        super.handlePlacement(craftAll, recipe, player);
    }

    private void fillCountedWorkshopRecipe(MachineWorkshopRecipe recipe, RecipeHolder<?> entry, ServerPlayer player, boolean craftAll) {
        // Emptying the grid first lets those items be counted in the inventory snapshot below.
        this.returnCraftingGridToPlayer(player);
        // Plan the whole placement against a snapshot of the inventory counts before taking anything.
        final int inventorySize = player.getInventory().getContainerSize();
        final int[] remaining = new int[inventorySize];
        ItemStack[] plannedGrid = new ItemStack[GRID_SIZE];
        // With craftAll, the largest number of sets that can be planned is placed, trying one fewer each time.
        plan:
        for (int sets = craftAll ? this.input.getMaxStackSize() : 1; ; sets--) {
        // Each attempt starts again from live inventory counts, so a failed larger attempt leaves
        // no partial reservation behind.
        for (int slot = 0; slot < inventorySize; slot++) {
            remaining[slot] = player.getInventory().getItem(slot).getCount();
        }

        for (int i = 0; i < plannedGrid.length; i++) {
            plannedGrid[i] = ItemStack.EMPTY;
        }
        // Centres the recipe. Width 2 gives offset (4-2)/2 = 1, and width 3 gives 0 by integer
        // division.
        int offsetX = Math.max(0, (this.getGridWidth() - recipe.getRecipeWidth()) / 2);
        int offsetY = Math.max(0, (this.getGridHeight() - recipe.getRecipeHeight()) / 2);
        for (int recipeY = 0; recipeY < recipe.getRecipeHeight(); recipeY++) {
            for (int recipeX = 0; recipeX < recipe.getRecipeWidth(); recipeX++) {
                int recipeIndex = recipeX + recipeY * recipe.getRecipeWidth();
                CountedIngredient counted = recipe.getCountedIngredients().get(recipeIndex);
                if (counted.isEmpty()) {
                    continue;
                }

                // Scales by the number of sets, so a count of 3 with 2 sets needs 6 items in that
                // cell.
                int required = counted.count() * sets;
                int gridIndex = recipeX + offsetX + (recipeY + offsetY) * this.getGridWidth();
                ItemStack planned = ItemStack.EMPTY;
                for (int invSlot = 0; invSlot < inventorySize && required > 0; invSlot++) {
                    if (remaining[invSlot] <= 0) {
                        continue;
                    }

                    ItemStack candidate = player.getInventory().getItem(invSlot);
                    if (candidate.isEmpty() || !counted.ingredient().test(candidate)) {
                        continue;
                    }
                    // A grid cell holds one stack, so later inventory slots are used only if they
                    // have the same item and components as what is already planned.
                    if (!planned.isEmpty() && !ItemStack.isSameItemSameComponents(planned, candidate)) {
                        continue;
                    }

                    // Caps each cell at the smaller of the item's and the grid's stack limit, and
                    // that cap can keep a high set count from fitting.
                    int maxStack = Math.min(candidate.getMaxStackSize(), this.input.getMaxStackSize());
                    int room = planned.isEmpty() ? maxStack : maxStack - planned.getCount();
                    if (room <= 0) {
                        continue;
                    }

                    int take = Math.min(required, Math.min(remaining[invSlot], room));
                    if (take <= 0) {
                        continue;
                    }

                    if (planned.isEmpty()) {
                        planned = candidate.copyWithCount(take);
                    } else {
                        planned.grow(take);
                    }
                    remaining[invSlot] -= take;
                    required -= take;
                }

                if (required > 0) {
                    if (sets > 1) {
                        // Restarts the labelled loop with one fewer set and a fresh snapshot.
                        continue plan;
                    }
                    // Not enough ingredients: show the ghost recipe instead of placing anything.
                    player.connection.send(new ClientboundPlaceGhostRecipePacket(this.containerId, entry), null);
                    // Recomputes the result so it matches the now-empty grid.
                    this.slotsChanged(this.input);
                    return;
                }
                plannedGrid[gridIndex] = planned;
            }
        }
        // Reached only when every recipe cell was filled for the current set count.
        break;
        }

        for (int invSlot = 0; invSlot < inventorySize; invSlot++) {
            ItemStack stack = player.getInventory().getItem(invSlot);
            // The snapshot difference gives how many items this slot gave to the plan: count 20
            // with 14 left means 6 are removed.
            int used = stack.getCount() - remaining[invSlot];
            if (used > 0) {
                stack.shrink(used);
            }
        }
        for (int gridIndex = 0; gridIndex < GRID_SIZE; gridIndex++) {
            if (!plannedGrid[gridIndex].isEmpty()) {
                // Plans are built from copies, so placing them never aliases inventory stacks.
                this.input.setItem(gridIndex, plannedGrid[gridIndex]);
            }
        }
        this.input.setChanged();
        this.slotsChanged(this.input);
    }

    private void returnCraftingGridToPlayer(ServerPlayer player) {
        for (int slot = 0; slot < this.input.getContainerSize(); slot++) {
            ItemStack stack = this.input.removeItemNoUpdate(slot);
            // Items the inventory rejects are dropped at the player.
            if (!stack.isEmpty() && !player.getInventory().add(stack)) {
                player.drop(stack, false);
            }
        }
        this.input.clearContent();
        this.result.clearContent();
    }

    @Override
    public boolean stillValid(Player player) {
        // Closes the menu once the player moves away from the workshop block or the block is gone.
        return stillValid(this.context, player, ModBlocks.MACHINE_WORKSHOP);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int slotIndex) {
        ItemStack resultStack = ItemStack.EMPTY;
        Slot slot = this.slots.get(slotIndex);
        if (slot == null || !slot.hasItem()) {
            return ItemStack.EMPTY;
        }

        ItemStack source = slot.getItem();
        resultStack = source.copy();
        if (slotIndex == RESULT_SLOT) {
            // Crafted output goes into the inventory in reverse order, starting from the last
            // hotbar slot.
            if (!this.moveItemStackTo(source, FIRST_PLAYER_SLOT, this.slots.size(), true)) {
                return ItemStack.EMPTY;
            }
            slot.onQuickCraft(source, resultStack);
        } else if (slotIndex >= FIRST_PLAYER_SLOT) {
            // Inventory items move only into the grid, not the result slot.
            if (!this.moveItemStackTo(source, FIRST_GRID_SLOT, FIRST_PLAYER_SLOT, false)) {
                return ItemStack.EMPTY;
            }
        } else if (!this.moveItemStackTo(source, FIRST_PLAYER_SLOT, this.slots.size(), false)) {
            // Grid items go back into the inventory.
            return ItemStack.EMPTY;
        }

        if (source.isEmpty()) {
            slot.setByPlayer(ItemStack.EMPTY);
        } else {
            slot.setChanged();
        }

        // Returning empty tells the caller nothing moved.
        if (source.getCount() == resultStack.getCount()) {
            return ItemStack.EMPTY;
        }
        // For the result slot this runs WorkshopResultSlot.onTake, which consumes the ingredients.
        slot.onTake(player, source);
        return resultStack;
    }

    @Override
    public void removed(Player player) {
        super.removed(player);
        this.context.execute((world, pos) -> {
            if (!world.isClientSide) {
                // Server-side only. Grid items go back to the player when the menu closes so they
                // are not lost.
                this.clearContainer(player, this.input);
            }
        });
    }

    /**
     * Result slot that sends workshop recipes through counted consumption instead of removing one
     * item from each slot.
     */
    private final class WorkshopResultSlot extends ResultSlot {
        WorkshopResultSlot(Player player, CraftingContainer input, Container inventory, int index, int x, int y) {
            super(player, input, inventory, index, x, y);
        }

        @Override
        public void onTake(Player player, ItemStack stack) {
            // Workshop recipes consume counted ingredients instead of one item per slot.
            if (result.getRecipeUsed() != null && result.getRecipeUsed().value() instanceof MachineWorkshopRecipe workshopRecipe) {
                // Crafting statistics and advancements are still triggered on this path.
                this.checkTakeAchievements(stack);
                consumeCountedRecipe(workshopRecipe, player);
                // Recomputes the result after consumption so repeated takes stop once the grid
                // runs out.
                slotsChanged(input);
                return;
            }
            // Plain crafting recipes keep the stock one-per-slot consumption.
            super.onTake(player, stack);
        }
    }
}
