// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.effect;

import net.minecraft.ChatFormatting;

public enum MobEffectCategory {
    BENEFICIAL(ChatFormatting.BLUE), HARMFUL(ChatFormatting.RED), NEUTRAL(ChatFormatting.BLUE);

    MobEffectCategory(ChatFormatting tooltipFormatting) {
    }
}
