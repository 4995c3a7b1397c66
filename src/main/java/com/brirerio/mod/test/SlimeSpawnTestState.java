/*
 * Stores one boolean slime flag per level in its saved data under a fixed key. get loads or
 * creates the record, and the setter marks it dirty so save writes the flag back.
 */
package com.brirerio.mod.test;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

public final class SlimeSpawnTestState extends SavedData {
    private static final String STORAGE_KEY = "brirerio_test_settings";
    private static final String DISABLE_SLIMES_KEY = "DisableSlimes";

    private boolean slimesDisabled;

    public static SlimeSpawnTestState get(ServerLevel world) {
        // A newly created record starts with the flag false.
        return world.getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(SlimeSpawnTestState::new, (nbt, registries) -> fromNbt(nbt), null), STORAGE_KEY);
    }

    private static SlimeSpawnTestState fromNbt(CompoundTag nbt) {
        SlimeSpawnTestState state = new SlimeSpawnTestState();
        // getBoolean yields false for a missing key, so data saved without this key loads with
        // slimes enabled.
        state.slimesDisabled = nbt.getBoolean(DISABLE_SLIMES_KEY);
        return state;
    }

    @Override
    public CompoundTag save(CompoundTag nbt, HolderLookup.Provider registries) {
        nbt.putBoolean(DISABLE_SLIMES_KEY, this.slimesDisabled);
        return nbt;
    }

    public boolean areSlimesDisabled() {
        return this.slimesDisabled;
    }

    public void setSlimesDisabled(boolean disabled) {
        // Unchanged values are ignored, so no needless dirty mark or save follows.
        if (this.slimesDisabled != disabled) {
            this.slimesDisabled = disabled;
            this.setDirty();
        }
    }
}
