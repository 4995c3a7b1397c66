/*
 * Adds a nullable carried-basket field to every player, exposed through the WickerBasketCarrier
 * getter and setter. The field is saved into the player's save data when it is set, and it is read
 * back or cleared each time the player is loaded.
 */
package com.brirerio.mod.mixin;

import com.brirerio.mod.storage.WickerBasketCarrier;
import com.brirerio.mod.storage.WickerBasketCarryData;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Stores and persists basket carry state on {@link Player} as a {@link WickerBasketCarrier}. */
@Mixin(Player.class)
public abstract class PlayerBasketCarryMixin implements WickerBasketCarrier {

    @Unique
    private static final String CARRY_NBT_KEY = "BrireRioCarriedBasket";

    /**
     * Null means the player carries no basket.
     */
    @Unique
    @Nullable
    private WickerBasketCarryData brireRio$carriedBasket;

    @Override
    @Nullable
    public WickerBasketCarryData brireRio$getCarriedBasket() {
        return this.brireRio$carriedBasket;
    }

    @Override
    public void brireRio$setCarriedBasket(@Nullable WickerBasketCarryData data) {
        this.brireRio$carriedBasket = data;
    }

    @Inject(method = "addAdditionalSaveData", at = @At("TAIL"))
    private void brireRio$writeCarriedBasket(CompoundTag nbt, CallbackInfo ci) {
        // A player with no basket writes no key, so the absent key is what marks "not carrying".
        if (this.brireRio$carriedBasket != null) {
            nbt.put(CARRY_NBT_KEY, this.brireRio$carriedBasket.toNbt());
        }
    }

    @Inject(method = "readAdditionalSaveData", at = @At("TAIL"))
    private void brireRio$readCarriedBasket(CompoundTag nbt, CallbackInfo ci) {
        // If the key is missing or is not a compound, the field is set to null, so no state
        // carries over from before the load.
        this.brireRio$carriedBasket = nbt.contains(CARRY_NBT_KEY, Tag.TAG_COMPOUND)
                ? WickerBasketCarryData.fromNbt(nbt.getCompound(CARRY_NBT_KEY))
                : null;
    }
}
