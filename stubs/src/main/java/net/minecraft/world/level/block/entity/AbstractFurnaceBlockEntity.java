// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.level.block.entity;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.AbstractCookingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SingleRecipeInput;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.state.BlockState;

/** Input slot 0, fuel slot 1, result slot 2; burns fuel and cooks the input by the recipes of its type. */
public abstract class AbstractFurnaceBlockEntity extends BaseContainerBlockEntity {
    public static final int SLOT_INPUT = 0;
    public static final int SLOT_FUEL = 1;
    public static final int SLOT_RESULT = 2;

    private static Map<Item, Integer> fuelCache;

    protected NonNullList<ItemStack> items = NonNullList.withSize(3, ItemStack.EMPTY);
    int litTime;
    int litDuration;
    int cookingProgress;
    int cookingTotalTime;
    protected final ContainerData dataAccess = new ContainerData() {
        @Override
        public int get(int index) {
            return switch (index) {
                case 0 -> litTime;
                case 1 -> litDuration;
                case 2 -> cookingProgress;
                case 3 -> cookingTotalTime;
                default -> 0;
            };
        }

        @Override
        public void set(int index, int value) {
            switch (index) {
                case 0 -> litTime = value;
                case 1 -> litDuration = value;
                case 2 -> cookingProgress = value;
                case 3 -> cookingTotalTime = value;
                default -> { }
            }
        }

        @Override
        public int getCount() { return 4; }
    };
    private final RecipeType<? extends AbstractCookingRecipe> recipeType;

    protected AbstractFurnaceBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state,
                                         RecipeType<? extends AbstractCookingRecipe> recipeType) {
        super(type, pos, state);
        this.recipeType = recipeType;
    }

    /** Burn times in ticks of the common fuels. */
    public static Map<Item, Integer> getFuel() {
        // Only these six items burn here; Minecraft's fuel table has many more entries, many added
        // through item tags such as logs and planks.
        if (fuelCache == null) {
            Map<Item, Integer> map = new LinkedHashMap<>();
            map.put(Items.LAVA_BUCKET, 20000);
            map.put(Items.COAL_BLOCK, 16000);
            map.put(Items.COAL, 1600);
            map.put(Items.CHARCOAL, 1600);
            map.put(Items.OAK_PLANKS, 300);
            map.put(Items.STICK, 100);
            fuelCache = map;
        }
        return fuelCache;
    }

    public static boolean isFuel(ItemStack stack) { return getFuel().containsKey(stack.getItem()); }

    protected int getBurnDuration(ItemStack fuel) {
        return fuel.isEmpty() ? 0 : getFuel().getOrDefault(fuel.getItem(), 0);
    }

    private boolean isLit() { return litTime > 0; }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        // Recipe-use counts are neither loaded nor saved here, so no smelting experience is kept,
        // unlike Minecraft's furnace.
        super.loadAdditional(tag, registries);
        items = NonNullList.withSize(getContainerSize(), ItemStack.EMPTY);
        ContainerHelper.loadAllItems(tag, items, registries);
        litTime = tag.getShort("BurnTime");
        cookingProgress = tag.getShort("CookTime");
        cookingTotalTime = tag.getShort("CookTimeTotal");
        litDuration = getBurnDuration(items.get(SLOT_FUEL));
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putShort("BurnTime", (short) litTime);
        tag.putShort("CookTime", (short) cookingProgress);
        tag.putShort("CookTimeTotal", (short) cookingTotalTime);
        ContainerHelper.saveAllItems(tag, items, registries);
    }

    @SuppressWarnings("unchecked")
    private Optional<RecipeHolder<? extends AbstractCookingRecipe>> findRecipe(Level level, ItemStack input) {
        if (input.isEmpty()) return Optional.empty();
        return (Optional<RecipeHolder<? extends AbstractCookingRecipe>>) (Optional<?>)
                level.getRecipeManager().getRecipeFor((RecipeType<AbstractCookingRecipe>) recipeType, new SingleRecipeInput(input), level);
    }

    private boolean canBurn(Level level, RecipeHolder<? extends AbstractCookingRecipe> recipe) {
        ItemStack input = items.get(SLOT_INPUT);
        if (input.isEmpty() || recipe == null) return false;
        ItemStack out = recipe.value().assemble(new SingleRecipeInput(input), level.registryAccess());
        if (out.isEmpty()) return false;
        ItemStack result = items.get(SLOT_RESULT);
        if (result.isEmpty()) return true;
        if (!ItemStack.isSameItemSameComponents(result, out)) return false;
        return result.getCount() + out.getCount() <= Math.min(getMaxStackSize(), result.getMaxStackSize());
    }

    private void burn(Level level, RecipeHolder<? extends AbstractCookingRecipe> recipe) {
        ItemStack input = items.get(SLOT_INPUT);
        ItemStack out = recipe.value().assemble(new SingleRecipeInput(input), level.registryAccess());
        ItemStack result = items.get(SLOT_RESULT);
        if (result.isEmpty()) items.set(SLOT_RESULT, out.copy());
        else result.grow(out.getCount());
        // Smelting a wet sponge does not fill an empty bucket in the fuel slot here, as it does in
        // Minecraft.
        input.shrink(1);
    }

    /** One furnace tick: use fuel while something can be cooked, advance cooking, put out the result. */
    public static void serverTick(Level level, BlockPos pos, BlockState state, AbstractFurnaceBlockEntity furnace) {
        boolean wasLit = furnace.isLit();
        boolean changed = false;
        if (furnace.isLit()) furnace.litTime--;
        ItemStack fuel = furnace.items.get(SLOT_FUEL);
        ItemStack input = furnace.items.get(SLOT_INPUT);
        if (furnace.isLit() || (!fuel.isEmpty() && !input.isEmpty())) {
            RecipeHolder<? extends AbstractCookingRecipe> recipe = furnace.findRecipe(level, input).orElse(null);
            if (!furnace.isLit() && furnace.canBurn(level, recipe)) {
                furnace.litTime = furnace.getBurnDuration(fuel);
                furnace.litDuration = furnace.litTime;
                if (furnace.isLit()) {
                    changed = true;
                    // Only a lava bucket leaves a remainder (an empty bucket); Minecraft asks each
                    // fuel item for its crafting remainder.
                    Item remainder = fuel.getItem() == Items.LAVA_BUCKET ? Items.BUCKET : null;
                    fuel.shrink(1);
                    if (fuel.isEmpty() && remainder != null) furnace.items.set(SLOT_FUEL, new ItemStack(remainder));
                }
            }
            if (furnace.isLit() && furnace.canBurn(level, recipe)) {
                furnace.cookingTotalTime = recipe.value().getCookingTime();
                furnace.cookingProgress++;
                if (furnace.cookingProgress >= furnace.cookingTotalTime) {
                    furnace.cookingProgress = 0;
                    furnace.burn(level, recipe);
                    changed = true;
                }
            } else {
                furnace.cookingProgress = 0;
            }
        } else if (furnace.cookingProgress > 0) {
            furnace.cookingProgress = Math.max(0, furnace.cookingProgress - 2);
        }
        if (wasLit != furnace.isLit()) {
            changed = true;
            if (state.hasProperty(AbstractFurnaceBlock.LIT)) {
                state = state.setValue(AbstractFurnaceBlock.LIT, furnace.isLit());
                level.setBlock(pos, state, 3);
            }
        }
        if (changed) setChanged(level, pos, state);
    }

    @Override
    public int getContainerSize() { return items.size(); }

    @Override
    protected NonNullList<ItemStack> getItems() { return items; }

    @Override
    public void setItem(int slot, ItemStack stack) {
        ItemStack old = items.get(slot);
        boolean same = !stack.isEmpty() && ItemStack.isSameItemSameComponents(old, stack);
        super.setItem(slot, stack);
        if (slot == SLOT_INPUT && !same) {
            // Minecraft also recomputes the total cook time from the new input here; this stub
            // sets cookingTotalTime only inside a tick while something cooks.
            cookingProgress = 0;
            setChanged();
        }
    }

    @Override
    public boolean canPlaceItem(int slot, ItemStack stack) {
        if (slot == SLOT_RESULT) return false;
        if (slot != SLOT_FUEL) return true;
        return isFuel(stack) || (stack.is(Items.BUCKET) && !items.get(SLOT_FUEL).is(Items.BUCKET));
    }
}
