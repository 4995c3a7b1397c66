/*
 * Turns castle watchpost tables left by world generation into live castles, or reoccupies them,
 * once the area they span is loaded. The chunk load and unload listeners only queue work onto the
 * server executor. drain then turns due wakeups and buffered chunk positions into per-table
 * Pending entries, checks each candidate against chunk, entity, height and border limits, and
 * hands it to DragonKnightCastleService. EVENTS, WAITING and WAKEUPS are static and shared by
 * every level, and clearRuntime empties all three at once.
 */
package com.brirerio.mod.npc.organization;

import com.brirerio.mod.BrireRioCore;
import com.brirerio.mod.block.garrison.WatchpostBlock;
import com.brirerio.mod.block.garrison.WatchpostBlockAccess;
import com.brirerio.mod.block.garrison.WatchpostPart;
import com.brirerio.mod.npc.entity.MedievalSoldierEntity;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Finalizer for castle templates placed by world generation. Loaded overworld chunks are
 * buffered and inspected later on the server thread, where pending castle tables are
 * initialized or reoccupied once all chunks of their bounds are loaded.
 */
public final class DragonKnightCastleWorldgen {
    private DragonKnightCastleWorldgen() {}

    /**
     * Table awaiting its area: min and max are the blueprint's block bounds, and readyAt is the
     * game tick from which a reoccupation may run, with -1 meaning no delay is armed.
     */
    private record Pending(
        BlockPos table,
        int turns,
        BlockPos min,
        BlockPos max,
        long readyAt
    ) {
        /**
         * Maps both corners to chunk coordinates with an arithmetic shift, which floors negatives
         * (x = -1 gives chunk -1, x = 15 gives chunk 0), and tests whether the chunk lies inside
         * that inclusive rectangle.
         */
        boolean includes(ChunkPos chunk) {
            int minChunkX = min.getX() >> 4;
            int maxChunkX = max.getX() >> 4;
            int minChunkZ = min.getZ() >> 4;
            int maxChunkZ = max.getZ() >> 4;
            return chunk.x >= minChunkX && chunk.x <= maxChunkX
                && chunk.z >= minChunkZ && chunk.z <= maxChunkZ;
        }

        /**
         * True only when every chunk in the bounds is already loaded; getChunkNow loads nothing,
         * so an unloaded chunk just makes the table wait.
         */
        boolean ready(ServerLevel world) {
            int minChunkX = min.getX() >> 4;
            int maxChunkX = max.getX() >> 4;
            int minChunkZ = min.getZ() >> 4;
            int maxChunkZ = max.getZ() >> 4;
            for (int x = minChunkX; x <= maxChunkX; x++) {
                for (int z = minChunkZ; z <= maxChunkZ; z++) {
                    if (world.getChunkSource().getChunkNow(x, z) == null) return false;
                }
            }
            return true;
        }

        /**
         * Same rectangle as ready, but checks whether each chunk's entities have loaded, which can
         * lag behind the chunk itself.
         */
        boolean entitiesReady(ServerLevel world) {
            int minChunkX = min.getX() >> 4;
            int maxChunkX = max.getX() >> 4;
            int minChunkZ = min.getZ() >> 4;
            int maxChunkZ = max.getZ() >> 4;
            for (int x = minChunkX; x <= maxChunkX; x++) {
                for (int z = minChunkZ; z <= maxChunkZ; z++) {
                    if (!world.areEntitiesLoaded(ChunkPos.asLong(x, z))) return false;
                }
            }
            return true;
        }
    }

    /**
     * Chunk events are buffered here and re-inspected on the server tick.
     */
    private static final java.util.Map<ServerLevel, java.util.Set<ChunkPos>> EVENTS =
        new java.util.IdentityHashMap<>();

    /**
     * Per level, tables found but not yet finalized; removing a key abandons that table until a
     * later scan of its chunk finds it again.
     */
    private static final java.util.Map<ServerLevel, java.util.Map<BlockPos, Pending>> WAITING =
        new java.util.IdentityHashMap<>();

    private record Wakeup(ServerLevel world, BlockPos table, long at) {}

    /**
     * Timed re-checks ordered by game tick, earliest first; drain turns each due entry back into a
     * chunk event for the table's chunk.
     */
    private static final java.util.PriorityQueue<Wakeup> WAKEUPS =
        new java.util.PriorityQueue<>(java.util.Comparator.comparingLong(Wakeup::at));

    /**
     * Drops any earlier wakeup for the same table first, so each table has at most one wakeup and
     * the newest time wins, even when it is later.
     */
    private static void schedule(ServerLevel world, BlockPos table, long at) {
        WAKEUPS.removeIf(w -> w.world() == world && w.table().equals(table));
        WAKEUPS.add(new Wakeup(world, table.immutable(), at));
    }

    /**
     * Only overworld chunks are queued, and the set is changed inside an executor task rather than
     * on the calling thread.
     */
    public static void onChunkLoaded(ServerLevel world, ChunkPos pos) {
        if (!ServerLevel.OVERWORLD.equals(world.dimension())) return;
        world.getServer().execute(() ->
            EVENTS.computeIfAbsent(world, w -> new HashSet<>()).add(pos));
    }

    public static void onChunkUnloaded(ServerLevel world, ChunkPos pos) {
        // Forgets wakeups and entries whose table sits in the unloaded chunk; entries whose table
        // lies elsewhere stay and fail ready until the chunk returns.
        world.getServer().execute(() -> {
            WAKEUPS.removeIf(w -> w.world() == world
                && new ChunkPos(w.table()).equals(pos));
            java.util.Map<BlockPos, Pending> waiting = WAITING.get(world);
            if (waiting != null) {
                waiting.keySet().removeIf(p -> new ChunkPos(p).equals(pos));
                if (waiting.isEmpty()) WAITING.remove(world);
            }
        });
    }

    public static void drain(
        MinecraftServer server,
        EntityType<MedievalSoldierEntity> soldierType
    ) {
        // Every wakeup time is compared against overworld game time, whatever level it belongs to.
        long now = server.overworld().getGameTime();
        while (!WAKEUPS.isEmpty() && WAKEUPS.peek().at() <= now) {
            Wakeup w = WAKEUPS.remove();
            // Due wakeups for levels of another server are removed and not requeued.
            if (w.world().getServer() == server) {
                EVENTS.computeIfAbsent(w.world(), x -> new HashSet<>())
                    .add(new ChunkPos(w.table()));
            }
        }
        if (EVENTS.isEmpty()) return;

        // Works on a copy and clears the buffer, so events queued during this pass are handled on
        // the next call.
        java.util.Map<ServerLevel, Set<ChunkPos>> events =
            new java.util.IdentityHashMap<>(EVENTS);
        EVENTS.clear();

        for (var entry : events.entrySet()) {
            ServerLevel world = entry.getKey();
            if (world.getServer() != server) continue;
            java.util.Map<BlockPos, Pending> waiting =
                WAITING.computeIfAbsent(world, w -> new HashMap<>());
            Set<BlockPos> candidates = new HashSet<>();
            for (ChunkPos pos : entry.getValue()) {
                net.minecraft.world.level.chunk.LevelChunk chunk =
                    world.getChunkSource().getChunkNow(pos.x, pos.z);
                // Unloaded chunks are not scanned, but their positions still select candidates
                // further down.
                if (chunk == null) continue;
                for (BlockPos worldPos : chunk.getBlockEntitiesPos()) {
                    BlockState state = chunk.getBlockState(worldPos);
                    if (!(state.getBlock() instanceof WatchpostBlock)
                        || state.getValue(WatchpostBlock.PART) != WatchpostPart.MAIN) continue;
                    if (!(chunk.getBlockEntity(worldPos) instanceof WatchpostBlockAccess access)) {
                        continue;
                    }
                    GarrisonData recovering =
                        DragonKnightCastleReoccupation.pending(world, worldPos, access);
                    // A reoccupation that is recorded but not yet due only schedules a wakeup at
                    // its time; the table is not queued now.
                    if (recovering != null && recovering.dragonReoccupyAt > now) {
                        schedule(world, worldPos, recovering.dragonReoccupyAt);
                        continue;
                    }
                    // Skips tables not flagged as pending worldgen castles or already holding a
                    // castle id, unless a reoccupation record exists.
                    if ((!access.isWorldgenCastlePending() || access.getCastleId() != null)
                        && recovering == null) {
                        continue;
                    }
                    Direction facing = state.getValue(WatchpostBlock.FACING);
                    // Facing becomes a turn count used for the bounds and kept for the service
                    // call: SOUTH 0, WEST 1, NORTH 2, EAST 3, and vertical facings fall back to 0.
                    int turns = switch (facing) {
                        case EAST -> 3;
                        case SOUTH -> 0;
                        case WEST -> 1;
                        case NORTH -> 2;
                        default -> 0;
                    };
                    try {
                        BlockPos[] bounds =
                            DragonKnightCastleService.naturalBounds(world, worldPos, turns);
                        // putIfAbsent keeps an existing entry and its readyAt when the same chunk
                        // is scanned again.
                        waiting.putIfAbsent(worldPos.immutable(),
                            new Pending(worldPos.immutable(), turns, bounds[0], bounds[1], -1L));
                    } catch (Exception ex) {
                        BrireRioCore.LOGGER.error(
                            "Cannot read worldgen castle blueprint at " + worldPos, ex);
                    }
                }
                // Any waiting table whose bounds cover this loaded chunk becomes a candidate,
                // including tables found in earlier passes.
                for (Pending p : waiting.values()) {
                    if (p.includes(pos)) candidates.add(p.table());
                }
            }
            // Also covers event chunks skipped above as unloaded, so their tables are re-evaluated
            // and can have their delay disarmed.
            for (Pending p : waiting.values()) {
                if (entry.getValue().stream().anyMatch(p::includes)) candidates.add(p.table());
            }
            for (BlockPos table : candidates) {
                Pending p = waiting.get(table);
                if (p == null) continue;
                // Losing any chunk in the bounds disarms the reoccupation delay, so it starts over
                // once everything is loaded again.
                if (!p.ready(world)) {
                    if (p.readyAt() >= 0) {
                        waiting.put(table, new Pending(p.table(), p.turns(), p.min(), p.max(), -1L));
                    }
                    continue;
                }
                if (!(world.getBlockEntity(table) instanceof WatchpostBlockAccess access)) {
                    waiting.remove(table);
                    continue;
                }
                // Bounds below the minimum build height, at or above the maximum, or outside the
                // world border at either corner are dropped with a warning and not retried.
                if (p.min().getY() < world.getMinBuildHeight()
                    || p.max().getY() >= world.getMaxBuildHeight()
                    || !world.getWorldBorder().isWithinBounds(p.min())
                    || !world.getWorldBorder().isWithinBounds(p.max())) {
                    BrireRioCore.LOGGER.warn(
                        "Generated castle outside world bounds at {}", table);
                    waiting.remove(table);
                    continue;
                }
                GarrisonData reoccupation =
                    DragonKnightCastleReoccupation.due(world, table, access);
                // Without a due reoccupation, only a table still flagged pending and lacking a
                // castle id goes on to initialization.
                if (reoccupation == null
                    && (!access.isWorldgenCastlePending() || access.getCastleId() != null)) {
                    waiting.remove(table);
                    continue;
                }
                if (reoccupation != null) {
                    // Chunks can be complete before their entities are loaded: wait for the
                    // entities of every chunk, then one more delay, before reoccupying.
                    if (!p.entitiesReady(world)) {
                        if (p.readyAt() >= 0) {
                            waiting.put(table, new Pending(p.table(), p.turns(),
                                p.min(), p.max(), -1L));
                        }
                        schedule(world, table, now + 20L);
                        continue;
                    }
                    // The first pass with entities ready arms a 20-tick delay: ready at tick 1000
                    // gives readyAt 1020, and the wakeup at 1020 brings the table back here to
                    // reoccupy if the area is still loaded.
                    if (p.readyAt() < 0) {
                        waiting.put(table, new Pending(p.table(), p.turns(),
                            p.min(), p.max(), now + 20L));
                        schedule(world, table, now + 20L);
                        continue;
                    }
                    // An early visit, such as one from an overlapping chunk event, only
                    // reschedules for readyAt.
                    if (now < p.readyAt()) {
                        schedule(world, table, p.readyAt());
                        continue;
                    }
                }
                // The entry is removed before the service call, so a zero count is only logged and
                // not retried from WAITING.
                waiting.remove(table);
                int count = reoccupation == null
                    ? DragonKnightCastleService.initializeNatural(world, soldierType, table, p.turns())
                    : DragonKnightCastleService.reoccupy(world, soldierType, table, p.turns(), reoccupation);
                if (count == 0) {
                    BrireRioCore.LOGGER.warn(
                        "Generated castle initialization failed at {}; pending table is preserved for diagnosis",
                        table);
                }
            }
            if (waiting.isEmpty()) WAITING.remove(world);
        }
    }

    public static void clearRuntime() {
        EVENTS.clear();
        WAITING.clear();
        WAKEUPS.clear();
    }
}
