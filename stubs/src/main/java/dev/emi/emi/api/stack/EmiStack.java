// Stand-in for EMI (not served here): only the members this mod calls.
package dev.emi.emi.api.stack;

import java.util.List;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

/** One item stack (EMPTY holds none). */
public class EmiStack implements EmiIngredient {
    public static final EmiStack EMPTY = new EmiStack(ItemStack.EMPTY, 0);

    private final ItemStack stack;
    private long amount;

    protected EmiStack(ItemStack stack, long amount) {
        this.stack = stack;
        this.amount = amount;
    }

    public static EmiStack of(ItemStack stack) {
        return of(stack, stack.getCount());
    }

    public static EmiStack of(ItemStack stack, long amount) {
        return stack.isEmpty() ? EMPTY : new EmiStack(stack.copy(), amount);
    }

    public static EmiStack of(ItemLike item) {
        return of(new ItemStack(item), 1);
    }

    @Override
    public List<EmiStack> getEmiStacks() {
        return List.of(this);
    }

    @Override
    public long getAmount() {
        return amount;
    }

    @Override
    public boolean isEmpty() {
        return stack.isEmpty();
    }

    @Override
    public String toString() {
        return isEmpty() ? "EmiStack[empty]" : "EmiStack[" + amount + " " + stack.getItem() + "]";
    }
}
