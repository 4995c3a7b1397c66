/*
 * Records, for each castle UUID, the game time at which its General cooldown ends. start sets that
 * time from the configured number of days. isActive and remainingTicks compare it with the current
 * time, and isActive also deletes expired entries when it finds them. Changes mark the data dirty
 * so that saving writes one row per castle.
 */
package com.brirerio.mod.npc.organization;

import com.brirerio.mod.config.BrireRioConfig;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Per-castle General cooldowns, stored with the overworld and measured in overworld game time.
 */
public final class GeneralCooldownManager extends SavedData {
    private static final String SAVE_ID = "medieval-machinery_general_cooldowns";
    private final Map<UUID, Long> cooldownUntil = new HashMap<>();

    public static GeneralCooldownManager get(ServerLevel world) {
        ServerLevel overworld = world.getServer().overworld();
        return overworld.getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(GeneralCooldownManager::new, (nbt, registries) -> fromNbt(nbt), null),
                SAVE_ID
        );
    }

    public void start(ServerLevel world, UUID castleId) {
        if (castleId == null) return;
        // Negative configured days are clamped to 0, which ends the cooldown at once, because
        // isActive sees now >= until on the same tick.
        long days = Math.max(0, BrireRioConfig.get().generalCooldownDays);
        // A day is 24000 ticks, so 3 days started at game time 100000 end at 172000. Any earlier
        // cooldown for the castle is overwritten.
        cooldownUntil.put(castleId, world.getServer().overworld().getGameTime() + days * 24000L);
        setDirty();
    }

    public boolean isActive(ServerLevel world, UUID castleId) {
        if (castleId == null) return false;
        Long until = cooldownUntil.get(castleId);
        if (until == null) return false;
        long now = world.getServer().overworld().getGameTime();
        // Expiry is handled lazily, so an expired entry stays stored until a call here finds it.
        if (now >= until) {
            cooldownUntil.remove(castleId);
            setDirty();
            return false;
        }
        return true;
    }

    public long remainingTicks(ServerLevel world, UUID castleId) {
        Long until = castleId == null ? null : cooldownUntil.get(castleId);
        if (until == null) return 0L;
        // Does not delete expired entries; they simply report 0.
        return Math.max(0L, until - world.getServer().overworld().getGameTime());
    }

    public void remove(UUID castleId) {
        if (castleId != null && cooldownUntil.remove(castleId) != null) setDirty();
    }

    @Override
    public CompoundTag save(CompoundTag nbt, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        for (Map.Entry<UUID, Long> entry : cooldownUntil.entrySet()) {
            CompoundTag row = new CompoundTag();
            row.putUUID("CastleId", entry.getKey());
            row.putLong("Until", entry.getValue());
            list.add(row);
        }
        nbt.put("Cooldowns", list);
        return nbt;
    }

    private static GeneralCooldownManager fromNbt(CompoundTag nbt) {
        GeneralCooldownManager manager = new GeneralCooldownManager();
        // 10 is the NBT compound tag type.
        ListTag list = nbt.getList("Cooldowns", 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag row = list.getCompound(i);
            // Rows without a castle id are skipped. A missing Until reads as 0, so that cooldown
            // counts as expired on its first check.
            if (row.hasUUID("CastleId")) manager.cooldownUntil.put(row.getUUID("CastleId"), row.getLong("Until"));
        }
        return manager;
    }
}
