/*
 * Tracks which entity UUID occupies a seat and whether the seat is locked. Every method keeps
 * locked false while the seat is empty, so a lock only exists with an occupant.
 */
package com.brirerio.mod.machine.core;

import java.util.Objects;
import java.util.UUID;

import org.jetbrains.annotations.Nullable;

public final class MachineSeat {
    @Nullable
    private UUID occupantUuid;
    private boolean locked;

    public boolean isOccupied() {
        return occupantUuid != null;
    }

    public boolean isOccupiedBy(UUID entityUuid) {
        return Objects.equals(occupantUuid, entityUuid);
    }

    @Nullable
    public UUID getOccupantUuid() {
        return occupantUuid;
    }

    public boolean isLocked() {
        return locked;
    }

    /**
     * Fails without change when anyone already sits here, even the same UUID; a new occupant
     * always starts unlocked.
     */
    public boolean occupy(UUID entityUuid) {
        Objects.requireNonNull(entityUuid, "entityUuid");
        if (isOccupied()) {
            return false;
        }
        occupantUuid = entityUuid;
        locked = false;
        return true;
    }

    /**
     * Locking an empty seat is a no-op, which keeps the locked-implies-occupied rule.
     */
    public void lock() {
        if (isOccupied()) {
            locked = true;
        }
    }

    public void unlock() {
        locked = false;
    }

    /**
     * Returns false on an empty seat so callers can tell whether anyone was removed.
     */
    public boolean release() {
        if (!isOccupied()) {
            return false;
        }
        occupantUuid = null;
        locked = false;
        return true;
    }

    /**
     * Overwrites any current occupant without the checks occupy makes; a locked flag paired with a
     * null UUID is dropped.
     */
    public void restore(@Nullable UUID entityUuid, boolean locked) {
        this.occupantUuid = entityUuid;
        this.locked = entityUuid != null && locked;
    }
}
