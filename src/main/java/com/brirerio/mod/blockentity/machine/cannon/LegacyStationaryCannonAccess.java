/*
 * Contract for a cannon that is both a Container inventory and a MenuProvider, exposing ignition,
 * firing readiness, a per-tick server update and data written when its screen opens.
 */
package com.brirerio.mod.blockentity.machine.cannon;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public interface LegacyStationaryCannonAccess extends Container, MenuProvider {
/**
 * Fixed inventory slot indices that implementations and their menus share.
 */
int GUNPOWDER_SLOT = 0;
int CANNONBALL_SLOT = 1;

boolean isIgnited();

/**
 * The boolean result tells callers whether ignition happened.
 */
boolean tryIgnite();

boolean isReadyToFire();

float getShapeYawOffset();

void tickServer(Level level, BlockPos pos, BlockState state);

void writeScreenOpeningData(ServerPlayer player, FriendlyByteBuf buf);
}
