/*
 * Defines a small basket block that faces one of the four horizontal directions and keeps its
 * items in a block entity reached through WickerBasketBlockAccess. A plain click opens the
 * basket's menu on the server, and a sneak-click hands the basket to WickerBasketCarryBridge to be
 * picked up. Breaking the basket spawns one item carrying the saved contents, unless the block
 * entity asks to suppress that drop. On the server the ticker forwards each tick to the block
 * entity's tickServer.
 */
package com.brirerio.mod.block.storage;

import com.brirerio.mod.platform.RegisteredContent;
import com.brirerio.mod.storage.WickerBasketCarryBridge;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

public final class WickerBasketBlock extends BaseEntityBlock implements EntityBlock {
    public static final MapCodec<WickerBasketBlock> CODEC = simpleCodec(WickerBasketBlock::new);
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;

    /**
     * A 12x12 floor one pixel thick, four walls up to 8 pixels, and two handle posts from 8 to 11
     * pixels standing along the north and south walls.
     */
    private static final VoxelShape SHAPE_NORTH_SOUTH = Shapes.or(
        Block.box(2.0, 0.0, 2.0, 14.0, 1.0, 14.0),
        Block.box(2.0, 1.0, 2.0, 3.0, 8.0, 14.0),
        Block.box(13.0, 1.0, 2.0, 14.0, 8.0, 14.0),
        Block.box(3.0, 1.0, 2.0, 13.0, 8.0, 3.0),
        Block.box(3.0, 1.0, 13.0, 13.0, 8.0, 14.0),
        Block.box(4.0, 8.0, 2.25, 12.0, 11.0, 3.25),
        Block.box(4.0, 8.0, 12.75, 12.0, 11.0, 13.75)
    );
    /**
     * Same body, with the handle posts moved to the east and west walls.
     */
    private static final VoxelShape SHAPE_EAST_WEST = Shapes.or(
        Block.box(2.0, 0.0, 2.0, 14.0, 1.0, 14.0),
        Block.box(2.0, 1.0, 2.0, 3.0, 8.0, 14.0),
        Block.box(13.0, 1.0, 2.0, 14.0, 8.0, 14.0),
        Block.box(3.0, 1.0, 2.0, 13.0, 8.0, 3.0),
        Block.box(3.0, 1.0, 13.0, 13.0, 8.0, 14.0),
        Block.box(2.25, 8.0, 4.0, 3.25, 11.0, 12.0),
        Block.box(12.75, 8.0, 4.0, 13.75, 11.0, 12.0)
    );

    public WickerBasketBlock(BlockBehaviour.Properties settings) {
        super(settings);
        this.registerDefaultState(this.getStateDefinition().any().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected MapCodec<? extends WickerBasketBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Override
    @Nullable
    public BlockState getStateForPlacement(BlockPlaceContext ctx) {
        // The player's horizontal facing is reversed so the basket faces them, e.g. a player
        // looking north places a basket facing south.
        return this.defaultBlockState().setValue(FACING, ctx.getHorizontalDirection().getOpposite());
    }

    @Override
    public VoxelShape getShape(BlockState state, BlockGetter world, BlockPos pos, CollisionContext context) {
        Direction facing = state.getValue(FACING);
        // Only the handle axis differs between facings, so north and south share one shape, as do
        // east and west; the body itself is symmetric.
        return facing == Direction.EAST || facing == Direction.WEST ? SHAPE_EAST_WEST : SHAPE_NORTH_SOUTH;
    }

    @Override
    public RenderShape getRenderShape(BlockState state) {
        // BaseEntityBlock defaults to an invisible render shape, so the model has to be requested
        // here.
        return RenderShape.MODEL;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level world, BlockPos pos, Player player, BlockHitResult hit) {
        // Reached for the main hand only, so one click is not handled twice.
        // Sneak-use picks the basket up. The client only reports success, and the pickup runs on
        // the server, where the cast to ServerPlayer holds.
        if (player.isShiftKeyDown()) {
            if (world.isClientSide) {
                return InteractionResult.SUCCESS;
            }
            // If the block entity is missing or of another type, the sneak-click is still consumed
            // and nothing is picked up.
            if (world.getBlockEntity(pos) instanceof WickerBasketBlockAccess be) {
                // The access interface is not itself a BlockEntity, hence the cast for the bridge.
                return WickerBasketCarryBridge.pickUp((ServerPlayer) player, pos, state, (BlockEntity) be);
            }
            return InteractionResult.CONSUME;
        }
        if (!world.isClientSide && world.getBlockEntity(pos) instanceof WickerBasketBlockAccess be) {
            // The menu opens on the server only; sidedSuccess then reports SUCCESS on the client
            // and CONSUME on the server.
            player.openMenu(be);
        }
        return InteractionResult.sidedSuccess(world.isClientSide);
    }

    @Override
    public void setPlacedBy(Level world, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack itemStack) {
        super.setPlacedBy(world, pos, state, placer, itemStack);
        // A named basket item marks the new block entity changed, so the state it was placed with
        // gets saved.
        if (itemStack.has(DataComponents.CUSTOM_NAME) && world.getBlockEntity(pos) instanceof WickerBasketBlockAccess be) {
            be.setChanged();
        }
    }

    @Override
    public void onRemove(BlockState state, Level world, BlockPos pos, BlockState newState, boolean moved) {
        if (!state.is(newState.getBlock()) && !world.isClientSide) {
            BlockEntity blockEntity = world.getBlockEntity(pos);
            // The flag comes from suppressNextDrop on the block entity; while it is set, breaking
            // the block spawns no basket item.
            if (blockEntity instanceof WickerBasketBlockAccess be && !be.shouldSuppressDrop()) {
                // The contents travel inside this one stack; no slot is dropped separately.
                ItemStack drop = be.createBasketStack();
                ItemEntity entity = new ItemEntity(
                    world,
                    pos.getX() + 0.5,
                    pos.getY() + 0.35,
                    pos.getZ() + 0.5,
                    drop
                );
                entity.setDefaultPickUpDelay();
                world.addFreshEntity(entity);
            }
        }
        // Runs after the drop so that the block entity could still be read above.
        super.onRemove(state, world, pos, newState, moved);
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return RegisteredContent.createWickerBasket(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level world, BlockState state, BlockEntityType<T> type) {
        // There is no ticker on the client. On the server the helper returns a ticker only when
        // the type matches the registered basket type, and the lambda casts to the access
        // interface to call tickServer.
        return world.isClientSide ? null : createTickerHelper(type, RegisteredContent.wickerBasket(),
            (tickWorld, tickPos, tickState, blockEntity) -> ((WickerBasketBlockAccess) blockEntity).tickServer(tickWorld, tickPos, tickState));
    }
}
