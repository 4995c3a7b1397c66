// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.item.trading;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentPredicate;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

public record ItemCost(Holder<Item> item, int count, DataComponentPredicate components, ItemStack itemStack) {
    public ItemCost(ItemLike item) {
        this(item, 1);
    }

    public ItemCost(ItemLike item, int count) {
        this(item.asItem().builtInRegistryHolder(), count, DataComponentPredicate.EMPTY);
    }

    public ItemCost(Holder<Item> item, int count, DataComponentPredicate components) {
        this(item, count, components, createStack(item, count, components));
    }

    private static ItemStack createStack(Holder<Item> item, int count, DataComponentPredicate components) {
        ItemStack stack = new ItemStack(item, count);
        components.asPatch().entrySet().forEach(entry -> entry.getValue().ifPresent(value -> setRaw(stack, entry.getKey(), value)));
        return stack;
    }

    @SuppressWarnings("unchecked")
    private static <T> void setRaw(ItemStack stack, net.minecraft.core.component.DataComponentType<T> type, Object value) {
        stack.set(type, (T) value);
    }
}
