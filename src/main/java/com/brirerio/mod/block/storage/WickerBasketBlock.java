package com.brirerio.mod.block.storage;

import com.brirerio.mod.platform.RegisteredContent;
import com.brirerio.mod.storage.WickerBasketCarryBridge;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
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
    public static final DirectionProperty FACING = BlockStateProperties.f_61374_;

    /**
     * Both shapes share the base and walls. Only the two handle boxes differ: they sit on the
     * north and south walls here, and on the west and east walls below.
     */
    private static final VoxelShape SHAPE_NORTH_SOUTH = Shapes.m_83124_(
        Block.m_49796_(2.0, 0.0, 2.0, 14.0, 1.0, 14.0),
        Block.m_49796_(2.0, 1.0, 2.0, 3.0, 8.0, 14.0),
        Block.m_49796_(13.0, 1.0, 2.0, 14.0, 8.0, 14.0),
        Block.m_49796_(3.0, 1.0, 2.0, 13.0, 8.0, 3.0),
        Block.m_49796_(3.0, 1.0, 13.0, 13.0, 8.0, 14.0),
        Block.m_49796_(4.0, 8.0, 2.25, 12.0, 11.0, 3.25),
        Block.m_49796_(4.0, 8.0, 12.75, 12.0, 11.0, 13.75)
    );
    private static final VoxelShape SHAPE_EAST_WEST = Shapes.m_83124_(
        Block.m_49796_(2.0, 0.0, 2.0, 14.0, 1.0, 14.0),
        Block.m_49796_(2.0, 1.0, 2.0, 3.0, 8.0, 14.0),
        Block.m_49796_(13.0, 1.0, 2.0, 14.0, 8.0, 14.0),
        Block.m_49796_(3.0, 1.0, 2.0, 13.0, 8.0, 3.0),
        Block.m_49796_(3.0, 1.0, 13.0, 13.0, 8.0, 14.0),
        Block.m_49796_(2.25, 8.0, 4.0, 3.25, 11.0, 12.0),
        Block.m_49796_(12.75, 8.0, 4.0, 13.75, 11.0, 12.0)
    );

    public WickerBasketBlock(BlockBehaviour.Properties settings) {
        super(settings);
        this.m_49959_(this.m_49965_().m_61090_().m_61124_(FACING, Direction.NORTH));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(FACING);
    }

    @Override
    @Nullable
    public BlockState m_5573_(BlockPlaceContext ctx) {
        // Faces opposite the placer's horizontal direction, so the basket front points back at the
        // player.
        return this.m_49966_().m_61124_(FACING, ctx.m_8125_().m_122424_());
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter world, BlockPos pos, CollisionContext context) {
        Direction facing = state.m_61143_(FACING);
        // Picks the outline by axis only. NORTH and SOUTH share a shape, as do EAST and WEST.
        return facing == Direction.EAST || facing == Direction.WEST ? SHAPE_EAST_WEST : SHAPE_NORTH_SOUTH;
    }

    @Override
    public RenderShape m_7514_(BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level world, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        // Ignores the off-hand so one click is not handled twice.
        if (hand != InteractionHand.MAIN_HAND) {
            return InteractionResult.PASS;
        }
        // Sneak-use picks the basket up. The client only reports success, and the pickup runs on
        // the server, where the cast to ServerPlayer holds.
        if (player.m_6144_()) {
            if (world.f_46443_) {
                return InteractionResult.SUCCESS;
            }
            if (world.m_7702_(pos) instanceof WickerBasketBlockAccess be) {
                return WickerBasketCarryBridge.pickUp((ServerPlayer) player, pos, state, (BlockEntity) be);
            }
            // No basket entity is present, so the click is consumed with no effect.
            return InteractionResult.CONSUME;
        }
        if (!world.f_46443_ && world.m_7702_(pos) instanceof WickerBasketBlockAccess be) {
            player.m_5893_(be);
        }
        // Returns SUCCESS on the client and CONSUME on the server. The menu is opened only on the
        // server.
        return InteractionResult.m_19078_(world.f_46443_);
    }

    @Override
    public void m_6402_(Level world, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack itemStack) {
        super.m_6402_(world, pos, state, placer, itemStack);
        // A placed stack with a custom name marks the entity changed so that it gets saved.
        if (itemStack.m_41788_() && world.m_7702_(pos) instanceof WickerBasketBlockAccess be) {
            be.m_6596_();
        }
    }

    @Override
    public void m_6810_(BlockState state, Level world, BlockPos pos, BlockState newState, boolean moved) {
        // Only on a real block change on the server. The drop is a basket stack carrying its
        // contents, skipped when the entity asked to suppress it, as after a pickup.
        if (!state.m_60713_(newState.m_60734_()) && !world.f_46443_) {
            BlockEntity blockEntity = world.m_7702_(pos);
            if (blockEntity instanceof WickerBasketBlockAccess be && !be.shouldSuppressDrop()) {
                ItemStack drop = be.createBasketStack();
                // Spawns centred and slightly above the floor of the block space, with the default
                // pickup delay.
                ItemEntity entity = new ItemEntity(
                    world,
                    pos.m_123341_() + 0.5,
                    pos.m_123342_() + 0.35,
                    pos.m_123343_() + 0.5,
                    drop
                );
                entity.m_32060_();
                world.m_7967_(entity);
            }
        }
        super.m_6810_(state, world, pos, newState, moved);
    }

    @Nullable
    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return RegisteredContent.createWickerBasket(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level world, BlockState state, BlockEntityType<T> type) {
        // The ticker exists on the server only; the client gets null and never ticks.
        return world.f_46443_ ? null : m_152132_(type, RegisteredContent.wickerBasket(),
            (tickWorld, tickPos, tickState, blockEntity) -> ((WickerBasketBlockAccess) blockEntity).tickServer(tickWorld, tickPos, tickState));
    }
}
