/*
 * Mixin accessor exposing the player field of a crafting ResultSlot through a prefixed getter.
 */
package com.brirerio.mod.mixin;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ResultSlot;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(ResultSlot.class)
public interface CraftingResultSlotAccessor {
    @Accessor("player")
    Player brireRio$getCraftingPlayer();
}
