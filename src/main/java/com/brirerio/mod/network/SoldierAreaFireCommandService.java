/*
 * Sends an area-fire order for a center point and radius to each soldier in a list, and returns
 * how many soldiers accepted it.
 */
package com.brirerio.mod.network;

import com.brirerio.mod.npc.entity.MedievalSoldierEntity;

import java.util.List;

import net.minecraft.world.phys.Vec3;

final class SoldierAreaFireCommandService {
    private SoldierAreaFireCommandService() {}

    static int start(List<MedievalSoldierEntity> soldiers, Vec3 center, double radius) {
        if (soldiers == null || center == null) return 0;
        int accepted = 0;
        // Null soldiers are skipped, and only a true result counts, so three soldiers of whom two
        // accept give 2.
        for (MedievalSoldierEntity soldier : soldiers) if (soldier != null && soldier.fireStrategicAreaVolley(center, radius)) accepted++;
        return accepted;
    }
}
