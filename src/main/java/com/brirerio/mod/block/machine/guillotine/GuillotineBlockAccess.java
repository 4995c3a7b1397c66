/*
 * Declares the operations callers use on a guillotine block: player occupancy by UUID, locking, a
 * sequence, a ban toggle and redstone input.
 */
package com.brirerio.mod.block.machine.guillotine;

import java.util.UUID;

public interface GuillotineBlockAccess {
    boolean toggleBanOnExecution();

    boolean isSequenceRunning();

    void startSequence();

    boolean isOccupiedBy(UUID playerId);

    boolean isLocked();

    boolean releaseOccupant();

    boolean isEmpty();

    boolean occupy(UUID playerId);

    boolean updateRedstonePower(boolean signal);
}
