/*
 * Schedules a dragon-knight castle to be re-garrisoned after all of its guards have died. When a
 * registered soldier dies it is unregistered. For an eligible castle, a guard's assigned machine
 * is remembered, and once no soldiers remain a reoccupation time is set. pending reports whether a
 * given watchpost table may be reoccupied; due adds that the scheduled time has passed.
 */
package com.brirerio.mod.npc.organization;

import com.brirerio.mod.block.garrison.WatchpostBlockAccess;
import com.brirerio.mod.npc.entity.MedievalSoldierEntity;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;

public final class DragonKnightCastleReoccupation {
    private static final long DELAY = 240_000L;
    private DragonKnightCastleReoccupation() {}
    /**
     * Only castles with generated supply stock that have not opted out, and are still held by the
     * dragon-knight kingdom and its king, qualify.
     */
    private static boolean eligible(GarrisonData castle) {
        return castle != null && castle.generatedSupplyStock != null && !castle.dragonReoccupationDisabled && SystemKingdoms.DRAGON_KNIGHTS_ID.equals(castle.getKingdomId()) && SystemKingdoms.DRAGON_KNIGHTS_KING_ID.equals(castle.getOwnerId());
    }
    public static void onGuardDeath(MedievalSoldierEntity soldier) {
        if (!(soldier.level() instanceof ServerLevel world)) return;
        GarrisonManager manager = GarrisonManager.get(world);
        GarrisonData castle = manager.get(soldier.getNpcIdentity().getCastleId());
        if (castle == null || !castle.getSoldierIds().contains(soldier.getUUID())) return;
        // Unregistering happens for any castle the soldier belongs to, before eligibility is
        // checked.
        manager.unregisterSoldier(castle.getId(), soldier.getUUID());
        if (!eligible(castle) || !soldier.getTags().contains("mm_dragon_castle_guard")) return;
        UUID machine = soldier.brireRio$getAssignedMachineId();
        if (machine != null) { castle.dragonMachineIds.add(machine); manager.setDirty(); }
        if (castle.getSoldierCount() == 0 && SoldierRegistryManager.get(world).getFor(castle.getId(), null).isEmpty()) {
            // Overworld game time is used both here and in due, so the comparison holds whichever
            // dimension the castle is in.
            castle.dragonReoccupyAt = world.getServer().overworld().getGameTime() + DELAY; manager.setDirty();
            // Only castles centred in the overworld get the chunk-load hook run on their center's
            // chunk.
            if (castle.getCenter() != null && "minecraft:overworld".equals(castle.getCenterDimension())) DragonKnightCastleWorldgen.onChunkLoaded(world.getServer().overworld(), new ChunkPos(castle.getCenter()));
        }
    }
    static GarrisonData due(ServerLevel world, BlockPos table, WatchpostBlockAccess watchpost) {
        GarrisonData castle = pending(world, table, watchpost);
        return castle != null && world.getServer().overworld().getGameTime() >= castle.dragonReoccupyAt ? castle : null;
    }
    static GarrisonData pending(ServerLevel world, BlockPos table, WatchpostBlockAccess watchpost) {
        if (watchpost.getCastleId() == null) return null;
        GarrisonData castle = GarrisonManager.get(world).get(watchpost.getCastleId());
        // The result is null unless every condition holds. The watchpost must belong to an
        // eligible castle with a non-negative scheduled time. This table must be that castle's
        // center in the same dimension. The castle must have no live or registered soldiers, and
        // no capture may be running.
        if (!eligible(castle) || castle.dragonReoccupyAt < 0 || !table.equals(castle.getCenter()) || !world.dimension().location().toString().equals(castle.getCenterDimension()) || castle.getSoldierCount() != 0 || !SoldierRegistryManager.get(world).getFor(castle.getId(), null).isEmpty() || watchpost.isCaptureActive() || CastleCaptureStateManager.get(world).get(castle.getId()) != null) return null;
        return castle;
    }
}
