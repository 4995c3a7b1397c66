/*
 * Lets a player lift a placed wicker basket as a stored block-state-and-NBT snapshot, then put it
 * back down or drop it as an item on death. register() installs the bridge and event hooks.
 * pickUp() takes a snapshot and removes the block. useBlock() and tryPlace() rebuild the basket at
 * the targeted spot. The carried snapshot lives on the player through the WickerBasketCarrier
 * accessors. Every change to it is followed by WickerBasketCarryNetworking.sync.
 */
package com.brirerio.mod.storage;

import com.brirerio.mod.block.storage.WickerBasketBlockEntity;
import com.brirerio.mod.network.WickerBasketCarryNetworking;
import com.brirerio.mod.registry.ModBlocks;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1542;
import net.minecraft.class_1657;
import net.minecraft.class_1750;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.class_2586;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3726;
import net.minecraft.class_3965;

import org.jetbrains.annotations.Nullable;

public final class WickerBasketCarryManager {
    private WickerBasketCarryManager() {
    }

    public static void register() {
        WickerBasketCarryBridge.install(WickerBasketCarryManager::pickUpFromBridge);

        UseBlockCallback.EVENT.register(WickerBasketCarryManager::useBlock);
        ServerLivingEntityEvents.AFTER_DEATH.register((entity, source) -> {
            if (entity instanceof class_3222 player) {
                dropCarriedBasket(player);
            }
        });
        // If the death drop could not spawn its item, the data is still set on the old player and
        // is copied to the new one here.
        ServerPlayerEvents.COPY_FROM.register((oldPlayer, newPlayer, alive) -> {
            WickerBasketCarryData data = get(oldPlayer);
            if (data != null) {
                set(newPlayer, data);
            }
        });
        ServerPlayerEvents.AFTER_RESPAWN.register((oldPlayer, newPlayer, alive) -> WickerBasketCarryNetworking.sync(newPlayer));
    }

    /**
     * Calls through the bridge may pass any block entity; anything other than a wicker basket gets
     * field_5814 without being touched.
     */
    private static class_1269 pickUpFromBridge(
        class_3222 player,
        class_2338 pos,
        class_2680 state,
        class_2586 blockEntity
    ) {
        if (blockEntity instanceof WickerBasketBlockEntity basket) {
            return pickUp(player, pos, state, basket);
        }
        return class_1269.field_5814;
    }

    public static class_1269 pickUp(
        class_3222 player,
        class_2338 pos,
        class_2680 state,
        WickerBasketBlockEntity basket
    ) {
        // Only one basket can be carried at a time, so a second pick-up is refused before anything
        // is removed.
        if (get(player) != null) {
            player.method_7353(class_2561.method_43470("You are already carrying a basket."), true);
            return class_1269.field_5814;
        }

        // The snapshot is taken before removal, since removing the block discards the block entity
        // this data is read from.
        WickerBasketCarryData data = WickerBasketCarryData.of(state, basket.method_38244());
        // suppressNextDrop is called before the removal below so the basket is already marked when
        // its block goes.
        basket.suppressNextDrop();
        // If removal fails, nothing is stored and the player is left empty-handed.
        if (!player.method_37908().method_8650(pos, false)) {
            return class_1269.field_5814;
        }

        set(player, data);
        WickerBasketCarryNetworking.sync(player);
        return class_1269.field_21466;
    }

    public static @Nullable WickerBasketCarryData get(class_1657 player) {
        // The cast throws ClassCastException for any player object that does not implement
        // WickerBasketCarrier.
        return ((WickerBasketCarrier) player).brireRio$getCarriedBasket();
    }

    public static boolean isCarrying(class_1657 player) {
        return get(player) != null;
    }

    private static class_1269 useBlock(
        class_1657 player,
        class_1937 level,
        class_1268 hand,
        class_3965 hit
    ) {
        // Off-hand uses and players who carry nothing fall through with field_5811, so normal
        // block interaction is unaffected.
        if (hand != class_1268.field_5808 || !isCarrying(player)) {
            return class_1269.field_5811;
        }

        // The client side only answers field_5812; the actual placement happens on the server.
        if (level.field_9236) {
            return class_1269.field_5812;
        }

        return tryPlace((class_3222) player, hit) ? class_1269.field_21466 : class_1269.field_5814;
    }

    private static boolean tryPlace(class_3222 player, class_3965 hit) {
        class_3218 level = player.method_51469();
        WickerBasketCarryData data = get(player);
        if (data == null) {
            return false;
        }

        // A fresh basket stack exists only to build a placement context, which picks the target
        // position the same way normal item placement would.
        class_1799 placementStack = new class_1799(ModBlocks.WICKER_BASKET);
        class_1750 context = new class_1750(player, class_1268.field_5808, placementStack, hit);
        class_2338 targetPos = context.method_8037();
        class_2680 replacedState = level.method_8320(targetPos);
        class_2680 carriedState = data.blockState(level);
        if (!carriedState.method_27852(ModBlocks.WICKER_BASKET)
            || !replacedState.method_26166(context)
            || !level.method_8628(carriedState, targetPos, class_3726.method_16195(player))) {
            player.method_7353(class_2561.method_43470("The basket cannot be placed there."), true);
            return false;
        }

        // If setting the block fails, the carried data stays with the player, so a later attempt
        // can still place it.
        if (!level.method_8652(targetPos, carriedState, 3)) {
            return false;
        }

        // Restore the previous block if the basket's block entity did not appear
        if (!(level.method_8321(targetPos) instanceof WickerBasketBlockEntity basket)) {
            level.method_8652(targetPos, replacedState, 3);
            return false;
        }

        // The stored NBT is copied so the block entity does not share the compound held in the
        // carried data.
        basket.method_11014(data.blockEntityNbt().method_10553());
        basket.method_5431();
        // Sends a block update with the same old and new state so clients receive the restored
        // contents.
        level.method_8413(targetPos, carriedState, carriedState, 3);
        set(player, null);
        WickerBasketCarryNetworking.sync(player);
        return true;
    }

    private static void dropCarriedBasket(class_3222 player) {
        WickerBasketCarryData data = get(player);
        if (data == null || !(player.method_37908() instanceof class_3218 level)) {
            return;
        }

        class_1799 stack = new class_1799(ModBlocks.WICKER_BASKET);
        // The contents go under BlockEntityTag so that placing the dropped item restores them.
        stack.method_7948().method_10566("BlockEntityTag", data.blockEntityNbt().method_10553());
        class_1542 item = new class_1542(level, player.method_23317(), player.method_23318() + 0.5D, player.method_23321(), stack);
        item.method_6988();
        // The carried data is cleared only once the item entity has spawned, so a failed spawn
        // never loses the contents.
        if (level.method_8649(item)) {
            set(player, null);
            WickerBasketCarryNetworking.sync(player);
        }
    }

    private static void set(class_1657 player, @Nullable WickerBasketCarryData data) {
        ((WickerBasketCarrier) player).brireRio$setCarriedBasket(data);
    }
}
