/*
 * Forwards basket pickup requests to one handler held in a static slot. install must run exactly
 * once before any pickUp call; pickUp passes its arguments through unchanged and returns the
 * handler's result.
 */
package com.brirerio.mod.storage;

import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public final class WickerBasketCarryBridge {
    /**
     * Set once by install and never cleared; null means not installed yet.
     */
    private static PickupHandler pickupHandler;

    private WickerBasketCarryBridge() {
    }

    public static void install(PickupHandler handler) {
        // A second install fails even with the same handler, so the first handler stays in place.
        if (pickupHandler != null) {
            throw new IllegalStateException("Basket carry bridge already installed");
        }
        pickupHandler = Objects.requireNonNull(handler, "handler");
    }

    public static InteractionResult pickUp(ServerPlayer player, BlockPos pos, BlockState state, BlockEntity basket) {
        if (pickupHandler == null) {
            throw new IllegalStateException("Basket carry bridge not installed");
        }
        // No argument checks happen here; the handler receives exactly what the caller passed.
        return pickupHandler.pickUp(player, pos, state, basket);
    }

    @FunctionalInterface
    public interface PickupHandler {
        InteractionResult pickUp(ServerPlayer player, BlockPos pos, BlockState state, BlockEntity basket);
    }
}
