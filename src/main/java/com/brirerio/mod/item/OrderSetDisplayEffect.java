/*
 * A mob effect that is always classed as beneficial, with its display colour passed in by the
 * caller.
 */
package com.brirerio.mod.item;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

public final class OrderSetDisplayEffect extends MobEffect {
    public OrderSetDisplayEffect(int color) {
        super(MobEffectCategory.BENEFICIAL, color);
    }
}
