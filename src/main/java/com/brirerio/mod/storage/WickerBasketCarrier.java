/*
 * Exposes a single nullable carried-basket slot, read and replaced through a getter and setter.
 */
package com.brirerio.mod.storage;

import org.jetbrains.annotations.Nullable;

public interface WickerBasketCarrier {
    @Nullable
    WickerBasketCarryData brireRio$getCarriedBasket();

    void brireRio$setCarriedBasket(@Nullable WickerBasketCarryData data);
}
