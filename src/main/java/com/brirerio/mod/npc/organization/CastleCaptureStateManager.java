/*
 * Keeps one persistent record per castle under capture in the overworld's saved data, so every
 * dimension shares it. Callers start a capture, read it with get or all, and end it with finish or
 * cancel. Each change marks the data dirty so the game writes it through save, and fromNbt
 * rebuilds the map on load. Each record works out its own progress and completion from a current
 * tick.
 */
package com.brirerio.mod.npc.organization;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Persistent castle-capture metadata, stored with the overworld.
 */
public final class CastleCaptureStateManager extends SavedData {
    private static final String SAVE_ID = "medieval-machinery_castle_capture";
    /**
     * Keyed by castle id, so a castle has at most one capture; insertion order is kept, so save
     * writes captures in the order they started.
     */
    private final Map<UUID, CaptureState> byCastle = new LinkedHashMap<>();

    /**
     * Whichever level is passed, the instance comes from the overworld's storage; the first call
     * creates an empty manager.
     */
    public static CastleCaptureStateManager get(ServerLevel world) {
        ServerLevel overworld = world.getServer().overworld();
        return overworld.getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(CastleCaptureStateManager::new, (nbt, registries) -> fromNbt(nbt), null),
                SAVE_ID);
    }

    public boolean start(UUID castleId, UUID playerId, UUID attackerKingdomId,
                         UUID defenderKingdomId, String dimension, BlockPos pos,
                         long startTick, long durationTicks) {
        // Any null argument, or a castle already under capture, returns false with nothing stored;
        // a running capture must be finished or cancelled before a new one can start.
        if (castleId == null || playerId == null || attackerKingdomId == null
                || defenderKingdomId == null || dimension == null || pos == null
                || byCastle.containsKey(castleId)) return false;
        // Duration is clamped to at least one tick so progress never divides by zero; 0 or -5
        // becomes 1.
        byCastle.put(castleId, new CaptureState(castleId, playerId, attackerKingdomId,
                defenderKingdomId, dimension, pos.immutable(), startTick, Math.max(1L, durationTicks)));
        setDirty();
        return true;
    }

    public CaptureState get(UUID castleId) {
        return castleId == null ? null : byCastle.get(castleId);
    }

    public Collection<CaptureState> all() {
        // Returns a snapshot copy, so callers may finish captures while iterating over it.
        return List.copyOf(byCastle.values());
    }

    public void finish(UUID castleId) {
        // Marks dirty only when a record was actually removed, so an unknown or null id writes
        // nothing.
        if (castleId != null && byCastle.remove(castleId) != null) setDirty();
    }

    /** Only forgets the capture metadata; ownership is left unchanged. */
    public void cancel(UUID castleId) {
        finish(castleId);
    }

    @Override
    public CompoundTag save(CompoundTag nbt, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        for (CaptureState state : byCastle.values()) {
            CompoundTag row = new CompoundTag();
            row.putUUID("CastleId", state.castleId());
            row.putUUID("PlayerId", state.playerId());
            row.putUUID("AttackerKingdomId", state.attackerKingdomId());
            row.putUUID("DefenderKingdomId", state.defenderKingdomId());
            row.putString("Dimension", state.dimension());
            row.putLong("Pos", state.pos().asLong());
            row.putLong("Start", state.startTick());
            row.putLong("Duration", state.durationTicks());
            list.add(row);
        }
        nbt.put("Captures", list);
        return nbt;
    }

    private static CastleCaptureStateManager fromNbt(CompoundTag nbt) {
        CastleCaptureStateManager manager = new CastleCaptureStateManager();
        ListTag list = nbt.getList("Captures", 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag row = list.getCompound(i);
            // Rows lacking any of the four ids are skipped rather than failing the whole load.
            if (!row.hasUUID("CastleId") || !row.hasUUID("PlayerId")
                    || !row.hasUUID("AttackerKingdomId") || !row.hasUUID("DefenderKingdomId"))
                continue;
            CaptureState state = new CaptureState(row.getUUID("CastleId"), row.getUUID("PlayerId"),
                    row.getUUID("AttackerKingdomId"), row.getUUID("DefenderKingdomId"),
                    row.getString("Dimension"), BlockPos.of(row.getLong("Pos")),
                    row.getLong("Start"), Math.max(1L, row.getLong("Duration")));
            // A repeated castle id overwrites the earlier row, keeping one capture per castle.
            manager.byCastle.put(state.castleId(), state);
        }
        return manager;
    }

    public record CaptureState(UUID castleId, UUID playerId, UUID attackerKingdomId, UUID defenderKingdomId,
                               String dimension, BlockPos pos, long startTick, long durationTicks) {
        /**
         * With startTick 100 and durationTicks 200, progress is 0.5 at tick 200, clamps to 0 at
         * tick 50 and to 1 at tick 400.
         */
        public float progress(long now) { return Math.max(0.0f, Math.min(1.0f, (float) (now - startTick) / durationTicks)); }
        /**
         * With the same numbers the capture counts as complete from tick 300 on.
         */
        public boolean complete(long now) { return now - startTick >= durationTicks; }
    }
}
