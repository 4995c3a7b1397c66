// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.crafting.RecipeHolder;

/** Tells the client's recipe book to show a recipe's ingredients as ghosts in a menu. */
public class ClientboundPlaceGhostRecipePacket implements Packet<ClientGamePacketListener> {
    private final ResourceLocation recipe;

    public ClientboundPlaceGhostRecipePacket(int containerId, RecipeHolder<?> recipe) {
        this.recipe = recipe.id();
    }
}
