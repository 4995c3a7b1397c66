/*
 * Implements a two-block watchpost: the MAIN half sits where the player clicks, and the EXTENSION
 * half sits one step clockwise of FACING. Placement is refused unless the extension spot is
 * replaceable, and setPlacedBy then writes the extension. Only MAIN gets a block entity, so use
 * and break actions on either half first resolve the main position through getMainPos. Breaking
 * either half clears the castle assignment and removes the partner. Outline and collision shapes
 * are picked from FACING and PART, so both halves read as one table-like piece.
 */
package com.brirerio.mod.block.garrison;

import com.brirerio.mod.npc.organization.KingdomManager;
import com.brirerio.mod.npc.organization.OrderStyle;
import com.brirerio.mod.platform.LoaderHooks;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

public final class WatchpostBlock extends BaseEntityBlock {
    public static final MapCodec<WatchpostBlock> CODEC = simpleCodec(WatchpostBlock::new);
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;
    /**
     * PART tells the two halves apart. ORDER is set to NONE in the default state and on placement,
     * and the extension copies whatever value the main half has.
     */
    public static final EnumProperty<WatchpostPart> PART = EnumProperty.create("part", WatchpostPart.class);
    public static final EnumProperty<OrderStyle> ORDER = EnumProperty.create("order", OrderStyle.class);
    /**
     * Each shape is a top slab from y 10 to 13.9 plus two 3x3 legs, 10 high. For NORTH the
     * extension is to the east, so MAIN_NORTH puts its legs at x 1 to 4 and runs its slab to x 16.
     * EXT_NORTH puts its legs at x 12 to 15 and starts its slab at x 0, so the two tops meet at
     * the shared edge.
     */
    private static final VoxelShape MAIN_NORTH = Shapes.or(Block.box(0.5, 10.0, 0.5, 16.0, 13.9, 15.5),
            new VoxelShape[]{Block.box(1.0, 0.0, 1.0, 4.0, 10.0, 4.0),
            Block.box(1.0, 0.0, 12.0, 4.0, 10.0, 15.0)});
    private static final VoxelShape EXT_NORTH = Shapes.or(Block.box(0.0, 10.0, 0.5, 15.5, 13.9, 15.5),
            new VoxelShape[]{Block.box(12.0, 0.0, 1.0, 15.0, 10.0, 4.0),
            Block.box(12.0, 0.0, 12.0, 15.0, 10.0, 15.0)});
    private static final VoxelShape MAIN_EAST = Shapes.or(Block.box(0.5, 10.0, 0.5, 15.5, 13.9, 16.0),
            new VoxelShape[]{Block.box(1.0, 0.0, 1.0, 4.0, 10.0, 4.0),
            Block.box(12.0, 0.0, 1.0, 15.0, 10.0, 4.0)});
    private static final VoxelShape EXT_EAST = Shapes.or(Block.box(0.5, 10.0, 0.0, 15.5, 13.9, 15.5),
            new VoxelShape[]{Block.box(1.0, 0.0, 12.0, 4.0, 10.0, 15.0),
            Block.box(12.0, 0.0, 12.0, 15.0, 10.0, 15.0)});
    /**
     * For SOUTH the extension lies to the west, so MAIN_SOUTH mirrors EXT_NORTH: legs on the east
     * side and slab reaching x 0 toward the partner.
     */
    private static final VoxelShape MAIN_SOUTH = Shapes.or(Block.box(0.0, 10.0, 0.5, 15.5, 13.9, 15.5),
            new VoxelShape[]{Block.box(12.0, 0.0, 1.0, 15.0, 10.0, 4.0),
            Block.box(12.0, 0.0, 12.0, 15.0, 10.0, 15.0)});
    private static final VoxelShape EXT_SOUTH = Shapes.or(Block.box(0.5, 10.0, 0.5, 16.0, 13.9, 15.5),
            new VoxelShape[]{Block.box(1.0, 0.0, 1.0, 4.0, 10.0, 4.0),
            Block.box(1.0, 0.0, 12.0, 4.0, 10.0, 15.0)});
    private static final VoxelShape MAIN_WEST = Shapes.or(Block.box(0.5, 10.0, 0.0, 15.5, 13.9, 15.5),
            new VoxelShape[]{Block.box(1.0, 0.0, 12.0, 4.0, 10.0, 15.0),
            Block.box(12.0, 0.0, 12.0, 15.0, 10.0, 15.0)});
    private static final VoxelShape EXT_WEST = Shapes.or(Block.box(0.5, 10.0, 0.5, 15.5, 13.9, 16.0),
            new VoxelShape[]{Block.box(1.0, 0.0, 1.0, 4.0, 10.0, 4.0),
            Block.box(12.0, 0.0, 1.0, 15.0, 10.0, 4.0)});

    /**
     * FACING is a horizontal property, so the default branch covers only NORTH.
     */
    private static VoxelShape shapeFor(BlockState state) {
        boolean main = state.getValue(PART) == WatchpostPart.MAIN;
        return switch (state.getValue(FACING)) {
            case EAST -> main ? MAIN_EAST : EXT_EAST;
            case SOUTH -> main ? MAIN_SOUTH : EXT_SOUTH;
            case WEST -> main ? MAIN_WEST : EXT_WEST;
            default -> main ? MAIN_NORTH : EXT_NORTH;
        };
    }

    /**
     * NORTH, MAIN and NONE are only the registered default; getStateForPlacement and setPlacedBy
     * set the real values.
     */
    public WatchpostBlock(BlockBehaviour.Properties settings) {
        super(settings);
        this.registerDefaultState(this.getStateDefinition().any()
                .setValue(FACING, Direction.NORTH)
                .setValue(PART, WatchpostPart.MAIN)
                .setValue(ORDER, OrderStyle.NONE));
    }

    @Override
    protected MapCodec<? extends WatchpostBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, PART, ORDER);
    }

    @Nullable
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext ctx) {
        // The block faces back toward the player. A player looking north gives FACING SOUTH, which
        // puts the extension to the west, the clockwise turn of SOUTH.
        Direction facing = ctx.getHorizontalDirection().getOpposite();
        BlockState state = defaultBlockState().setValue(FACING, facing).setValue(PART, WatchpostPart.MAIN).setValue(ORDER, OrderStyle.NONE);
        BlockPos extensionPos = ctx.getClickedPos().relative(getExtensionDirection(facing));
        // Placement is refused with null unless the state at the extension position passes
        // canBeReplaced for this context, so the second half has room.
        return ctx.getLevel().getBlockState(extensionPos).canBeReplaced(ctx) ? state : null;
    }

    /**
     * Runs only for the MAIN half. The extension is written here, after the main block already
     * exists.
     */
    @Override
    public void setPlacedBy(Level world, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack itemStack) {
        super.setPlacedBy(world, pos, state, placer, itemStack);
        if (state.getValue(PART) != WatchpostPart.MAIN) {
            return;
        }
        BlockPos extensionPos = pos.relative(getExtensionDirection(state.getValue(FACING)));
        // The extension copies FACING and ORDER from the main state. Flag 3 updates neighbours and
        // sends the change to clients.
        world.setBlock(extensionPos, state.setValue(PART, WatchpostPart.EXTENSION), 3);
        // restoreRelocation runs only on the server, only with a ServerPlayer placer, and only
        // when the main block entity implements WatchpostBlockAccess.
        if (placer instanceof ServerPlayer serverPlayer && world.getBlockEntity(pos) instanceof WatchpostBlockAccess watchpost) {
            watchpost.restoreRelocation(serverPlayer, itemStack);
        }
    }

    /**
     * The clockwise turns are NORTH to EAST, EAST to SOUTH, SOUTH to WEST and WEST to NORTH.
     * getMainPos and playerWillDestroy rely on this same mapping.
     */
    public static Direction getExtensionDirection(Direction facing) {
        return facing.getClockWise();
    }

    /**
     * An extension steps back the opposite way. For FACING EAST the extension is south of main, so
     * from the extension the main is one block north. The result is not checked against the world.
     */
    public static BlockPos getMainPos(BlockState state, BlockPos pos) {
        if (state.getValue(PART) == WatchpostPart.MAIN) {
            return pos;
        }
        return pos.relative(getExtensionDirection(state.getValue(FACING)).getOpposite());
    }

    /**
     * A template placed with a rotation turns FACING with it, so both halves keep pointing at each
     * other and the castle's quarter turns read from FACING match the placement.
     */
    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // The mirror is turned into a rotation based on the current facing, so only FACING changes
        // and PART stays as it was.
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }

    @Override
    @SuppressWarnings("deprecation")
    public VoxelShape getShape(BlockState state, BlockGetter world, BlockPos pos, CollisionContext context) {
        // The same shape serves as both outline and collision, through shapeFor.
        return shapeFor(state);
    }

    @Override
    @SuppressWarnings("deprecation")
    public VoxelShape getCollisionShape(BlockState state, BlockGetter world, BlockPos pos, CollisionContext context) {
        return shapeFor(state);
    }

    @Override
    protected boolean isPathfindable(BlockState state, PathComputationType type) {
        // LAND pathfinding is always refused. Other computation types fall back to the default
        // behaviour.
        return type != PathComputationType.LAND && super.isPathfindable(state, type);
    }

    @Override
    public RenderShape getRenderShape(BlockState state) {
        // BaseEntityBlock renders as invisible by default, so MODEL is needed for the block model
        // to show.
        return RenderShape.MODEL;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // The extension has no block entity, so all watchpost state lives at the main position.
        if (state.getValue(PART) != WatchpostPart.MAIN) {
            return null;
        }
        return LoaderHooks.createWatchpost(pos, state);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level world, BlockPos pos, Player player, BlockHitResult hit) {
        // When isClientSide is set, SUCCESS is returned without running any checks.
        if (world.isClientSide) {
            return InteractionResult.SUCCESS;
        }
        // Clicking either half reaches the one block entity at the main position.
        BlockPos mainPos = getMainPos(state, pos);
        BlockEntity be = world.getBlockEntity(mainPos);
        // If there is no WatchpostBlockAccess at the main position, or the player is not a
        // ServerPlayer, the click falls through to PASS.
        if (be instanceof WatchpostBlockAccess watchpost && player instanceof ServerPlayer serverPlayer) {
            // A player with no kingdom membership is sent to onboarding and never reaches the
            // access checks.
            if (KingdomManager.get(serverPlayer.serverLevel())
                    .findByMember(serverPlayer.getUUID()) == null) {
                LoaderHooks.openKingdomOnboarding(serverPlayer, true);
                return InteractionResult.CONSUME;
            }
            // Make sure the watchpost is assigned before checking access.
            watchpost.ensureAssigned(serverPlayer);
            // The checks run in a fixed order. Administrators open the screen with false. If
            // general protection is on, everyone else is stopped. If not, players allowed to
            // capture open it with true. The rest get a message. Every branch returns CONSUME.
            if (watchpost.canPlayerAdminister(serverPlayer)) {
                LoaderHooks.openWatchpost(serverPlayer, be, false);
                return InteractionResult.CONSUME;
            }
            if (watchpost.hasGeneralProtection()) {
                serverPlayer.displayClientMessage(Component.translatable("message.medieval-machinery.watchpost.general_protected"), true);
                return InteractionResult.CONSUME;
            }
            if (watchpost.canOpenCapture(serverPlayer)) {
                LoaderHooks.openWatchpost(serverPlayer, be, true);
                return InteractionResult.CONSUME;
            }
            serverPlayer.displayClientMessage(Component.translatable("message.medieval-machinery.watchpost.no_admin_access"), true);
            return InteractionResult.CONSUME;
        }
        return InteractionResult.PASS;
    }

    @Override
    public BlockState playerWillDestroy(Level world, BlockPos pos, BlockState state, Player player) {
        BlockPos mainPos = getMainPos(state, pos);
        // The castle assignment is dropped on the server side before either half is removed, while
        // the main block entity still exists.
        if (!world.isClientSide) {
            BlockEntity mainEntity = world.getBlockEntity(mainPos);
            if (mainEntity instanceof WatchpostBlockAccess watchpost) {
                watchpost.removeCastleAssignment();
            }
        }
        // The partner position is the extension for a MAIN half and the main for an extension.
        BlockPos otherPos = state.getValue(PART) == WatchpostPart.MAIN
                ? pos.relative(getExtensionDirection(state.getValue(FACING)))
                : getMainPos(state, pos);
        BlockState other = world.getBlockState(otherPos);
        // The is(this) check leaves the other position alone if the partner is already gone or has
        // been replaced.
        if (other.is(this)) {
            // The partner is destroyed with drops turned off, so only the broken half goes through
            // the normal drop handling in super.
            world.destroyBlock(otherPos, false, player);
        }
        return super.playerWillDestroy(world, pos, state, player);
    }

}
