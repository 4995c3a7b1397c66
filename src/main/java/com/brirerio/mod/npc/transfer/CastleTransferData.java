/*
 * Holds one castle-to-castle transfer record (state, source and target castle ids, optional group
 * id, departure and arrival positions, game times, a blocked-tick counter and a remembered horse)
 * and round-trips it through NBT. A transfer starts with begin, which resets every per-transfer
 * field. It then moves through setState, the target setters and markTravelling, and ends with
 * clear. Unset game times use Long.MIN_VALUE rather than zero, so a real time of 0 stays
 * distinguishable. readNbt treats a record without both castle ids as no transfer at all.
 */
package com.brirerio.mod.npc.transfer;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

import org.jetbrains.annotations.Nullable;

public final class CastleTransferData {
    private CastleTransferState state = CastleTransferState.NONE;
    @Nullable
    private UUID sourceCastleId;
    @Nullable
    private UUID targetCastleId;
    @Nullable
    private BlockPos departureTarget;
    @Nullable
    private BlockPos arrivalTarget;
    @Nullable
    private UUID transferGroupId;
    /**
     * Long.MIN_VALUE means "not set"; begin, clear and readNbt all restore it for the times they
     * reset.
     */
    private long requestedGameTime = Long.MIN_VALUE;
    private long departureGameTime = Long.MIN_VALUE;
    private long arrivalGameTime = Long.MIN_VALUE;
    /**
     * Only survives while the state is WAITING_FOR_EXIT; setState to any other state,
     * markTravelling, begin and clear all zero it.
     */
    private int blockedTicks;
    @Nullable
    private UUID travellingHorseId;
    /**
     * Stored and cleared together with travellingHorseId, and only written to NBT when that id is
     * present.
     */
    private int travellingHorseFlags;

    public CastleTransferState getState() {
        return state;
    }

    @Nullable
    public UUID getSourceCastleId() {
        return sourceCastleId;
    }

    @Nullable
    public UUID getTargetCastleId() {
        return targetCastleId;
    }

    @Nullable
    public BlockPos getDepartureTarget() {
        return departureTarget;
    }

    @Nullable
    public BlockPos getArrivalTarget() {
        return arrivalTarget;
    }

    @Nullable
    public UUID getTransferGroupId() {
        return transferGroupId;
    }

    public long getRequestedGameTime() {
        return requestedGameTime;
    }

    public long getDepartureGameTime() {
        return departureGameTime;
    }

    public long getArrivalGameTime() {
        return arrivalGameTime;
    }

    public int getBlockedTicks() {
        return blockedTicks;
    }

    @Nullable
    public UUID getTravellingHorseId() {
        return travellingHorseId;
    }

    public int getTravellingHorseFlags() {
        return travellingHorseFlags;
    }

    public void rememberTravellingHorse(UUID id, int flags) {
        this.travellingHorseId = id;
        this.travellingHorseFlags = flags;
    }

    public void clearTravellingHorse() {
        this.travellingHorseId = null;
        this.travellingHorseFlags = 0;
    }

    public boolean isActive() {
        return state.isActive();
    }

    /**
     * Starts a transfer without a group id.
     */
    public void begin(UUID sourceCastleId, UUID targetCastleId, long gameTime, CastleTransferState initialState) {
        begin(sourceCastleId, targetCastleId, gameTime, initialState, null);
    }

    public void begin(UUID sourceCastleId, UUID targetCastleId, long gameTime, CastleTransferState initialState,
            @Nullable UUID transferGroupId) {
        // Wipes the horse, targets, departure and arrival times and blocked ticks so a new
        // transfer never inherits them from the last one; only the requested time takes the new
        // gameTime.
        this.clearTravellingHorse();
        this.sourceCastleId = sourceCastleId;
        this.targetCastleId = targetCastleId;
        this.requestedGameTime = gameTime;
        this.transferGroupId = transferGroupId;
        this.departureGameTime = Long.MIN_VALUE;
        this.arrivalGameTime = Long.MIN_VALUE;
        this.departureTarget = null;
        this.arrivalTarget = null;
        this.blockedTicks = 0;
        // A null initial state becomes GATHERING here, while setState maps null to NONE.
        this.state = initialState == null ? CastleTransferState.GATHERING : initialState;
    }

    public void setState(CastleTransferState state) {
        this.state = state == null ? CastleTransferState.NONE : state;
        // Re-entering WAITING_FOR_EXIT keeps the counter, e.g. 40 blocked ticks stay 40; switching
        // to any other state drops it to 0.
        if (this.state != CastleTransferState.WAITING_FOR_EXIT) {
            this.blockedTicks = 0;
        }
    }

    public void setDepartureTarget(@Nullable BlockPos departureTarget) {
        // immutable() keeps a MutableBlockPos that the caller reuses from moving the stored target
        // afterwards.
        this.departureTarget = departureTarget == null ? null : departureTarget.immutable();
    }

    public void setArrivalTarget(@Nullable BlockPos arrivalTarget) {
        this.arrivalTarget = arrivalTarget == null ? null : arrivalTarget.immutable();
    }

    public void incrementBlockedTicks() {
        this.blockedTicks = Math.min(Integer.MAX_VALUE, this.blockedTicks + 1);
    }

    public void markTravelling(long departureGameTime, long arrivalGameTime) {
        this.departureGameTime = departureGameTime;
        // Arrival is clamped so it is never before departure: departure 1000 with arrival 900
        // stores arrival 1000.
        this.arrivalGameTime = Math.max(departureGameTime, arrivalGameTime);
        // Assigns state directly rather than through setState, so blockedTicks is reset explicitly
        // below.
        this.state = CastleTransferState.TRAVELLING;
        this.blockedTicks = 0;
    }

    public void clear() {
        this.state = CastleTransferState.NONE;
        this.clearTravellingHorse();
        this.sourceCastleId = null;
        this.targetCastleId = null;
        this.departureTarget = null;
        this.arrivalTarget = null;
        this.transferGroupId = null;
        this.requestedGameTime = Long.MIN_VALUE;
        this.departureGameTime = Long.MIN_VALUE;
        this.arrivalGameTime = Long.MIN_VALUE;
        this.blockedTicks = 0;
    }

    public CompoundTag toNbt() {
        CompoundTag nbt = new CompoundTag();
        // Optional ids and positions are written only when present, but the three times and the
        // blocked counter are always written, including the Long.MIN_VALUE sentinel.
        nbt.putString("State", this.state.serializedName());
        if (this.sourceCastleId != null) {
            nbt.putUUID("SourceCastleId", this.sourceCastleId);
        }
        if (this.targetCastleId != null) {
            nbt.putUUID("TargetCastleId", this.targetCastleId);
        }
        if (this.transferGroupId != null) {
            nbt.putUUID("TransferGroupId", this.transferGroupId);
        }
        // A position is stored as three separate int keys, not as one packed value.
        if (this.departureTarget != null) {
            nbt.putInt("DepartureX", this.departureTarget.getX());
            nbt.putInt("DepartureY", this.departureTarget.getY());
            nbt.putInt("DepartureZ", this.departureTarget.getZ());
        }
        if (this.arrivalTarget != null) {
            nbt.putInt("ArrivalX", this.arrivalTarget.getX());
            nbt.putInt("ArrivalY", this.arrivalTarget.getY());
            nbt.putInt("ArrivalZ", this.arrivalTarget.getZ());
        }
        nbt.putLong("RequestedGameTime", this.requestedGameTime);
        nbt.putLong("DepartureGameTime", this.departureGameTime);
        nbt.putLong("ArrivalGameTime", this.arrivalGameTime);
        nbt.putInt("BlockedTicks", this.blockedTicks);
        if (this.travellingHorseId != null) {
            nbt.putUUID("TravellingHorse", this.travellingHorseId);
            nbt.putInt("TravellingHorseFlags", this.travellingHorseFlags);
        }
        return nbt;
    }

    public void readNbt(CompoundTag nbt) {
        // Every field is overwritten, so a reused instance keeps nothing from before; absent keys
        // fall back to the same defaults clear uses.
        this.state = CastleTransferState.fromSerializedName(nbt.getString("State"));
        this.travellingHorseId = nbt.hasUUID("TravellingHorse") ? nbt.getUUID("TravellingHorse") : null;
        // getInt yields 0 for a missing key, so flags read as 0 when no horse was saved.
        this.travellingHorseFlags = nbt.getInt("TravellingHorseFlags");
        this.sourceCastleId = nbt.hasUUID("SourceCastleId") ? nbt.getUUID("SourceCastleId") : null;
        this.targetCastleId = nbt.hasUUID("TargetCastleId") ? nbt.getUUID("TargetCastleId") : null;
        this.transferGroupId = nbt.hasUUID("TransferGroupId") ? nbt.getUUID("TransferGroupId") : null;
        // The position is restored only if all three coordinates are present as int tags; a
        // partial set leaves it null.
        if (nbt.contains("DepartureX", Tag.TAG_INT) && nbt.contains("DepartureY", Tag.TAG_INT)
                && nbt.contains("DepartureZ", Tag.TAG_INT)) {
            this.departureTarget = new BlockPos(nbt.getInt("DepartureX"), nbt.getInt("DepartureY"),
                    nbt.getInt("DepartureZ"));
        } else {
            this.departureTarget = null;
        }
        if (nbt.contains("ArrivalX", Tag.TAG_INT) && nbt.contains("ArrivalY", Tag.TAG_INT)
                && nbt.contains("ArrivalZ", Tag.TAG_INT)) {
            this.arrivalTarget = new BlockPos(nbt.getInt("ArrivalX"), nbt.getInt("ArrivalY"), nbt.getInt("ArrivalZ"));
        } else {
            this.arrivalTarget = null;
        }
        // A time stored with a non-long tag type is ignored and reads back as the unset sentinel.
        this.requestedGameTime = nbt.contains("RequestedGameTime", Tag.TAG_LONG) ? nbt.getLong("RequestedGameTime")
                : Long.MIN_VALUE;
        this.departureGameTime = nbt.contains("DepartureGameTime", Tag.TAG_LONG) ? nbt.getLong("DepartureGameTime")
                : Long.MIN_VALUE;
        this.arrivalGameTime = nbt.contains("ArrivalGameTime", Tag.TAG_LONG) ? nbt.getLong("ArrivalGameTime")
                : Long.MIN_VALUE;
        // A negative stored counter is clamped to 0.
        this.blockedTicks = nbt.contains("BlockedTicks", Tag.TAG_INT) ? Math.max(0, nbt.getInt("BlockedTicks")) : 0;
        // Both castle ids are required; if either is missing the whole record, including the state
        // just read, is reset. For example, a tag holding only State and SourceCastleId loads as
        // NONE.
        if (this.sourceCastleId == null || this.targetCastleId == null) {
            clear();
        }
    }
}
