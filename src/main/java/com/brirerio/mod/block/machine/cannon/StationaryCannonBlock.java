/*
 * A horizontally facing cannon block whose behaviour lives in a block entity reached through
 * LegacyStationaryCannonAccess. useItemOn forwards to useWithHand, which with the main hand loads
 * gunpowder or a cannonball into the entity's two slots, lights the fuse with flint and steel, or
 * otherwise opens the cannon menu. The server ticks the entity each tick, the outline asks it for
 * a yaw offset, and when the block is replaced by another its slots are dropped.
 */
package com.brirerio.mod.block.machine.cannon;

import com.brirerio.mod.blockentity.machine.cannon.LegacyStationaryCannonAccess;
import com.brirerio.mod.platform.RegisteredContent;
import com.brirerio.mod.registry.ModItems;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

public final class StationaryCannonBlock extends BaseEntityBlock {
    /**
     * The codec builds the block from its properties through simpleCodec, as BaseEntityBlock
     * requires.
     */
    @Override protected MapCodec<? extends StationaryCannonBlock> codec() { return CODEC; } public static final MapCodec<StationaryCannonBlock> CODEC = simpleCodec(StationaryCannonBlock::new);

    /**
     * FACING is set from the player's horizontal look at placement and defaults to north.
     */
    public static final DirectionProperty FACING = HorizontalDirectionalBlock.FACING;

    /**
     * The lower box reaches 2 pixels past each horizontal side, from -2 to 18, up to 9.5; the
     * upper one spans 1 to 15 from 8 to 14, overlapping it; optimize merges them into one shape.
     */
    private static final VoxelShape BASE_COLLISION_SHAPE = Shapes.or(
            box(-2, 0, -2, 18, 9.5, 18),
            box(1, 8, 1, 15, 14, 15)
    ).optimize();

    /**
     * The yaw passed in does not change the result; every aim gets the base shape.
     */
    private static VoxelShape createAimedOutline(float yaw) {
        return BASE_COLLISION_SHAPE;
    }

    public StationaryCannonBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Override
    public @Nullable BlockState getStateForPlacement(BlockPlaceContext context) {
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection());
    }

    @Override
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos position, CollisionContext context) {
        // Facing gives the base yaw, for example 180 for north, and the block entity, when it has
        // the legacy access, adds its own offset.
        float yaw = state.getValue(FACING).toYRot();
        if (level.getBlockEntity(position) instanceof LegacyStationaryCannonAccess legacyCannon) {
            yaw += legacyCannon.getShapeYawOffset();
        }
        return createAimedOutline(yaw);
    }

    @Override
    public VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos position, CollisionContext context) {
        // Collision ignores facing and aim and is always the base shape.
        return BASE_COLLISION_SHAPE;
    }

    @Override
    public RenderShape getRenderShape(BlockState state) {
        // BaseEntityBlock renders as invisible by default; MODEL makes the block model draw.
        return RenderShape.MODEL;
    }

    @Override
    public @Nullable BlockEntity newBlockEntity(BlockPos position, BlockState state) {
        return RegisteredContent.createStationaryCannonBlock(position, state);
    }

    @Override
    public @Nullable <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // No ticker on the client, so only the server side runs tickServer.
        if (level.isClientSide) {
            return null;
        }
        // Comparing with the registered cannon type means only that entity reaches the cast to
        // LegacyStationaryCannonAccess; any other type gets no ticker.
        return type == RegisteredContent.stationaryCannonBlock()
                ? (ticker, tickedPosition, tickedState, blockEntity) ->
                ((LegacyStationaryCannonAccess) blockEntity).tickServer(ticker, tickedPosition, tickedState)
                : null;
    }

    @Override
    protected ItemInteractionResult useItemOn(
            ItemStack stack,
            BlockState state,
            Level level,
            BlockPos position,
            Player player,
            InteractionHand hand,
            BlockHitResult hit
    ) {
        // Same result mapping as the cannonball pile: PASS becomes SKIP_DEFAULT_BLOCK_INTERACTION
        // so the no-item use is not run.
        InteractionResult result = useWithHand(state, level, position, player, hand, hit);
        return switch (result) {
            case SUCCESS, SUCCESS_NO_ITEM_USED ->
                    ItemInteractionResult.SUCCESS;
            case CONSUME ->
                    ItemInteractionResult.CONSUME;
            case CONSUME_PARTIAL ->
                    ItemInteractionResult.CONSUME_PARTIAL;
            case FAIL ->
                    ItemInteractionResult.FAIL;
            case PASS ->
                    ItemInteractionResult.SKIP_DEFAULT_BLOCK_INTERACTION;
        };
    }

    public InteractionResult useWithHand(
            BlockState state,
            Level level,
            BlockPos position,
            Player player,
            InteractionHand hand,
            BlockHitResult hit
    ) {
        // Offhand clicks pass, so one click loads, ignites or opens the menu once.
        if (hand != InteractionHand.MAIN_HAND) {
            return InteractionResult.PASS;
        }

        BlockEntity blockEntity = level.getBlockEntity(position);
        // Without the cannon entity the click passes and nothing happens here.
        if (!(blockEntity instanceof LegacyStationaryCannonAccess cannon)) {
            return InteractionResult.PASS;
        }

        ItemStack heldStack = player.getItemInHand(hand);
        if (heldStack.is(Items.GUNPOWDER) || ModItems.isCannonball(heldStack.getItem())) {
            // The client returns SUCCESS at once; the actual loading happens on the server.
            if (level.isClientSide) {
                return InteractionResult.SUCCESS;
            }

            // Slot 0 holds gunpowder, slot 1 the cannonball
            int targetSlot = heldStack.is(Items.GUNPOWDER) ? 0 : 1;
            // A filled slot takes nothing: the click is consumed and the held stack stays as it
            // is, so each slot holds a single item.
            if (!cannon.getItem(targetSlot).isEmpty()) {
                return InteractionResult.CONSUME;
            }

            // Copying keeps the item's data, the count is cut to one, and creative players keep
            // their stack.
            ItemStack loadedStack = heldStack.copy();
            loadedStack.setCount(1);
            cannon.setItem(targetSlot, loadedStack);
            if (!player.getAbilities().instabuild) {
                heldStack.shrink(1);
            }
            // A null player sends the sound to everyone nearby, the user included.
            level.playSound(null, position, SoundEvents.ITEM_PICKUP, SoundSource.BLOCKS, 0.45F, 0.85F);
            return InteractionResult.CONSUME;
        }

        if (heldStack.is(Items.FLINT_AND_STEEL)) {
            if (level.isClientSide) {
                return InteractionResult.SUCCESS;
            }
            // Order of checks: an already burning fuse, then readiness, then tryIgnite; each
            // refusal shows an action-bar message and still consumes the click.
            if (cannon.isIgnited()) {
                player.displayClientMessage(
                        Component.translatable("message.medieval-machinery.stationary_cannon.already_ignited"),
                        true
                );
                return InteractionResult.CONSUME;
            }
            if (!cannon.isReadyToFire()) {
                player.displayClientMessage(
                        Component.translatable("message.medieval-machinery.stationary_cannon.not_ready"),
                        true
                );
                return InteractionResult.CONSUME;
            }

            if (cannon.tryIgnite()) {
                level.playSound(null, position, SoundEvents.FLINTANDSTEEL_USE, SoundSource.BLOCKS, 1.0F, 1.0F);
                // Durability is only used when tryIgnite succeeded and the player is not in
                // creative.
                if (!player.getAbilities().instabuild) {
                    heldStack.hurtAndBreak(1, player, LivingEntity.getSlotForHand(hand));
                }
                player.displayClientMessage(
                        Component.translatable("message.medieval-machinery.stationary_cannon.ignited"),
                        true
                );
            }
            return InteractionResult.CONSUME;
        }

        // Any other item or an empty main hand opens the menu, unless the fuse is burning.
        if (level.isClientSide) {
            return InteractionResult.SUCCESS;
        }
        if (cannon.isIgnited()) {
            player.displayClientMessage(
                    Component.translatable("message.medieval-machinery.stationary_cannon.fuse_burning"),
                    true
            );
            return InteractionResult.CONSUME;
        }

        // openMenu needs the server player, and the cannon itself is the menu provider. The menu
        // reads its opening data from the buffer, so the block entity writes it.
        if (player instanceof ServerPlayer serverPlayer) {
            serverPlayer.openMenu(cannon, buf -> cannon.writeScreenOpeningData(serverPlayer, buf));
        }
        return InteractionResult.CONSUME;
    }

    @Override
    public void onRemove(BlockState state, Level level, BlockPos position, BlockState newState, boolean moved) {
        // Runs only when the block itself changes, not for a state change such as a new FACING.
        if (!state.is(newState.getBlock())) {
            BlockEntity blockEntity = level.getBlockEntity(position);
            if (blockEntity instanceof LegacyStationaryCannonAccess cannon) {
                // Drops both slots and updates comparators before super.onRemove takes away the
                // block entity.
                Containers.dropContents(level, position, cannon);
                level.updateNeighbourForOutputSignal(position, this);
            }
            super.onRemove(state, level, position, newState, moved);
        }
    }
}
