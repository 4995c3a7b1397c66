/*
 * Maps a soldier's vehicle to a fixed vertical offset: zero when not riding, otherwise a negative
 * value for horses, boats or anything else.
 */
package com.brirerio.mod.client.npc;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.entity.vehicle.Boat;

/**
 * Vertical seat adjustment for soldiers riding vehicles, chosen by vehicle family.
 */
public final class SoldierSeatOffset {
    private SoldierSeatOffset() {
    }

    public static double forVehicle(Entity vehicle) {
        if (vehicle == null) {
            return 0.0D;
        }
        if (vehicle instanceof AbstractHorse) {
            return -0.62D;
        }
        if (vehicle instanceof Boat) {
            return -0.43D;
        }
        // Any other vehicle, such as a minecart, gets -0.31.
        return -0.31D;
    }
}
