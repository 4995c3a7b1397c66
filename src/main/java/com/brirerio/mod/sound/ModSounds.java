/*
 * Defines one sound event for the crow execution, keyed by the mod's id, and adds it to the game's
 * sound event registry whenever register is called.
 */
package com.brirerio.mod.sound;

import com.brirerio.mod.BrireRioCore;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;

public final class ModSounds {
    public static final ResourceLocation CROW_EXECUTION_ID =
            BrireRioCore.id("crow_execution");
    /**
     * A variable-range event has its hearing distance scale with playback volume instead of using
     * a fixed range.
     */
    public static final SoundEvent CROW_EXECUTION =
            SoundEvent.createVariableRangeEvent(CROW_EXECUTION_ID);

    private ModSounds() {
    }

    public static void register() {
        Registry.register(BuiltInRegistries.SOUND_EVENT, CROW_EXECUTION_ID, CROW_EXECUTION);
    }
}
