/*
 * Lets a player lift a placed wicker basket with its contents, carry it as data stored on the
 * player, and set it down again with a main-hand right click. Pickup comes through
 * WickerBasketCarryBridge, which calls back into pickUpFromBridge. The carried data sits on the
 * player through the WickerBasketCarrier cast, and after each change it is sent to clients through
 * ForgeWickerBasketCarryNetworking. NeoForge bus handlers place the basket, drop it as an item on
 * death, copy it across player clones and sync on login. register has to run before any of this
 * takes effect.
 */
package com.brirerio.mod.storage;

import com.brirerio.mod.block.storage.WickerBasketBlockEntity;
import com.brirerio.mod.network.ForgeWickerBasketCarryNetworking;
import com.brirerio.mod.platform.RegisteredContent;
import com.brirerio.mod.registry.ModBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

public final class ForgeWickerBasketCarryManager {
    /**
     * Guard so that repeated register calls install the bridge callback and bus subscription only
     * once.
     */
    private static boolean registered;

    private ForgeWickerBasketCarryManager() {
    }

    public static void register() {
        if (registered) {
            return;
        }
        registered = true;
        WickerBasketCarryBridge.install(ForgeWickerBasketCarryManager::pickUpFromBridge);
        NeoForge.EVENT_BUS.register(ForgeWickerBasketCarryManager.class);
    }

    private static InteractionResult pickUpFromBridge(
            ServerPlayer player,
            BlockPos pos,
            BlockState state,
            BlockEntity blockEntity
    ) {
        // Any block entity that is not a wicker basket is refused with FAIL.
        return blockEntity instanceof WickerBasketBlockEntity basket
                ? pickUp(player, pos, state, basket)
                : InteractionResult.FAIL;
    }

    private static InteractionResult pickUp(
            ServerPlayer player,
            BlockPos pos,
            BlockState state,
            WickerBasketBlockEntity basket
    ) {
        // A player can carry one basket at a time. A second pickup shows an action-bar message,
        // because of the true flag, and leaves the block in place.
        if (get(player) != null) {
            player.displayClientMessage(Component.literal("You are already carrying a basket."), true);
            return InteractionResult.FAIL;
        }

        // The state and contents are captured before removal, because removing the block discards
        // its block entity.
        WickerBasketCarryData carryData = WickerBasketCarryData.of(
                state,
                basket.saveWithoutMetadata(basket.getLevel().registryAccess())
        );
        // This is set before removeBlock so that it applies to the removal that follows.
        basket.suppressNextDrop();
        if (!player.level().removeBlock(pos, false)) {
            return InteractionResult.FAIL;
        }

        set(player, carryData);
        // The sync runs after the carrier field changes, so clients learn that this player now
        // holds a basket.
        ForgeWickerBasketCarryNetworking.sync(player);
        return InteractionResult.CONSUME;
    }

    private static WickerBasketCarryData get(Player player) {
        return ((WickerBasketCarrier) player).brireRio$getCarriedBasket();
    }

    private static void set(Player player, WickerBasketCarryData carryData) {
        ((WickerBasketCarrier) player).brireRio$setCarriedBasket(carryData);
    }

    @SubscribeEvent
    public static void use(PlayerInteractEvent.RightClickBlock event) {
        // Only main-hand clicks from a player who is already carrying a basket are intercepted.
        // Every other click falls through to normal handling.
        if (event.getHand() != InteractionHand.MAIN_HAND || get(event.getEntity()) == null) {
            return;
        }

        // The client cancels with SUCCESS so it does not run its own block use. The actual
        // placement is left to the server branch.
        if (event.getLevel().isClientSide) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.SUCCESS);
            return;
        }

        boolean ok = place(
                (ServerPlayer) event.getEntity(),
                event.getHitVec()
        );

        // The event is cancelled even when placement fails, so a carrying player's click never
        // reaches the clicked block.
        event.setCanceled(true);
        event.setCancellationResult(ok ? InteractionResult.CONSUME : InteractionResult.FAIL);
    }

    private static boolean place(ServerPlayer player, BlockHitResult hitResult) {
        ServerLevel level = player.serverLevel();

        WickerBasketCarryData carryData = get(player);
        if (carryData == null) {
            return false;
        }

        // Building a context around a fresh basket item applies the normal placement rules.
        // getClickedPos is the hit block if it is replaceable, and otherwise the neighbour on the
        // clicked face.
        BlockPlaceContext placeContext = new BlockPlaceContext(
                player,
                InteractionHand.MAIN_HAND,
                new ItemStack(ModBlocks.WICKER_BASKET),
                hitResult
        );
        BlockPos pos = placeContext.getClickedPos();
        BlockState oldState = level.getBlockState(pos);
        BlockState state = carryData.blockState(level);
        // The stored state must still decode to a basket. If the block is unknown, readBlockState
        // yields air, and this check rejects it.
        if (!state.is(ModBlocks.WICKER_BASKET)
                || !oldState.canBeReplaced(placeContext)
                || !level.isUnobstructed(state, pos, CollisionContext.of(player))) {
            return false;
        }
        // Flag 3 notifies neighbours and sends the change to clients.
        if (!level.setBlock(pos, state, 3)) {
            return false;
        }
        // If no basket block entity appears, the previous state is put back and the player keeps
        // carrying the basket.
        if (!(level.getBlockEntity(pos) instanceof WickerBasketBlockEntity basket)) {
            level.setBlock(pos, oldState, 3);
            return false;
        }
        // The contents are loaded from a copy so the stored tag is never shared with the block
        // entity. The carry data is cleared only after loading.
        basket.loadAdditional(carryData.blockEntityNbt().copy(), level.registryAccess());
        basket.setChanged();
        set(player, null);
        ForgeWickerBasketCarryNetworking.sync(player);
        return true;
    }

    @SubscribeEvent
    public static void death(LivingDeathEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            drop(player);
        }
    }

    /**
     * The basket is dropped as an item half a block above the player's feet, carrying only the
     * block entity data and not the stored state. The carry data is cleared only if the spawn
     * succeeds; a failed spawn leaves it on the player.
     */
    private static void drop(ServerPlayer player) {
        WickerBasketCarryData carryData = get(player);
        if (carryData == null) {
            return;
        }

        ItemStack stack = new ItemStack(ModBlocks.WICKER_BASKET);
        BlockItem.setBlockEntityData(stack, RegisteredContent.wickerBasket(), carryData.blockEntityNbt().copy());
        ItemEntity itemEntity = new ItemEntity(
                player.serverLevel(),
                player.getX(),
                player.getY() + 0.5,
                player.getZ(),
                stack
        );
        itemEntity.setDefaultPickUpDelay();
        if (player.serverLevel().addFreshEntity(itemEntity)) {
            set(player, null);
            ForgeWickerBasketCarryNetworking.sync(player);
        }
    }

    /**
     * Respawning creates a new player object, so carried data is copied over from the original.
     * After a death where drop succeeded, the original holds null and nothing is copied.
     */
    @SubscribeEvent
    public static void clone(PlayerEvent.Clone event) {
        WickerBasketCarryData carryData = get(event.getOriginal());
        if (carryData != null) {
            set(event.getEntity(), carryData);
        }
    }

    @SubscribeEvent
    public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // The joining player receives the carry state held on the networking side, and then
            // this player's own state is synced.
            ForgeWickerBasketCarryNetworking.syncAllTo(player);
            ForgeWickerBasketCarryNetworking.sync(player);
        }
    }
}
