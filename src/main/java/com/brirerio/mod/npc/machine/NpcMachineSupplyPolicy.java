/*
 * Chooses which castle supply chests a soldier's machine crew draws from. Both lookups go from the
 * soldier's castle id through GarrisonManager to the garrison's supply chest positions. They apply
 * only on a server level whose dimension matches the garrison centre. setPreferredSupplyChest
 * stores a chest only if it is listed, and orderedSupplyChests puts that preference first.
 */
package com.brirerio.mod.npc.machine;

import com.brirerio.mod.npc.entity.MedievalSoldierEntity;
import com.brirerio.mod.npc.organization.GarrisonData;
import com.brirerio.mod.npc.organization.GarrisonManager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

public final class NpcMachineSupplyPolicy {
    private NpcMachineSupplyPolicy() {
    }

    /**
     * Returns false, leaving any stored preference unchanged, when a check fails.
     */
    public static boolean setPreferredSupplyChest(MedievalSoldierEntity soldier, BlockPos chestPos) {
        if (!(soldier.level() instanceof ServerLevel world) || chestPos == null) {
            return false;
        }
        UUID castleId = soldier.getNpcIdentity().getCastleId();
        if (castleId == null) {
            return false;
        }
        GarrisonData garrison = GarrisonManager.get(world).get(castleId);
        if (garrison == null
                || !world.dimension().location().toString().equals(garrison.getCenterDimension())
                || !garrison.getSupplyChestPositions().contains(chestPos)) {
            return false;
        }
        soldier.brireRio$setPreferredMachineSupplyChest(chestPos);
        return true;
    }

    public static void clearPreferredSupplyChest(MedievalSoldierEntity soldier) {
        soldier.brireRio$setPreferredMachineSupplyChest(null);
    }

    public static List<BlockPos> orderedSupplyChests(MedievalSoldierEntity soldier) {
        if (!(soldier.level() instanceof ServerLevel world)) {
            return List.of();
        }
        UUID castleId = soldier.getNpcIdentity().getCastleId();
        if (castleId == null) {
            return List.of();
        }
        GarrisonData garrison = GarrisonManager.get(world).get(castleId);
        if (garrison == null
                || garrison.getSupplyChestPositions().isEmpty()
                || !world.dimension().location().toString().equals(garrison.getCenterDimension())) {
            return List.of();
        }

        List<BlockPos> result = new ArrayList<>(garrison.getSupplyChestPositions());
        BlockPos preferred = soldier.brireRio$getPreferredMachineSupplyChest();
        // A preference no longer among the garrison's chests is also cleared on the soldier.
        if (preferred != null && !result.contains(preferred)) {
            clearPreferredSupplyChest(soldier);
            preferred = null;
        }
        BlockPos preferredFinal = preferred;
        // Preferred chest first (key 0 against 1), then by squared distance from the soldier to
        // each chest's block centre.
        result.sort(Comparator
                .comparingInt((BlockPos pos) -> preferredFinal != null && preferredFinal.equals(pos) ? 0 : 1)
                .thenComparingDouble(pos -> soldier.distanceToSqr(
                        pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5)));
        return List.copyOf(result);
    }
}
