// Stand-in for JEI (not served here): only the members this mod calls.
package mezz.jei.api.registration;

import java.util.Collection;

import net.minecraft.world.item.ItemStack;

public interface IExtraIngredientRegistration {
    void addExtraItemStacks(Collection<ItemStack> extraItemStacks);
}
