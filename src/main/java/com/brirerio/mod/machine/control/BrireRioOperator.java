/*
 * Holds a single operator claim as a UUID plus a flag for whether that operator is a player. A
 * claim succeeds when the slot is free or already held by the same id, and re-claiming refreshes
 * the flag. Only the holder can release the claim, while clear and forceRelease drop it
 * unconditionally. NBT stores the pair only while occupied, and reading a tag without the UUID
 * clears the claim.
 */
package com.brirerio.mod.machine.control;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

public final class BrireRioOperator {
    private static final String UUID_KEY = "BrireRioOperatorUuid";
    private static final String PLAYER_KEY = "BrireRioOperatorIsPlayer";

    @Nullable
    private UUID uuid;
    /**
     * Meaningful only while uuid is set. clear resets it, and isPlayerOperator also checks uuid.
     */
    private boolean player;

    public boolean tryClaim(Entity operator) {
        if (uuid != null && !uuid.equals(operator.getUUID())) {
            return false;
        }
        uuid = operator.getUUID();
        player = operator instanceof Player;
        return true;
    }

    public boolean tryClaim(UUID operatorId, boolean isPlayer) {
        if (uuid != null && !uuid.equals(operatorId)) {
            return false;
        }
        uuid = operatorId;
        player = isPlayer;
        return true;
    }

    @Nullable
    public UUID getOperatorUuid() {
        return uuid;
    }

    public void forceRelease() {
        clear();
    }

    public boolean isOperatedBy(UUID operatorId) {
        return uuid != null && uuid.equals(operatorId);
    }

    public boolean isOccupied() {
        return uuid != null;
    }

    public boolean isPlayerOperator() {
        return uuid != null && player;
    }

    @Nullable
    public UUID getUuid() {
        return uuid;
    }

    /**
     * Returns false and keeps the claim when called with any id other than the holder's.
     */
    public boolean release(UUID operatorId) {
        if (!isOperatedBy(operatorId)) {
            return false;
        }
        clear();
        return true;
    }

    public void clear() {
        uuid = null;
        player = false;
    }

    /**
     * Writes nothing when unoccupied, so readNbt on the resulting tag clears any claim.
     */
    public void writeNbt(CompoundTag nbt) {
        if (uuid != null) {
            nbt.putUUID(UUID_KEY, uuid);
            nbt.putBoolean(PLAYER_KEY, player);
        }
    }

    public void readNbt(CompoundTag nbt) {
        if (nbt.hasUUID(UUID_KEY)) {
            uuid = nbt.getUUID(UUID_KEY);
            player = nbt.getBoolean(PLAYER_KEY);
        } else {
            clear();
        }
    }
}
