/*
 * Lists what a watchpost menu reads and calls: the block position and castle name, two
 * SimpleContainers for the capture and order slots, villager, soldier and stored-tax counts, and
 * actions to start a capture, recruit an NPC by role and hand back the capture sigil; the two
 * permission checks are redeclared unchanged in the block-side interface.
 */
package com.brirerio.mod.block.garrison;

import com.brirerio.mod.npc.core.NpcRole;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public interface WatchpostMenuAccess {
    BlockPos getWatchpostPos();

    String getCastleName();

    SimpleContainer getCaptureInventory();

    SimpleContainer getOrderInventory();

    boolean isCaptureActive();

    boolean canPlayerUseSigil(Player player, ItemStack captureSigil);

    boolean startCapture(ServerPlayer serverPlayer);

    boolean recruit(ServerPlayer serverPlayer, NpcRole role);

    boolean hasValidStampedSigil();

    int getTotalVillagerCount();

    int getEmployedVillagerCount();

    int getAvailableVillagerCount();

    int getSoldierCount();

    int getStoredTaxEmeralds();

    int getLastKnownTaxVillagerCount();

    void returnCaptureSigil(ServerPlayer serverPlayer);

    boolean canOpenCapture(ServerPlayer serverPlayer);

    boolean canPlayerAdminister(Player player);

    int getMinimumVillagers();
}
