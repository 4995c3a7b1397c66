// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.client.gui.screens.recipebook;

import java.util.List;
import net.minecraft.world.item.crafting.RecipeHolder;

public interface RecipeShownListener {
}
