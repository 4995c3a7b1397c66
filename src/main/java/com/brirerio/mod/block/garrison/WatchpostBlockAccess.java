/*
 * Extends the menu contract with the castle-side operations of a watchpost block: reading the
 * assigned castle id, which may be null, setting up or rolling back a castle generated with the
 * world, restoring a relocation from a sigil and removing the assignment.
 */
package com.brirerio.mod.block.garrison;

import com.brirerio.mod.npc.organization.GarrisonData;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

public interface WatchpostBlockAccess extends WatchpostMenuAccess {
    void ensureAssigned(ServerPlayer serverPlayer);

    @Nullable
    UUID getCastleId();

    boolean hasGeneralProtection();

    boolean isWorldgenCastlePending();

    boolean initializeGeneratedCastle(GarrisonData garrisonData, ItemStack sigil);

    void rollbackGeneratedCastle(UUID castleId, boolean clearSigilStamp);

    boolean restoreRelocation(ServerPlayer serverPlayer, ItemStack sigil);

    void removeCastleAssignment();

    @Override
    boolean canPlayerAdminister(Player player);

    @Override
    boolean canOpenCapture(ServerPlayer serverPlayer);
}
