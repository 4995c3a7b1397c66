/*
 * Holds the saved state of one garrison: who owns it, its name and order style, where it sits, who
 * belongs to it, its chests, its tax counters, its boundary points and a per-chunk villager
 * census. Setters guard their input by ignoring nulls, clamping numbers to zero or more, storing
 * immutable positions and capping name length. Changing the owner or kingdom while a generated
 * supply stock exists stops that stock and turns off dragon reoccupation. toNbt writes every field
 * into one flat CompoundTag using numbered keys plus a count, and fromNbt reads them back,
 * skipping incomplete entries and cleaning the boundary through
 * CastleAreaService.sanitizeBoundary.
 */
package com.brirerio.mod.npc.organization;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;

import org.jetbrains.annotations.Nullable;

public final class GarrisonData {
    private final UUID id;
    private UUID ownerId;
    @Nullable
    private UUID kingdomId;
    private String name;
    private OrderStyle orderStyle = OrderStyle.NONE;
    @Nullable
    private BlockPos center;
    @Nullable
    private String centerDimension;
    @Nullable
    private BlockPos rallyPoint;
    /**
     * Linked sets keep insertion order, so toNbt numbers entries in the order they were added and
     * fromNbt restores that same order.
     */
    private final Set<UUID> soldierIds = new LinkedHashSet<>();
    private final Set<UUID> playerMemberIds = new LinkedHashSet<>();
    private final Set<BlockPos> supplyChestPositions = new LinkedHashSet<>();
    private final Set<BlockPos> taxChestPositions = new LinkedHashSet<>();
    private long storedTaxEmeralds;
    /**
     * Long.MIN_VALUE is the starting value and also the value fromNbt uses when the key is
     * missing, so a new garrison and a loaded one without this key hold the same value.
     */
    private long lastTaxDay = Long.MIN_VALUE;
    private long lastWatchpostLoadedTaxDay = Long.MIN_VALUE;
    private long taxActiveTicks;
    private long taxPayoutCount;
    private long taxLastGameTime = Long.MIN_VALUE;
    private int lastKnownAdultVillagerCount;
    private final List<BlockPos> boundaryPoints = new ArrayList<>();
    /**
     * Maps a long chunk key to a villager count; both setTaxChunkVillagerCount and fromNbt clamp
     * the counts to zero or more.
     */
    private final Map<Long, Integer> taxVillagersByChunk = new LinkedHashMap<>();
    private boolean taxChunkCensusAuthoritative;
    /**
     * These package-private fields are read and changed directly by other classes in this package;
     * setOwnerId and setKingdomId also change them, and toNbt and fromNbt save and load them.
     */
    @Nullable
    DragonKnightCastleSupplyService.Stock generatedSupplyStock;
    /**
     * -1 is the starting value and is also restored when ownership changes or when the saved key
     * is missing.
     */
    long dragonReoccupyAt = -1L;
    boolean dragonReoccupationDisabled;
    final Set<UUID> dragonMachineIds = new LinkedHashSet<>();

    public GarrisonData(UUID id, UUID ownerId, @Nullable UUID kingdomId, String name) {
        this.id = id;
        this.ownerId = ownerId;
        this.kingdomId = kingdomId;
        this.name = name;
    }

    public UUID getId() {
        return this.id;
    }

    /**
     * Returns the same id as getId.
     */
    public UUID getCastleId() {
        return this.id;
    }

    public UUID getOwnerId() {
        return this.ownerId;
    }

    @Nullable
    public UUID getKingdomId() {
        return this.kingdomId;
    }

    public String getName() {
        return this.name;
    }

    /**
     * Returns a copy, so changing the returned set does not change the garrison; use addSoldier
     * and removeSoldier instead.
     */
    public Set<UUID> getSoldierIds() {
        return Set.copyOf(this.soldierIds);
    }

    public int getSoldierCount() {
        return this.soldierIds.size();
    }

    public Set<UUID> getPlayerMemberIds() {
        return Set.copyOf(this.playerMemberIds);
    }

    /**
     * The owner counts as a member without being stored in playerMemberIds; a null id gives false.
     */
    public boolean isPlayerMember(UUID playerId) {
        return playerId != null && (this.ownerId.equals(playerId) || this.playerMemberIds.contains(playerId));
    }

    public boolean addPlayerMember(UUID playerId) {
        // Returns false for a null id, for the owner (who is therefore never stored twice) or for
        // an id already present.
        return playerId != null && !this.ownerId.equals(playerId) && this.playerMemberIds.add(playerId);
    }

    public boolean removePlayerMember(UUID playerId) {
        return playerId != null && this.playerMemberIds.remove(playerId);
    }

    public OrderStyle getOrderStyle() {
        return this.orderStyle;
    }

    @Nullable
    public BlockPos getCenter() {
        return this.center;
    }

    @Nullable
    public String getCenterDimension() {
        return this.centerDimension;
    }

    @Nullable
    public BlockPos getRallyPoint() {
        return this.rallyPoint;
    }

    public boolean addSoldier(UUID id) {
        return this.soldierIds.add(id);
    }

    public boolean removeSoldier(UUID id) {
        return this.soldierIds.remove(id);
    }

    public Set<BlockPos> getSupplyChestPositions() {
        return Set.copyOf(this.supplyChestPositions);
    }

    public boolean addSupplyChest(BlockPos pos) {
        // Stores an immutable copy, so a mutable position passed in cannot change later and break
        // the set's hashing.
        return pos != null && this.supplyChestPositions.add(pos.immutable());
    }

    public boolean removeSupplyChest(BlockPos pos) {
        return pos != null && this.supplyChestPositions.remove(pos);
    }

    public Set<BlockPos> getTaxChestPositions() {
        return Set.copyOf(this.taxChestPositions);
    }

    public boolean addTaxChest(BlockPos pos) {
        return pos != null && this.taxChestPositions.add(pos.immutable());
    }

    public boolean removeTaxChest(BlockPos pos) {
        return pos != null && this.taxChestPositions.remove(pos);
    }

    public long getStoredTaxEmeralds() {
        return this.storedTaxEmeralds;
    }

    public long getLastTaxDay() {
        return this.lastTaxDay;
    }

    public long getLastWatchpostLoadedTaxDay() {
        return this.lastWatchpostLoadedTaxDay;
    }

    public long getTaxActiveTicks() {
        return this.taxActiveTicks;
    }

    public long getTaxPayoutCount() {
        return this.taxPayoutCount;
    }

    public long getTaxLastGameTime() {
        return this.taxLastGameTime;
    }

    public int getLastKnownAdultVillagerCount() {
        return this.lastKnownAdultVillagerCount;
    }

    public void setLastKnownAdultVillagerCount(int value) {
        // Negative values are stored as 0.
        this.lastKnownAdultVillagerCount = Math.max(0, value);
    }

    public List<BlockPos> getBoundaryPoints() {
        return List.copyOf(this.boundaryPoints);
    }

    /**
     * Package-private. Replaces the whole list, drops null points and stores immutable copies; a
     * null list just clears it.
     */
    void setBoundaryPoints(List<BlockPos> points) {
        this.boundaryPoints.clear();
        if (points != null) {
            for (BlockPos point : points) {
                if (point != null) {
                    this.boundaryPoints.add(point.immutable());
                }
            }
        }
    }

    public Map<Long, Integer> getTaxVillagersByChunk() {
        return Map.copyOf(this.taxVillagersByChunk);
    }

    public Integer getTaxChunkVillagerCount(long chunkKey) {
        return this.taxVillagersByChunk.get(chunkKey);
    }

    public int getTaxChunkCensusSize() {
        return this.taxVillagersByChunk.size();
    }

    /**
     * True when every given key already has a census entry; an empty key set always gives true.
     */
    public boolean hasTaxChunkCensusForAll(Set<Long> chunkKeys) {
        return this.taxVillagersByChunk.keySet().containsAll(chunkKeys);
    }

    public void setTaxChunkVillagerCount(long chunkKey, int value) {
        this.taxVillagersByChunk.put(chunkKey, Math.max(0, value));
    }

    /**
     * Drops entries whose keys are not in chunkKeys and never adds missing ones. For example, with
     * a census of {1,2,3} and keys {2,3,4}, chunk 1 is removed, 4 is not added, and the method
     * returns true.
     */
    public boolean retainTaxChunkCensus(Set<Long> chunkKeys) {
        int before = this.taxVillagersByChunk.size();
        this.taxVillagersByChunk.keySet().retainAll(chunkKeys);
        return this.taxVillagersByChunk.size() != before;
    }

    /**
     * Also resets the authoritative flag and the last known adult count, so a cleared census
     * carries none of its earlier results.
     */
    public void clearTaxChunkCensus() {
        this.taxVillagersByChunk.clear();
        this.taxChunkCensusAuthoritative = false;
        this.lastKnownAdultVillagerCount = 0;
    }

    public boolean isTaxChunkCensusAuthoritative() {
        return this.taxChunkCensusAuthoritative;
    }

    public void setTaxChunkCensusAuthoritative(boolean value) {
        this.taxChunkCensusAuthoritative = value;
    }

    /**
     * Adds up all chunk counts, treating any negative value as 0.
     */
    public int getTaxChunkCensusTotal() {
        int total = 0;
        for (Integer integer : this.taxVillagersByChunk.values()) {
            int value = integer;
            total += Math.max(0, value);
        }
        return total;
    }

    public void setLastTaxDay(long value) {
        this.lastTaxDay = value;
    }

    public void setLastWatchpostLoadedTaxDay(long value) {
        this.lastWatchpostLoadedTaxDay = value;
    }

    public void setTaxLastGameTime(long value) {
        this.taxLastGameTime = value;
    }

    public void setTaxPayoutCount(long value) {
        this.taxPayoutCount = Math.max(0L, value);
    }

    public void addTaxActiveTicks(long amount) {
        // Amounts of zero or less are ignored; if the long sum wraps negative, Math.max sets the
        // counter to 0.
        if (amount <= 0L) {
            return;
        }
        this.taxActiveTicks = Math.max(0L, this.taxActiveTicks + amount);
    }

    public void addStoredTaxEmeralds(long amount) {
        if (amount <= 0L) {
            return;
        }
        // The balance is capped at Integer.MAX_VALUE. For example, a balance of 2147483640 plus
        // 100 is stored as 2147483647.
        this.storedTaxEmeralds = Math.min(2147483647L, this.storedTaxEmeralds + amount);
    }

    /**
     * Returns the whole balance and leaves it at 0.
     */
    public long withdrawStoredTaxEmeralds() {
        long amount = this.storedTaxEmeralds;
        this.storedTaxEmeralds = 0L;
        return amount;
    }

    public long removeStoredTaxEmeralds(long amount) {
        // Removes at most what is stored. For example, with 10 stored, a request for 25 returns 10
        // and leaves 0; a request of zero or less returns 0 and changes nothing.
        if (amount <= 0L || this.storedTaxEmeralds <= 0L) {
            return 0L;
        }
        long removed = Math.min(amount, this.storedTaxEmeralds);
        this.storedTaxEmeralds -= removed;
        return removed;
    }

    public void setOwnerId(UUID value) {
        if (value == null) {
            return;
        }
        // Only a real change of owner, while a supply stock exists, stops the stock, clears the
        // reoccupy time and disables reoccupation; setting the same owner again only assigns it.
        if (this.generatedSupplyStock != null && !Objects.equals(this.ownerId, value)) {
            this.generatedSupplyStock.stopped = true;
            this.dragonReoccupyAt = -1L;
            this.dragonReoccupationDisabled = true;
        }
        this.ownerId = value;
    }

    public void setKingdomId(@Nullable UUID value) {
        // Unlike setOwnerId, null is accepted here and clears the kingdom; going from a kingdom to
        // null also counts as a change and stops the stock.
        if (this.generatedSupplyStock != null && !Objects.equals(this.kingdomId, value)) {
            this.generatedSupplyStock.stopped = true;
            this.dragonReoccupyAt = -1L;
            this.dragonReoccupationDisabled = true;
        }
        this.kingdomId = value;
    }

    public void setName(String name) {
        if (name == null) {
            return;
        }
        // Null or blank names are ignored; other names are trimmed and cut to 48 characters. For
        // example, "  North Keep  " becomes "North Keep".
        String trimmed = name.trim();
        if (trimmed.isEmpty()) {
            return;
        }
        this.name = trimmed.length() > 48 ? trimmed.substring(0, 48) : trimmed;
    }

    public void setOrderStyle(OrderStyle style) {
        // Null falls back to OrderStyle.NONE, so orderStyle is never null and toNbt can call
        // getSerializedName on it.
        this.orderStyle = style == null ? OrderStyle.NONE : style;
    }

    public void setCenter(@Nullable BlockPos value) {
        this.center = value == null ? null : value.immutable();
    }

    public void setCenterDimension(@Nullable String value) {
        // Blank strings are stored as null, so toNbt omits the key and the value stays null after
        // a reload.
        this.centerDimension = value != null && !value.isBlank() ? value : null;
    }

    public void setRallyPoint(@Nullable BlockPos value) {
        this.rallyPoint = value == null ? null : value.immutable();
    }

    /**
     * Each collection is written as numbered keys (Soldier0, Soldier1, …) plus a count key that
     * fromNbt uses to loop, and positions are split into separate X, Y and Z ints. The center,
     * dimension and rally point are only written when set, so a missing key means null after
     * loading.
     */
    public CompoundTag toNbt() {
        CompoundTag nbt = new CompoundTag();
        nbt.putUUID("CastleId", this.id);
        nbt.putUUID("Owner", this.ownerId);
        if (this.kingdomId != null) {
            nbt.putUUID("KingdomId", this.kingdomId);
        }
        nbt.putString("Name", this.name);
        nbt.putString("OrderStyle", this.orderStyle.getSerializedName());
        if (this.center != null) {
            nbt.putInt("CenterX", this.center.getX());
            nbt.putInt("CenterY", this.center.getY());
            nbt.putInt("CenterZ", this.center.getZ());
        }
        if (this.centerDimension != null) {
            nbt.putString("CenterDimension", this.centerDimension);
        }
        if (this.rallyPoint != null) {
            nbt.putInt("RallyX", this.rallyPoint.getX());
            nbt.putInt("RallyY", this.rallyPoint.getY());
            nbt.putInt("RallyZ", this.rallyPoint.getZ());
        }
        int soldierIndex = 0;
        for (UUID soldierId : this.soldierIds) {
            nbt.putUUID("Soldier" + soldierIndex++, soldierId);
        }
        // The counter ends equal to the number of keys written, so the count always matches the
        // entries.
        nbt.putInt("SoldierCount", soldierIndex);
        int memberIndex = 0;
        for (UUID memberId : this.playerMemberIds) {
            nbt.putUUID("PlayerMember" + memberIndex++, memberId);
        }
        nbt.putInt("PlayerMemberCount", memberIndex);
        int supplyIndex = 0;
        for (BlockPos supplyPos : this.supplyChestPositions) {
            nbt.putInt("SupplyX" + supplyIndex, supplyPos.getX());
            nbt.putInt("SupplyY" + supplyIndex, supplyPos.getY());
            nbt.putInt("SupplyZ" + supplyIndex, supplyPos.getZ());
            ++supplyIndex;
        }
        nbt.putInt("SupplyCount", supplyIndex);
        int taxIndex = 0;
        for (BlockPos taxPos : this.taxChestPositions) {
            nbt.putInt("TaxX" + taxIndex, taxPos.getX());
            nbt.putInt("TaxY" + taxIndex, taxPos.getY());
            nbt.putInt("TaxZ" + taxIndex, taxPos.getZ());
            ++taxIndex;
        }
        nbt.putInt("TaxCount", taxIndex);
        nbt.putLong("StoredTaxEmeralds", this.storedTaxEmeralds);
        nbt.putLong("LastTaxDay", this.lastTaxDay);
        nbt.putLong("LastWatchpostLoadedTaxDay", this.lastWatchpostLoadedTaxDay);
        nbt.putLong("TaxActiveTicks", this.taxActiveTicks);
        nbt.putLong("TaxPayoutCount", this.taxPayoutCount);
        nbt.putLong("TaxLastGameTime", this.taxLastGameTime);
        nbt.putInt("LastKnownAdultVillagerCount", this.lastKnownAdultVillagerCount);
        nbt.putInt("BoundaryPointCount", this.boundaryPoints.size());
        for (int i = 0; i < this.boundaryPoints.size(); ++i) {
            BlockPos point = this.boundaryPoints.get(i);
            nbt.putInt("BoundaryX" + i, point.getX());
            nbt.putInt("BoundaryY" + i, point.getY());
            nbt.putInt("BoundaryZ" + i, point.getZ());
        }
        // The census goes in its own nested compound with Chunk/Count pairs, a Size and the
        // authoritative flag.
        CompoundTag census = new CompoundTag();
        int censusIndex = 0;
        for (Map.Entry<Long, Integer> entry : this.taxVillagersByChunk.entrySet()) {
            census.putLong("Chunk" + censusIndex, entry.getKey());
            census.putInt("Count" + censusIndex, entry.getValue());
            ++censusIndex;
        }
        census.putInt("Size", censusIndex);
        census.putBoolean("Authoritative", this.taxChunkCensusAuthoritative);
        nbt.put("TaxChunkCensus", census);
        if (this.generatedSupplyStock != null) nbt.put("GeneratedSupplyStock", this.generatedSupplyStock.toNbt());
        nbt.putLong("DragonReoccupyAt", this.dragonReoccupyAt);
        nbt.putBoolean("DragonReoccupationDisabled", this.dragonReoccupationDisabled);
        CompoundTag machineIds = new CompoundTag();
        // Machine ids are saved as the keys of a compound whose values are just true; fromNbt
        // reads only the keys.
        for (UUID machine : this.dragonMachineIds) machineIds.putBoolean(machine.toString(), true);
        nbt.put("DragonMachineIds", machineIds);
        return nbt;
    }

    public static GarrisonData fromNbt(CompoundTag nbt) {
        UUID id = nbt.getUUID("CastleId");
        UUID kingdom = nbt.hasUUID("KingdomId") ? nbt.getUUID("KingdomId") : null;
        // The name goes straight to the constructor, so a loaded name is not trimmed or capped the
        // way setName does it.
        GarrisonData data = new GarrisonData(id, nbt.getUUID("Owner"), kingdom, nbt.getString("Name"));
        data.orderStyle = OrderStyle.fromSerializedName(nbt.getString("OrderStyle"));
        // 3 is the NBT int tag type; all three coordinates must be present or the center stays
        // null. Later checks use 8 for string, 4 for long and 10 for compound.
        if (nbt.contains("CenterX", 3) && nbt.contains("CenterY", 3) && nbt.contains("CenterZ", 3)) {
            data.center = new BlockPos(nbt.getInt("CenterX"), nbt.getInt("CenterY"), nbt.getInt("CenterZ"));
        }
        if (nbt.contains("CenterDimension", 8)) {
            data.centerDimension = nbt.getString("CenterDimension");
        }
        if (nbt.contains("RallyX", 3) && nbt.contains("RallyY", 3) && nbt.contains("RallyZ", 3)) {
            data.rallyPoint = new BlockPos(nbt.getInt("RallyX"), nbt.getInt("RallyY"), nbt.getInt("RallyZ"));
        }
        // Negative counts become 0 and there is no upper limit; missing numbered entries are
        // skipped rather than stopping the loop.
        int count = Math.max(0, nbt.getInt("SoldierCount"));
        for (int i = 0; i < count; ++i) {
            String key = "Soldier" + i;
            if (!nbt.hasUUID(key)) continue;
            data.soldierIds.add(nbt.getUUID(key));
        }
        // Capped at 256 entries and added through addPlayerMember, so the owner and duplicates are
        // dropped while loading.
        int memberCount = Math.max(0, Math.min(256, nbt.getInt("PlayerMemberCount")));
        for (int i = 0; i < memberCount; ++i) {
            String key = "PlayerMember" + i;
            if (nbt.hasUUID(key)) data.addPlayerMember(nbt.getUUID(key));
        }
        int supplyCount = Math.max(0, nbt.getInt("SupplyCount"));
        for (int i = 0; i < supplyCount; ++i) {
            String x = "SupplyX" + i;
            String y = "SupplyY" + i;
            String z = "SupplyZ" + i;
            if (!nbt.contains(x, 3) || !nbt.contains(y, 3) || !nbt.contains(z, 3)) continue;
            // A position with any missing coordinate is skipped; duplicates collapse in the set.
            data.supplyChestPositions.add(new BlockPos(nbt.getInt(x), nbt.getInt(y), nbt.getInt(z)));
        }
        int taxCount = Math.max(0, nbt.getInt("TaxCount"));
        for (int i = 0; i < taxCount; ++i) {
            String x = "TaxX" + i;
            String y = "TaxY" + i;
            String z = "TaxZ" + i;
            if (!nbt.contains(x, 3) || !nbt.contains(y, 3) || !nbt.contains(z, 3)) continue;
            data.taxChestPositions.add(new BlockPos(nbt.getInt(x), nbt.getInt(y), nbt.getInt(z)));
        }
        // Clamped to zero or more, but not capped at Integer.MAX_VALUE here the way
        // addStoredTaxEmeralds caps it.
        data.storedTaxEmeralds = Math.max(0L, nbt.getLong("StoredTaxEmeralds"));
        data.lastTaxDay = nbt.contains("LastTaxDay", 4) ? nbt.getLong("LastTaxDay") : Long.MIN_VALUE;
        data.lastWatchpostLoadedTaxDay = nbt.contains("LastWatchpostLoadedTaxDay", 4) ? nbt.getLong("LastWatchpostLoadedTaxDay") : Long.MIN_VALUE;
        data.taxActiveTicks = nbt.contains("TaxActiveTicks", 4) ? Math.max(0L, nbt.getLong("TaxActiveTicks")) : 0L;
        data.taxPayoutCount = nbt.contains("TaxPayoutCount", 4) ? Math.max(0L, nbt.getLong("TaxPayoutCount")) : 0L;
        data.taxLastGameTime = nbt.contains("TaxLastGameTime", 4) ? nbt.getLong("TaxLastGameTime") : Long.MIN_VALUE;
        data.lastKnownAdultVillagerCount = Math.max(0, nbt.getInt("LastKnownAdultVillagerCount"));
        // At most 24 boundary points are read.
        int boundaryCount = Math.max(0, Math.min(24, nbt.getInt("BoundaryPointCount")));
        for (int i = 0; i < boundaryCount; ++i) {
            String x = "BoundaryX" + i;
            String y = "BoundaryY" + i;
            String z = "BoundaryZ" + i;
            if (!nbt.contains(x, 3) || !nbt.contains(y, 3) || !nbt.contains(z, 3)) continue;
            data.boundaryPoints.add(new BlockPos(nbt.getInt(x), nbt.getInt(y), nbt.getInt(z)));
        }
        if (!data.boundaryPoints.isEmpty()) {
            // Runs after the center, dimension and other fields above are loaded, so
            // sanitizeBoundary sees them on data. A copy is passed so its input is not the live
            // list that setBoundaryPoints clears before refilling.
            data.setBoundaryPoints(CastleAreaService.sanitizeBoundary(data, new ArrayList<BlockPos>(data.boundaryPoints)));
        }
        if (nbt.contains("TaxChunkCensus", 10)) {
            CompoundTag census = nbt.getCompound("TaxChunkCensus");
            int censusSize = Math.max(0, census.getInt("Size"));
            for (int i = 0; i < censusSize; ++i) {
                String chunk = "Chunk" + i;
                String countKey = "Count" + i;
                if (census.contains(chunk, 4) && census.contains(countKey, 3)) {
                    data.taxVillagersByChunk.put(census.getLong(chunk), Math.max(0, census.getInt(countKey)));
                }
            }
            // The flag is read only when the census compound exists; otherwise it stays false.
            data.taxChunkCensusAuthoritative = census.getBoolean("Authoritative");
        }
        if (nbt.contains("GeneratedSupplyStock", 10)) {
            CompoundTag stock = nbt.getCompound("GeneratedSupplyStock");
            // A stock without a General UUID is not loaded, which leaves generatedSupplyStock
            // null, so later owner or kingdom changes have no stock to stop.
            if (stock.hasUUID("General")) data.generatedSupplyStock = DragonKnightCastleSupplyService.Stock.fromNbt(stock);
        }
        // A missing key restores -1, the same value as on a new instance.
        data.dragonReoccupyAt = nbt.contains("DragonReoccupyAt", 4) ? nbt.getLong("DragonReoccupyAt") : -1L;
        data.dragonReoccupationDisabled = nbt.getBoolean("DragonReoccupationDisabled");
        // Keys that are not valid UUIDs are skipped.
        for (String machineId : nbt.getCompound("DragonMachineIds").getAllKeys()) {
            try { data.dragonMachineIds.add(UUID.fromString(machineId)); } catch (IllegalArgumentException ignored) {}
        }
        return data;
    }
}
