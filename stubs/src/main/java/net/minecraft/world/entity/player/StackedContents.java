// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.entity.player;

import it.unimi.dsi.fastutil.ints.Int2IntMap;
import it.unimi.dsi.fastutil.ints.Int2IntOpenHashMap;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.ItemStack;

public class StackedContents {
    public final Int2IntMap contents = new Int2IntOpenHashMap();

    public void accountSimpleStack(ItemStack stack) {
        if (!stack.isDamaged() && !stack.isEnchanted() && !stack.has(net.minecraft.core.component.DataComponents.CUSTOM_NAME)) {
            accountStack(stack);
        }
    }

    public void accountStack(ItemStack stack) {
        accountStack(stack, stack.getMaxStackSize());
    }

    public void accountStack(ItemStack stack, int maxCount) {
        if (!stack.isEmpty()) {
            int id = getStackingIndex(stack);
            put(id, Math.min(maxCount, stack.getCount()));
        }
    }

    public static int getStackingIndex(ItemStack stack) {
        return BuiltInRegistries.ITEM.getId(stack.getItem());
    }

    public void put(int id, int count) {
        contents.put(id, contents.get(id) + count);
    }
}
