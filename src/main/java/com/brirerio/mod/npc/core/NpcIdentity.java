/*
 * Holds five optional UUID links for an NPC (owner, kingdom, castle, captain and squad) with plain
 * accessors, and copies them to and from an NBT compound under fixed keys. A null field is written
 * by removing its key, and reading a key that is absent gives null, so a write followed by a read
 * gives back the same nulls.
 */
package com.brirerio.mod.npc.core;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;

import org.jetbrains.annotations.Nullable;

public final class NpcIdentity {
    @Nullable private UUID ownerId;
    @Nullable private UUID kingdomId;
    @Nullable private UUID castleId;
    @Nullable private UUID captainId;
    @Nullable private UUID squadId;

    @Nullable public UUID getOwnerId() { return ownerId; }
    @Nullable public UUID getKingdomId() { return kingdomId; }
    @Nullable public UUID getCastleId() { return castleId; }
    @Nullable public UUID getCaptainId() { return captainId; }
    @Nullable public UUID getSquadId() { return squadId; }

    public void setOwnerId(@Nullable UUID value) { ownerId = value; }
    public void setKingdomId(@Nullable UUID value) { kingdomId = value; }
    public void setCastleId(@Nullable UUID value) { castleId = value; }
    public void setCaptainId(@Nullable UUID value) { captainId = value; }
    public void setSquadId(@Nullable UUID value) { squadId = value; }

    public void writeNbt(CompoundTag nbt) {
        putUuid(nbt, "Owner", ownerId);
        putUuid(nbt, "KingdomId", kingdomId);
        putUuid(nbt, "CastleId", castleId);
        putUuid(nbt, "Captain", captainId);
        putUuid(nbt, "Squad", squadId);
    }

    public void readNbt(CompoundTag nbt) {
        ownerId = getUuid(nbt, "Owner");
        kingdomId = getUuid(nbt, "KingdomId");
        castleId = getUuid(nbt, "CastleId");
        captainId = getUuid(nbt, "Captain");
        squadId = getUuid(nbt, "Squad");
    }

    /**
     * Removing the key on null keeps an older link from staying in a reused tag.
     */
    private static void putUuid(CompoundTag nbt, String key, @Nullable UUID value) {
        if (value != null) nbt.putUUID(key, value);
        else nbt.remove(key);
    }

    /**
     * Returns null when the key is absent or holds no UUID, so readNbt clears the field instead of
     * keeping its old value.
     */
    @Nullable private static UUID getUuid(CompoundTag nbt, String key) {
        return nbt.hasUUID(key) ? nbt.getUUID(key) : null;
    }
}
