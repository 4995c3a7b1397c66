/*
 * Stores every garrison record in one saved-data object kept in the overworld's storage, and
 * maintains two chunk indexes over those records that are rebuilt only when read. Each mutator
 * changes a GarrisonData through its setters and calls setDirty so the storage writes it out.
 * Changes to a center or to the set of garrisons invalidate the watchpost index, which also
 * invalidates the tax index. Boundary changes invalidate only the tax index. Readers rebuild a
 * dirty index on first access, and the tax index is also rebuilt whenever it is asked for a radius
 * other than the one it was built with.
 */
package com.brirerio.mod.npc.organization;

import com.brirerio.mod.block.garrison.WatchpostBlockAccess;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

import org.jetbrains.annotations.Nullable;

public final class GarrisonManager extends SavedData {
    private static final String SAVE_ID = "medieval-machinery_garrisons";
    /**
     * Insertion order is kept, so findFirstByOwner returns the earliest inserted match and save
     * writes records in that same order.
     */
    private final Map<UUID, GarrisonData> garrisons = new LinkedHashMap<>();
    /**
     * Maps a dimension id to a chunk key to the garrisons whose center lies in that chunk; it
     * starts empty but is never read before a rebuild, because the dirty flag starts true.
     */
    private Map<String, Map<Long, List<GarrisonData>>> watchpostsByChunk = Map.of();
    private boolean watchpostChunkIndexDirty = true;
    /**
     * Maps a dimension id to a chunk key to the castles whose candidate tax chunks, computed for
     * taxChunkIndexRadius, include that chunk.
     */
    private Map<String, Map<Long, List<GarrisonData>>> taxCastlesByChunk = Map.of();
    private Map<UUID, Set<Long>> taxExpectedChunks = Map.of();
    private boolean taxChunkIndexDirty = true;
    /**
     * Holds the radius of the last tax index build; -1 before any build, so the first call always
     * rebuilds.
     */
    private int taxChunkIndexRadius = -1;

    /**
     * The tax index also skips castles without a center or dimension and derives chunks from the
     * castle, so anything that moves a center must drop both indexes.
     */
    private void invalidateWatchpostChunkIndex() {
        watchpostChunkIndexDirty = true;
        invalidateTaxChunkIndex();
    }

    private void invalidateTaxChunkIndex() {
        taxChunkIndexDirty = true;
    }

    /**
     * Rebuilds when the index is dirty or the radius differs, so callers that alternate radii (say
     * 2 then 3) pay a full rebuild on each switch. Set.copyOf collapses duplicate candidate keys,
     * so a castle is listed once per chunk. Both maps are built fresh and then swapped in whole.
     */
    private void ensureTaxChunkIndex(int radius) {
        if (!taxChunkIndexDirty && taxChunkIndexRadius == radius) {
            return;
        }
        Map<String, Map<Long, List<GarrisonData>>> byChunk = new HashMap<>();
        Map<UUID, Set<Long>> expected = new HashMap<>();
        for (GarrisonData castle : garrisons.values()) {
            if (castle.getCenter() == null || castle.getCenterDimension() == null) {
                continue;
            }
            Set<Long> chunks = Set.copyOf(CastleAreaService.candidateChunkKeys(castle, radius));
            expected.put(castle.getId(), chunks);
            Map<Long, List<GarrisonData>> dimension = byChunk.computeIfAbsent(castle.getCenterDimension(), ignored -> new HashMap<>());
            for (long key : chunks) {
                dimension.computeIfAbsent(key, ignored -> new ArrayList<>()).add(castle);
            }
        }
        taxCastlesByChunk = byChunk;
        taxExpectedChunks = expected;
        taxChunkIndexRadius = radius;
        taxChunkIndexDirty = false;
    }

    /**
     * Returns the index's own inner map for the dimension, or an empty map when no castle there
     * has a center; the next rebuild replaces it with a new map.
     */
    public Map<Long, List<GarrisonData>> getTaxCastlesByChunk(String dimension, int radius) {
        ensureTaxChunkIndex(radius);
        return taxCastlesByChunk.getOrDefault(dimension, Map.of());
    }

    /**
     * A null dimension or position yields an empty list without touching the index.
     */
    public Collection<GarrisonData> getTaxCastlesInChunk(String dimension, net.minecraft.world.level.ChunkPos pos, int radius) {
        if (dimension == null || pos == null) {
            return List.of();
        }
        return getTaxCastlesByChunk(dimension, radius).getOrDefault(pos.toLong(), List.of());
    }

    /**
     * Unknown ids and castles lacking a center or dimension get an empty set.
     */
    public Set<Long> getExpectedTaxChunks(UUID castleId, int radius) {
        ensureTaxChunkIndex(radius);
        return taxExpectedChunks.getOrDefault(castleId, Set.of());
    }

    /**
     * Keys each garrison by the chunk containing its center. The shift by 4 floors toward negative
     * infinity, so x = 17 gives chunk 1 and x = -1 gives chunk -1, not 0. This index ignores
     * radius and is rebuilt only after invalidation.
     */
    public Collection<GarrisonData> getWatchpostsInChunk(String dimensionId, net.minecraft.world.level.ChunkPos pos) {
        if (dimensionId == null || pos == null) {
            return List.of();
        }
        if (watchpostChunkIndexDirty) {
            Map<String, Map<Long, List<GarrisonData>>> next = new HashMap<>();
            for (GarrisonData castle : garrisons.values()) {
                BlockPos center = castle.getCenter();
                String dimension = castle.getCenterDimension();
                if (center == null || dimension == null) {
                    continue;
                }
                long key = net.minecraft.world.level.ChunkPos.asLong(center.getX() >> 4, center.getZ() >> 4);
                next.computeIfAbsent(dimension, ignored -> new HashMap<>())
                    .computeIfAbsent(key, ignored -> new ArrayList<>())
                    .add(castle);
            }
            watchpostsByChunk = next;
            watchpostChunkIndexDirty = false;
        }
        return watchpostsByChunk.getOrDefault(dimensionId, Map.of()).getOrDefault(pos.toLong(), List.of());
    }

    /**
     * Always resolves through the overworld, so calls from every dimension share one instance; the
     * registries argument is not used when loading.
     */
    public static GarrisonManager get(ServerLevel world) {
        ServerLevel overworld = world.getServer().overworld();
        return overworld.getDataStorage().computeIfAbsent(
            new SavedData.Factory<>(
                GarrisonManager::new,
                (nbt, registries) -> fromNbt(nbt),
                null
            ),
            SAVE_ID
        );
    }

    public GarrisonData create(UUID ownerId, @Nullable UUID kingdomId, String name) {
        return create(ownerId, kingdomId, name, null);
    }

    /**
     * Assigns a random id and invalidates the indexes because the center affects both; this method
     * sets no center dimension itself.
     */
    public GarrisonData create(UUID ownerId, @Nullable UUID kingdomId, String name, @Nullable BlockPos center) {
        GarrisonData garrison = new GarrisonData(UUID.randomUUID(), ownerId, kingdomId, name);
        garrison.setCenter(center);
        garrisons.put(garrison.getId(), garrison);
        invalidateWatchpostChunkIndex();
        setDirty();
        return garrison;
    }

    @Nullable
    public GarrisonData findFirstByOwner(UUID ownerId) {
        for (GarrisonData garrison : garrisons.values()) {
            if (garrison.getOwnerId().equals(ownerId)) {
                return garrison;
            }
        }
        return null;
    }

    /**
     * An existing garrison only gains a kingdom when it has none, and an assigned kingdom is never
     * overwritten here. A new one is named "Garnison " followed by the player name.
     */
    public GarrisonData getOrCreateDefault(UUID ownerId, @Nullable UUID kingdomId, String playerName) {
        GarrisonData existing = findFirstByOwner(ownerId);
        if (existing != null) {
            if (existing.getKingdomId() == null && kingdomId != null) {
                existing.setKingdomId(kingdomId);
                setDirty();
            }
            return existing;
        }
        return create(ownerId, kingdomId, "Garnison " + playerName);
    }

    public boolean rename(UUID castleId, String name) {
        GarrisonData garrison = garrisons.get(castleId);
        if (garrison == null) {
            return false;
        }
        garrison.setName(name);
        setDirty();
        return true;
    }

    /**
     * Detached garrisons also lose their order style. kingdomId must be non-null because equals is
     * called on it, and nothing is marked dirty when no garrison matched.
     */
    public void clearKingdom(UUID kingdomId) {
        boolean changed = false;
        for (GarrisonData garrison : garrisons.values()) {
            if (kingdomId.equals(garrison.getKingdomId())) {
                garrison.setKingdomId(null);
                garrison.setOrderStyle(OrderStyle.NONE);
                changed = true;
            }
        }
        if (changed) {
            setDirty();
        }
    }

    /**
     * The add or remove result decides both the return value and whether the data is marked dirty.
     */
    public boolean setPlayerMember(UUID castleId, UUID playerId, boolean member) {
        GarrisonData castle = garrisons.get(castleId);
        if (castle == null || playerId == null) {
            return false;
        }
        boolean changed = member ? castle.addPlayerMember(playerId) : castle.removePlayerMember(playerId);
        if (changed) {
            setDirty();
        }
        return changed;
    }

    /**
     * The style is stored as given even when newKingdomId is null, unlike setCastleContext.
     */
    public void transferOwnership(UUID castleId, UUID newOwnerId, @Nullable UUID newKingdomId, OrderStyle style) {
        GarrisonData garrison = garrisons.get(castleId);
        if (garrison == null || newOwnerId == null) {
            return;
        }
        garrison.setOwnerId(newOwnerId);
        garrison.setKingdomId(newKingdomId);
        garrison.setOrderStyle(style);
        setDirty();
    }

    /**
     * Without a kingdom the style is forced to NONE.
     */
    public void setCastleContext(UUID castleId, @Nullable UUID kingdomId, OrderStyle style) {
        GarrisonData garrison = garrisons.get(castleId);
        if (garrison == null) {
            return;
        }
        garrison.setKingdomId(kingdomId);
        garrison.setOrderStyle(kingdomId == null ? OrderStyle.NONE : style);
        setDirty();
    }

    public void setOrderStyle(UUID garrisonId, OrderStyle style) {
        GarrisonData garrison = garrisons.get(garrisonId);
        if (garrison != null && garrison.getOrderStyle() != style) {
            garrison.setOrderStyle(style);
            setDirty();
        }
    }

    public void registerSoldier(UUID garrisonId, UUID soldierId) {
        GarrisonData garrison = garrisons.get(garrisonId);
        if (garrison != null && garrison.addSoldier(soldierId)) {
            setDirty();
        }
    }

    public void unregisterSoldier(UUID garrisonId, UUID soldierId) {
        GarrisonData garrison = garrisons.get(garrisonId);
        if (garrison != null && garrison.removeSoldier(soldierId)) {
            setDirty();
        }
    }

    /**
     * Unknown ids count as 0.
     */
    public int getSoldierCount(UUID garrisonId) {
        GarrisonData garrison = garrisons.get(garrisonId);
        return garrison == null ? 0 : garrison.getSoldierCount();
    }

    public boolean addSupplyChest(UUID castleId, BlockPos pos) {
        GarrisonData garrison = garrisons.get(castleId);
        if (garrison != null && garrison.addSupplyChest(pos)) {
            setDirty();
            return true;
        }
        return false;
    }

    public boolean removeSupplyChest(UUID castleId, BlockPos pos) {
        GarrisonData garrison = garrisons.get(castleId);
        if (garrison != null && garrison.removeSupplyChest(pos)) {
            setDirty();
            return true;
        }
        return false;
    }

    /**
     * Only garrisons whose center dimension equals dimensionId are scanned, so ones without a
     * dimension are skipped. The non-short-circuit |= keeps every garrison visited after the first
     * removal.
     */
    public boolean removeSupplyChestEverywhere(BlockPos pos, String dimensionId) {
        if (pos == null || dimensionId == null) {
            return false;
        }
        boolean changed = false;
        for (GarrisonData garrison : garrisons.values()) {
            if (!dimensionId.equals(garrison.getCenterDimension())) {
                continue;
            }
            changed |= garrison.removeSupplyChest(pos);
        }
        if (changed) {
            setDirty();
        }
        return changed;
    }

    @Nullable
    public GarrisonData findBySupplyChest(BlockPos pos, @Nullable String dimensionId) {
        if (pos == null) {
            return null;
        }
        for (GarrisonData garrison : garrisons.values()) {
            if (dimensionId != null && dimensionId.equals(garrison.getCenterDimension()) && garrison.getSupplyChestPositions().contains(pos)) {
                return garrison;
            }
        }
        return null;
    }

    public boolean addTaxChest(UUID castleId, BlockPos pos) {
        GarrisonData garrison = garrisons.get(castleId);
        if (garrison != null && garrison.addTaxChest(pos)) {
            setDirty();
            return true;
        }
        return false;
    }

    /**
     * Returns false at once for unknown castles or ones with no tax chests, and marks dirty only
     * if some removal reported a change.
     */
    public boolean clearTaxChests(UUID castleId) {
        GarrisonData garrison = garrisons.get(castleId);
        if (garrison == null || garrison.getTaxChestPositions().isEmpty()) {
            return false;
        }

        boolean changed = false;
        for (BlockPos pos : garrison.getTaxChestPositions()) {
            changed |= garrison.removeTaxChest(pos);
        }
        if (changed) {
            setDirty();
        }
        return changed;
    }

    public boolean removeTaxChest(UUID castleId, BlockPos pos) {
        GarrisonData garrison = garrisons.get(castleId);
        if (garrison != null && garrison.removeTaxChest(pos)) {
            setDirty();
            return true;
        }
        return false;
    }

    /**
     * A null dimension matches nothing and returns false.
     */
    public boolean removeTaxChestEverywhere(BlockPos pos, @Nullable String dimensionId) {
        if (pos == null) {
            return false;
        }
        boolean changed = false;
        for (GarrisonData garrison : garrisons.values()) {
            if (dimensionId == null || !dimensionId.equals(garrison.getCenterDimension())) {
                continue;
            }
            changed |= garrison.removeTaxChest(pos);
        }
        if (changed) {
            setDirty();
        }
        return changed;
    }

    @Nullable
    public GarrisonData findByTaxChest(BlockPos pos, @Nullable String dimensionId) {
        if (pos == null) {
            return null;
        }
        for (GarrisonData garrison : garrisons.values()) {
            if (dimensionId == null || !dimensionId.equals(garrison.getCenterDimension())) {
                continue;
            }
            if (garrison.getTaxChestPositions().contains(pos)) {
                return garrison;
            }
        }
        return null;
    }

    /**
     * Lets code that edits tax state directly on a GarrisonData flag it for saving.
     */
    public void markTaxDataDirty() {
        setDirty();
    }

    @Nullable
    public GarrisonData get(UUID id) {
        return garrisons.get(id);
    }

    /**
     * Returns an unmodifiable snapshot of the collection; the GarrisonData objects in it are the
     * stored ones.
     */
    public Collection<GarrisonData> getAll() {
        return List.copyOf(garrisons.values());
    }

    /**
     * Removal is skipped when source and target are the same, so a soldier already in the target
     * reports no change. An unknown source is ignored and the soldier is still added to the
     * target. Other castles are not searched.
     */
    public boolean reassignSoldier(UUID soldierId, @Nullable UUID sourceCastleId, UUID targetCastleId) {
        if (soldierId == null || targetCastleId == null) {
            return false;
        }
        GarrisonData target = garrisons.get(targetCastleId);
        if (target == null) {
            return false;
        }

        boolean changed = false;
        if (sourceCastleId != null) {
            GarrisonData source = garrisons.get(sourceCastleId);
            if (source != null && !sourceCastleId.equals(targetCastleId)) {
                changed |= source.removeSoldier(soldierId);
            }
        }
        changed |= target.addSoldier(soldierId);

        if (changed) {
            setDirty();
        }
        return changed;
    }

    /**
     * Leaves the center dimension as it is and always invalidates and marks dirty, even when the
     * center is unchanged.
     */
    public void setCenter(UUID castleId, @Nullable BlockPos center) {
        GarrisonData garrison = garrisons.get(castleId);
        if (garrison == null) {
            return;
        }
        garrison.setCenter(center);
        invalidateWatchpostChunkIndex();
        setDirty();
    }

    /**
     * CastleAreaService.canAddBoundaryPoint is checked first. A duplicate is then judged on x and
     * z only, so with (10,64,5) stored, (10,80,5) is rejected. The census is cleared because the
     * area changed; only the tax index is invalidated, since the center did not move.
     */
    public boolean addBoundaryPoint(UUID castleId, BlockPos point) {
        GarrisonData garrison = garrisons.get(castleId);
        if (garrison == null || !CastleAreaService.canAddBoundaryPoint(garrison, point)) {
            return false;
        }
        List<BlockPos> points = new ArrayList<>(garrison.getBoundaryPoints());
        BlockPos immutable = point.immutable();
        for (BlockPos existing : points) {
            if (existing.getX() == immutable.getX() && existing.getZ() == immutable.getZ()) {
                return false;
            }
        }
        points.add(immutable);
        garrison.setBoundaryPoints(points);
        garrison.clearTaxChunkCensus();
        invalidateTaxChunkIndex();
        setDirty();
        return true;
    }

    /**
     * Picks the nearest point by horizontal squared distance, computed in long to avoid overflow.
     * The start value of max² + 1 admits only points within the limit, and strict < keeps the
     * first of equal candidates. Example with max 3: an offset of (2,2) gives 8 ≤ 9 and is
     * removed; an offset of (3,1) gives 10 and is rejected.
     */
    public boolean removeBoundaryPointNear(UUID castleId, BlockPos point, int maxHorizontalDistance) {
        GarrisonData garrison = garrisons.get(castleId);
        if (garrison == null || point == null || garrison.getBoundaryPoints().isEmpty()) {
            return false;
        }
        List<BlockPos> points = new ArrayList<>(garrison.getBoundaryPoints());
        int bestIndex = -1;
        long bestDistanceSq = (long) maxHorizontalDistance * maxHorizontalDistance + 1L;
        for (int i = 0; i < points.size(); i++) {
            BlockPos candidate = points.get(i);
            long dx = (long) candidate.getX() - (long) point.getX();
            long dz = (long) candidate.getZ() - (long) point.getZ();
            long distanceSq = dx * dx + dz * dz;
            if (distanceSq < bestDistanceSq) {
                bestDistanceSq = distanceSq;
                bestIndex = i;
            }
        }
        if (bestIndex < 0 || bestDistanceSq > (long) maxHorizontalDistance * maxHorizontalDistance) {
            return false;
        }
        points.remove(bestIndex);
        garrison.setBoundaryPoints(points);
        garrison.clearTaxChunkCensus();
        invalidateTaxChunkIndex();
        setDirty();
        return true;
    }

    /**
     * Returns false when there is no boundary to clear, without touching the census or the index.
     */
    public boolean clearBoundary(UUID castleId) {
        GarrisonData garrison = garrisons.get(castleId);
        if (garrison == null || garrison.getBoundaryPoints().isEmpty()) {
            return false;
        }
        garrison.setBoundaryPoints(List.of());
        garrison.clearTaxChunkCensus();
        invalidateTaxChunkIndex();
        setDirty();
        return true;
    }

    /**
     * Compares against the immutable copy and returns false when nothing changes, so callers can
     * tell a real update from a repeat.
     */
    public boolean setRallyPoint(UUID castleId, @Nullable BlockPos rallyPoint) {
        GarrisonData garrison = garrisons.get(castleId);
        if (garrison == null) {
            return false;
        }
        BlockPos old = garrison.getRallyPoint();
        BlockPos next = rallyPoint == null ? null : rallyPoint.immutable();
        if (Objects.equals(old, next)) {
            return false;
        }
        garrison.setRallyPoint(next);
        setDirty();
        return true;
    }

    /**
     * Returns early when both center and dimension are unchanged, so repeated calls do not force
     * index rebuilds.
     */
    public void setCenter(UUID castleId, @Nullable BlockPos center, @Nullable String dimensionId) {
        GarrisonData garrison = garrisons.get(castleId);
        if (garrison == null) {
            return;
        }
        if (Objects.equals(garrison.getCenter(), center) && Objects.equals(garrison.getCenterDimension(), dimensionId)) {
            return;
        }
        garrison.setCenter(center);
        garrison.setCenterDimension(dimensionId);
        invalidateWatchpostChunkIndex();
        setDirty();
    }

    /**
     * Fills in a missing dimension for garrisons that have a center. It checks each level whose
     * chunk at the center is already loaded for a watchpost block entity bound to this castle id,
     * and the first such level wins. Castles whose chunk is not loaded anywhere stay without a
     * dimension until a later call.
     */
    public void recoverLegacyCenterDimensions(MinecraftServer server) {
        boolean changed = false;
        for (GarrisonData castle : garrisons.values()) {
            BlockPos center = castle.getCenter();
            if (center == null || castle.getCenterDimension() != null) {
                continue;
            }
            for (ServerLevel world : server.getAllLevels()) {
                if (!world.hasChunkAt(center)) {
                    continue;
                }
                if (world.getBlockEntity(center) instanceof WatchpostBlockAccess watchpost
                    && castle.getId().equals(watchpost.getCastleId())) {
                    castle.setCenterDimension(world.dimension().location().toString());
                    changed = true;
                    break;
                }
            }
        }
        if (changed) {
            invalidateWatchpostChunkIndex();
            setDirty();
        }
    }

    public boolean remove(UUID id) {
        if (garrisons.remove(id) != null) {
            invalidateWatchpostChunkIndex();
            setDirty();
            return true;
        }
        return false;
    }

    public CompoundTag save(CompoundTag nbt, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        for (GarrisonData garrison : garrisons.values()) {
            list.add(garrison.toNbt());
        }
        nbt.put("Garrisons", list);
        return nbt;
    }

    /**
     * Tag type 10 is the NBT compound type. A later record with a repeated id replaces the earlier
     * one. The indexes start dirty, so the first read builds them.
     */
    private static GarrisonManager fromNbt(CompoundTag nbt) {
        GarrisonManager manager = new GarrisonManager();
        ListTag list = nbt.getList("Garrisons", 10);
        for (int i = 0; i < list.size(); i++) {
            GarrisonData garrison = GarrisonData.fromNbt(list.getCompound(i));
            manager.garrisons.put(garrison.getId(), garrison);
        }
        return manager;
    }
}
