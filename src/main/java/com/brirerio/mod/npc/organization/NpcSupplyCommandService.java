/*
 * Sends a soldier to restock from its castle's supply chests. It finds the garrison from the
 * soldier's castle id and requires the soldier to be in the garrison's dimension. It keeps only
 * chests whose chunk is loaded and that hold a container block entity. It then clears the
 * soldier's target and starts a supply run over that list. Each failed step returns false before
 * the soldier is changed.
 */
package com.brirerio.mod.npc.organization;

import com.brirerio.mod.npc.core.NpcSupplyRequest;
import com.brirerio.mod.npc.entity.MedievalSoldierEntity;

import java.util.ArrayList;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;

public final class NpcSupplyCommandService {
    private NpcSupplyCommandService() {}

    public static boolean requestSupply(MedievalSoldierEntity soldier) {
        if (soldier == null || !(soldier.level() instanceof ServerLevel world)) return false;
        UUID castleId = soldier.getNpcIdentity().getCastleId();
        if (castleId == null) return false;
        GarrisonData garrison = GarrisonManager.get(world).get(castleId);
        if (garrison == null
                || garrison.getSupplyChestPositions().isEmpty()
                || !world.dimension().location().toString().equals(garrison.getCenterDimension())) {
            return false;
        }
        ArrayList<BlockPos> usable = new ArrayList<>();
        for (BlockPos chest : garrison.getSupplyChestPositions()) {
            // hasChunkAt is checked first so the block entity lookup is made only for loaded
            // chunks.
            if (world.hasChunkAt(chest) && world.getBlockEntity(chest) instanceof Container) {
                usable.add(chest);
            }
        }
        if (usable.isEmpty()) return false;
        soldier.forgetCurrentTarget();
        soldier.requestSupplyRun(usable, NpcSupplyRequest.SUPPLY);
        return true;
    }
}
