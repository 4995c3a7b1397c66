/*
 * Defines the controller block for a multi-cell guillotine in a small and a royal variant, both of
 * this class and told apart by `state.is(...)`. The outline is modelled once facing north and
 * rotated clockwise for the other facings. Each neighbouring cell the outline reaches is filled
 * with a `GuillotinePartBlock` state that stores the facing and the canonical offset back to the
 * controller. Placement checks those cells and `setPlacedBy` fills them, `onRemove` deletes the
 * parts that point back here, and player clicks and redstone changes are forwarded to the block
 * entity through `GuillotineBlockAccess`.
 */
package com.brirerio.mod.block.machine.guillotine;

import com.brirerio.mod.platform.LoaderHooks;
import com.brirerio.mod.platform.RegisteredContent;
import com.brirerio.mod.registry.ModBlocks;
import com.mojang.serialization.MapCodec;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.npc.VillagerProfession;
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
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.BooleanOp;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

public final class GuillotineBlock extends BaseEntityBlock {
    /**
     * `simpleCodec` rebuilds the block from its properties only; `codec()` hands this single
     * instance back for both variants.
     */
    public static final MapCodec<GuillotineBlock> CODEC = simpleCodec(GuillotineBlock::new);

    @Override
    protected MapCodec<? extends GuillotineBlock> codec() {
        return CODEC;
    }

    /**
     * Reuses the vanilla horizontal facing property, so only the four horizontal directions can
     * occur and every switch below falls back to the north data.
     */
    public static final DirectionProperty FACING = HorizontalDirectionalBlock.FACING;

    // Outline in pixel units relative to the controller block; it reaches into the
    // neighbouring cells that are filled with part blocks.
    private static final VoxelShape NORTH_SHAPE = Shapes.or(
            box(1, 0, 1, 15, 2, 15),
            box(2, 2, 5, 4, 32, 9),
            box(12, 2, 5, 14, 32, 9),
            box(4, 0, 1, 12, 27, 9),
            box(0.75, 30, 4, 15.25, 32, 10),
            box(2, 9.5, 9, 14, 12, 32),
            box(2, 0, 9, 14, 9.5, 32),
            box(3, 0, 28, 4, 10, 29),
            box(12, 0, 28, 13, 10, 29),
            box(3, 4, 8, 4, 5, 29),
            box(12, 4, 8, 13, 5, 29)
    );

    /**
     * Pixel values past 16 mean block units above 1, so the north outline spans the cells y 0..1
     * and z 0..1 at x 0. The other facings are made by turning it 90° once, twice and three times.
     */
    private static final VoxelShape EAST_SHAPE = rotateClockwise(NORTH_SHAPE);
    private static final VoxelShape SOUTH_SHAPE = rotateClockwise(EAST_SHAPE);
    private static final VoxelShape WEST_SHAPE = rotateClockwise(SOUTH_SHAPE);

    /**
     * Reaches z -14 px (cell z -1), x up to 29 px (cell x 1) and y up to 49 px, just past 48, so
     * the top cell index is 3. These are the ranges `forEachRoyalPart` walks.
     */
    private static final VoxelShape ROYAL_NORTH_SHAPE = Shapes.or(
            box(3, 0, -14, 29, 3, 8),
            box(8, 10, 0, 24, 13, 27),
            box(8, 0, 0, 24, 10, 27),
            box(5, 3, -6, 9, 45, 0),
            box(23, 3, -6, 27, 45, 0),
            box(3, 42, -8, 29, 49, 2),
            box(8, 13, 25, 24, 15, 27),
            box(10, 0, 24, 12, 10, 26),
            box(20, 0, 24, 22, 10, 26)
    );
    private static final VoxelShape ROYAL_EAST_SHAPE = rotateClockwise(ROYAL_NORTH_SHAPE);
    private static final VoxelShape ROYAL_SOUTH_SHAPE = rotateClockwise(ROYAL_EAST_SHAPE);
    private static final VoxelShape ROYAL_WEST_SHAPE = rotateClockwise(ROYAL_SOUTH_SHAPE);

    public GuillotineBlock(BlockBehaviour.Properties settings) {
        super(settings);
        // North is only the default state; real placements overwrite it in `getStateForPlacement`.
        this.registerDefaultState(this.getStateDefinition().any().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Nullable
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The block faces opposite to the player's horizontal look, so the front points back at
        // whoever placed it.
        BlockState state = this.defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
        Direction facing = state.getValue(FACING);
        BlockPos base = context.getClickedPos();
        // A one-element array because the lambda cannot reassign a captured local; any single
        // non-replaceable cell flips it.
        boolean[] blocked = {false};
        if (state.is(ModBlocks.ROYAL_GUILLOTINE)) {
            forEachRoyalPart(facing, (ox, oy, oz) -> {
                BlockPos pos = base.offset(rotateRoyalOffset(facing, ox, oy, oz));
                if (!context.getLevel().getBlockState(pos).canBeReplaced()) {
                    blocked[0] = true;
                }
            });
        } else {
            forEachSmallPart(facing, (ox, oy, oz) -> {
                // Both variants share `rotateRoyalOffset`, since the canonical-to-world rotation
                // is the same for the small layout.
                BlockPos pos = base.offset(rotateRoyalOffset(facing, ox, oy, oz));
                if (!context.getLevel().getBlockState(pos).canBeReplaced()) {
                    blocked[0] = true;
                }
            });
        }
        // Returning null cancels the placement, so the controller is never placed with a blocked
        // part cell.
        return blocked[0] ? null : state;
    }

    @Override
    public void setPlacedBy(Level world, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack itemStack) {
        super.setPlacedBy(world, pos, state, placer, itemStack);
        // Part blocks are only written on the server; the client receives them through the normal
        // block updates.
        if (world.isClientSide()) {
            return;
        }
        if (state.is(ModBlocks.GUILLOTINE) && world instanceof ServerLevel serverWorld) {
            // The small variant goes through the stricter repair path, which also refuses cells
            // with loaded-chunk gaps or living entities. Its boolean result is ignored here. The
            // royal variant uses `placeMissingParts`, which only skips non-replaceable cells.
            GuillotineBlock.repairMissingSmallParts(serverWorld, pos, state);
        } else {
            GuillotineBlock.placeMissingParts(world, pos, state);
        }
    }

    @Override
    public VoxelShape getShape(BlockState state, BlockGetter world, BlockPos pos, CollisionContext context) {
        // The outline is the whole multi-cell shape, so targeting highlights the full machine from
        // the controller.
        return getShapeForFacing(state, state.getValue(FACING));
    }

    @Override
    public VoxelShape getCollisionShape(BlockState state, BlockGetter world, BlockPos pos, CollisionContext context) {
        if (state.is(ModBlocks.ROYAL_GUILLOTINE)) {
            // Collision uses only the slice of the outline inside the controller's own cell,
            // offset (0,0,0), so this block does not collide outside its cell.
            return getRoyalPartShape(state.getValue(FACING), 0, 0, 0);
        }
        return getSmallPartShape(state.getValue(FACING), 0, 0, 0);
    }

    private static VoxelShape getShapeForFacing(BlockState state, Direction direction) {
        if (state.is(ModBlocks.ROYAL_GUILLOTINE)) {
            return switch (direction) {
                case EAST -> ROYAL_EAST_SHAPE;
                case SOUTH -> ROYAL_SOUTH_SHAPE;
                case WEST -> ROYAL_WEST_SHAPE;
                default -> ROYAL_NORTH_SHAPE;
            };
        }
        return switch (direction) {
            case EAST -> EAST_SHAPE;
            case SOUTH -> SOUTH_SHAPE;
            case WEST -> WEST_SHAPE;
            default -> NORTH_SHAPE;
        };
    }

    /**
     * Maps each box's (x, z) to (1 - z, x), a quarter turn around the block centre. For example,
     * block-unit box x 0.125..0.875, z 0.5625..2 becomes x -1..0.4375, z 0.125..0.875, so the part
     * sticking south now sticks west. The array accumulates the union inside the lambda.
     */
    private static VoxelShape rotateClockwise(VoxelShape source) {
        VoxelShape[] result = {Shapes.empty()};
        source.forAllBoxes((minX, minY, minZ, maxX, maxY, maxZ) ->
                result[0] = Shapes.or(result[0], Shapes.box(1 - maxZ, minY, minX, 1 - minZ, maxY, maxX)));
        return result[0];
    }

    /**
     * Turns a canonical, north-relative offset into a world offset using the same quarter turn as
     * `rotateClockwise`. For example, canonical (0,0,1) facing EAST gives (-1,0,0), matching the
     * rotated box above.
     */
    public static BlockPos rotateRoyalOffset(Direction facing, int canonicalX, int canonicalY, int canonicalZ) {
        return switch (facing) {
            case EAST -> new BlockPos(-canonicalZ, canonicalY, canonicalX);
            case SOUTH -> new BlockPos(-canonicalX, canonicalY, -canonicalZ);
            case WEST -> new BlockPos(canonicalZ, canonicalY, -canonicalX);
            default -> new BlockPos(canonicalX, canonicalY, canonicalZ);
        };
    }

    public static VoxelShape getRoyalPartShape(Direction facing, int canonicalX, int canonicalY, int canonicalZ) {
        VoxelShape fullShape = switch (facing) {
            case EAST -> ROYAL_EAST_SHAPE;
            case SOUTH -> ROYAL_SOUTH_SHAPE;
            case WEST -> ROYAL_WEST_SHAPE;
            default -> ROYAL_NORTH_SHAPE;
        };
        // Intersects the full outline with the unit cube of the target cell, then moves the result
        // back by the offset. The slice is then in that cell's own 0..1 space, and an empty result
        // means the cell is unused.
        BlockPos offset = rotateRoyalOffset(facing, canonicalX, canonicalY, canonicalZ);
        VoxelShape cell = Shapes.box(
                offset.getX(),
                offset.getY(),
                offset.getZ(),
                offset.getX() + 1.0,
                offset.getY() + 1.0,
                offset.getZ() + 1.0
        );
        return Shapes.join(fullShape, cell, BooleanOp.AND).move(-offset.getX(), -offset.getY(), -offset.getZ());
    }

    public static VoxelShape getSmallPartShape(Direction facing, int canonicalX, int canonicalY, int canonicalZ) {
        VoxelShape fullShape = switch (facing) {
            case EAST -> EAST_SHAPE;
            case SOUTH -> SOUTH_SHAPE;
            case WEST -> WEST_SHAPE;
            default -> NORTH_SHAPE;
        };
        // Example: NORTH with canonical (0,1,0). Box (2,2,5,4,32,9) spans y 0.125..2, is clipped
        // to the cell's y 1..2, and is moved down to y 0..1.
        BlockPos offset = rotateRoyalOffset(facing, canonicalX, canonicalY, canonicalZ);
        VoxelShape cell = Shapes.box(
                offset.getX(),
                offset.getY(),
                offset.getZ(),
                offset.getX() + 1.0,
                offset.getY() + 1.0,
                offset.getZ() + 1.0
        );
        return Shapes.join(fullShape, cell, BooleanOp.AND).move(-offset.getX(), -offset.getY(), -offset.getZ());
    }

    /**
     * Candidates are (0,1,0), (0,0,1) and (0,1,1); the controller cell (0,0,0) is skipped. Facing
     * north, no box reaches both above y 16 px and beyond z 16 px, so (0,1,1) comes out empty and
     * is never visited.
     */
    private static void forEachSmallPart(Direction facing, RoyalPartConsumer consumer) {
        for (int y = 0; y <= 1; y++) {
            for (int z = 0; z <= 1; z++) {
                if (y == 0 && z == 0) {
                    continue;
                }
                if (!getSmallPartShape(facing, 0, y, z).isEmpty()) {
                    consumer.accept(0, y, z);
                }
            }
        }
    }

    /**
     * Returns true when the state is not the small guillotine, or when every part cell holds a
     * correct part. It returns false as soon as any cell could not be made right, though the
     * remaining cells are still processed.
     */
    public static boolean repairMissingSmallParts(ServerLevel world, BlockPos controllerPos, BlockState controllerState) {
        if (!controllerState.is(ModBlocks.GUILLOTINE)) {
            return true;
        }

        Direction facing = controllerState.getValue(FACING);
        boolean[] complete = {true};
        forEachSmallPart(facing, (ox, oy, oz) -> {
            BlockPos partPos = controllerPos.offset(rotateRoyalOffset(facing, ox, oy, oz));
            // Cells in unloaded chunks are not read or written; they only mark the structure
            // incomplete.
            if (!world.hasChunkAt(partPos)) {
                complete[0] = false;
                return;
            }

            BlockState current = world.getBlockState(partPos);
            // A cell counts as done only if facing, all three offsets and the decoded controller
            // position match. A part left by another controller is treated like any other block.
            if (current.is(ModBlocks.GUILLOTINE_PART)
                    && current.getValue(GuillotinePartBlock.FACING) == facing
                    && current.getValue(GuillotinePartBlock.OFFSET_X) == ox
                    && current.getValue(GuillotinePartBlock.OFFSET_Y) == oy
                    && GuillotinePartBlock.decodeOffsetZ(current.getValue(GuillotinePartBlock.OFFSET_Z)) == oz
                    && GuillotinePartBlock.getControllerPos(current, partPos).equals(controllerPos)) {
                return;
            }

            // Foreign solid blocks are never overwritten; the structure simply stays incomplete.
            if (!current.canBeReplaced()) {
                complete[0] = false;
                return;
            }

            // A living entity standing in the cell blocks placement, so the part is not set inside
            // an entity.
            if (!world.getEntitiesOfClass(LivingEntity.class, new AABB(partPos),
                    LivingEntity::isAlive).isEmpty()) {
                complete[0] = false;
                return;
            }

            BlockState helper = ModBlocks.GUILLOTINE_PART.defaultBlockState()
                    .setValue(GuillotinePartBlock.FACING, facing)
                    .setValue(GuillotinePartBlock.OFFSET_X, ox)
                    .setValue(GuillotinePartBlock.OFFSET_Y, oy)
                    .setValue(GuillotinePartBlock.OFFSET_Z, GuillotinePartBlock.encodeOffsetZ(oz));
            // `setBlock` reports false when nothing changed, which is also counted as incomplete.
            if (!world.setBlock(partPos, helper, Block.UPDATE_ALL)) {
                complete[0] = false;
            }
        });
        return complete[0];
    }

    /**
     * Places parts for either variant without chunk or entity checks; non-replaceable cells are
     * skipped silently and nothing is reported.
     */
    private static void placeMissingParts(Level world, BlockPos pos, BlockState state) {
        if (!state.is(ModBlocks.GUILLOTINE) && !state.is(ModBlocks.ROYAL_GUILLOTINE)) {
            return;
        }
        Direction facing = state.getValue(FACING);
        RoyalPartConsumer placePart = (ox, oy, oz) -> {
            BlockPos partPos = pos.offset(rotateRoyalOffset(facing, ox, oy, oz));
            BlockState existing = world.getBlockState(partPos);
            if (!existing.canBeReplaced()) {
                return;
            }
            BlockState partState = ModBlocks.GUILLOTINE_PART.defaultBlockState()
                    .setValue(GuillotinePartBlock.FACING, facing)
                    .setValue(GuillotinePartBlock.OFFSET_X, ox)
                    .setValue(GuillotinePartBlock.OFFSET_Y, oy)
                    .setValue(GuillotinePartBlock.OFFSET_Z, GuillotinePartBlock.encodeOffsetZ(oz));
            world.setBlock(partPos, partState, Block.UPDATE_ALL);
        };
        if (state.is(ModBlocks.ROYAL_GUILLOTINE)) {
            forEachRoyalPart(facing, placePart);
        } else {
            forEachSmallPart(facing, placePart);
        }
    }

    private static boolean isRoyalPartCellUsed(Direction facing, int canonicalX, int canonicalY, int canonicalZ) {
        // Which royal cells are used follows purely from the outline, so editing
        // `ROYAL_NORTH_SHAPE` changes the part layout as well.
        return !getRoyalPartShape(facing, canonicalX, canonicalY, canonicalZ).isEmpty();
    }

    /**
     * Walks 2 × 4 × 3 = 24 candidate cells, visits 23 after skipping the controller, and passes on
     * only those the rotated outline touches, in x, then y, then z order.
     */
    private static void forEachRoyalPart(Direction facing, RoyalPartConsumer consumer) {
        for (int canonicalX = 0; canonicalX <= 1; canonicalX++) {
            for (int canonicalY = 0; canonicalY <= 3; canonicalY++) {
                for (int canonicalZ = -1; canonicalZ <= 1; canonicalZ++) {
                    if (canonicalX == 0 && canonicalY == 0 && canonicalZ == 0) {
                        continue;
                    }
                    if (isRoyalPartCellUsed(facing, canonicalX, canonicalY, canonicalZ)) {
                        consumer.accept(canonicalX, canonicalY, canonicalZ);
                    }
                }
            }
        }
    }

    @Override
    public RenderShape getRenderShape(BlockState state) {
        // The standard block model is not rendered for this block.
        return RenderShape.INVISIBLE;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return LoaderHooks.createGuillotine(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level world, BlockState state, BlockEntityType<T> type) {
        // Only the registered guillotine block entity type gets a ticker; any other type gets
        // null.
        if (type != RegisteredContent.guillotine()) {
            return null;
        }
        return LoaderHooks.guillotineTicker(type);
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level world, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        // Item-in-hand clicks run the same logic as empty-hand clicks, with results translated.
        // PASS becomes `SKIP_DEFAULT_BLOCK_INTERACTION`, so the default block interaction is not
        // run afterwards.
        return switch (this.useWithHand(state, world, pos, player, hand, hit)) {
            case SUCCESS, SUCCESS_NO_ITEM_USED -> ItemInteractionResult.SUCCESS;
            case CONSUME -> ItemInteractionResult.CONSUME;
            case CONSUME_PARTIAL -> ItemInteractionResult.CONSUME_PARTIAL;
            case FAIL -> ItemInteractionResult.FAIL;
            case PASS -> ItemInteractionResult.SKIP_DEFAULT_BLOCK_INTERACTION;
        };
    }

    public InteractionResult useWithHand(BlockState state, Level world, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        BlockEntity blockEntity = world.getBlockEntity(pos);
        // Without a compatible block entity at this position the click passes.
        if (!(blockEntity instanceof GuillotineBlockAccess guillotine)) {
            return InteractionResult.PASS;
        }

        return GuillotineBlock.interactWithGuillotine(world, pos, player, guillotine);
    }

    public static InteractionResult interactWithGuillotine(Level world, BlockPos pos, Player player, GuillotineBlockAccess guillotine) {

        // The client reports success without changing anything; every state change happens on the
        // server.
        if (world.isClientSide()) {
            return InteractionResult.SUCCESS;
        }

        // Either the shift key or the crouching pose counts, so both states are treated alike.
        boolean crouching = player.isShiftKeyDown() || player.getPose() == Pose.CROUCHING;

        // The wooden sword check comes first, so an operator holding one opens the admin screen
        // instead of triggering or entering. Permission level 2 is required.
        if (player.getMainHandItem().is(Items.WOODEN_SWORD)) {
            if (player instanceof ServerPlayer serverPlayer && serverPlayer.hasPermissions(2)) {
                LoaderHooks.openGuillotineAdmin(serverPlayer, pos);
            } else {
                player.displayClientMessage(Component.literal("Nur Operatoren dürfen die Guillotine konfigurieren."), true);
            }
            return InteractionResult.CONSUME;
        }

        // Crouch-click starts the sequence unless one is already running, so a second crouch-click
        // during a run only shows a message.
        if (crouching) {
            if (guillotine.isSequenceRunning()) {
                player.displayClientMessage(Component.literal("Die Guillotine läuft bereits."), true);
                return InteractionResult.CONSUME;
            }
            guillotine.startSequence();
            world.playSound(null, pos, SoundEvents.LEVER_CLICK, SoundSource.BLOCKS, 0.9F, 0.6F);
            return InteractionResult.CONSUME;
        }

        // The current occupant clicking again leaves, unless the block entity reports it locked.
        if (guillotine.isOccupiedBy(player.getUUID())) {
            if (guillotine.isLocked()) {
                player.displayClientMessage(Component.literal("The guillotine is locked."), true);
                return InteractionResult.CONSUME;
            }
            guillotine.releaseOccupant();
            player.displayClientMessage(Component.literal("You leave the guillotine."), true);
            return InteractionResult.CONSUME;
        }

        if (!guillotine.isEmpty()) {
            player.displayClientMessage(Component.literal("The guillotine is already occupied."), true);
            return InteractionResult.CONSUME;
        }

        // The entry message and sound only follow a successful `occupy`; CONSUME is returned
        // either way.
        if (guillotine.occupy(player.getUUID())) {
            player.displayClientMessage(Component.literal("You enter the guillotine. Shift-right-click to trigger it."), true);
            world.playSound(null, pos, SoundEvents.WOODEN_TRAPDOOR_CLOSE, SoundSource.BLOCKS, 0.8F, 0.9F);
        }
        return InteractionResult.CONSUME;
    }

    @Override
    public void neighborChanged(BlockState state, Level world, BlockPos pos, Block sourceBlock, BlockPos sourcePos, boolean notify) {
        super.neighborChanged(state, world, pos, sourceBlock, sourcePos, notify);
        // Redstone and part repair are handled only on the server.
        if (world.isClientSide()) {
            return;
        }
        // The royal variant also gathers signals that reach its part cells, while the small one
        // checks only the controller's own neighbours.
        if (state.is(ModBlocks.ROYAL_GUILLOTINE)) {
            updateRoyalRedstoneState(world, pos);
            return;
        }
        if (world instanceof ServerLevel serverWorld) {
            // Each neighbour change also re-checks the small parts, so a removed or replaced part
            // cell is refilled when possible.
            GuillotineBlock.repairMissingSmallParts(serverWorld, pos, state);
        }
        updateControllerRedstoneState(world, pos, world.hasNeighborSignal(pos));
    }

    /**
     * Reads the state again from the position, so it does nothing unless a royal controller is
     * still there. The structure counts as powered if the controller or any part cell receives a
     * signal.
     */
    public static void updateRoyalRedstoneState(Level world, BlockPos controllerPos) {
        if (world.isClientSide()) {
            return;
        }
        BlockState controllerState = world.getBlockState(controllerPos);
        if (!controllerState.is(ModBlocks.ROYAL_GUILLOTINE)) {
            return;
        }

        boolean[] powered = {world.hasNeighborSignal(controllerPos)};
        Direction facing = controllerState.getValue(FACING);
        forEachRoyalPart(facing, (ox, oy, oz) -> {
            // Once one signal is found the remaining cells are skipped, since the result cannot
            // change.
            if (powered[0]) {
                return;
            }
            BlockPos partPos = controllerPos.offset(rotateRoyalOffset(facing, ox, oy, oz));
            BlockState partState = world.getBlockState(partPos);
            // Only cells still holding a part block contribute; other blocks in part cells are
            // ignored.
            if (partState.is(ModBlocks.GUILLOTINE_PART) && world.hasNeighborSignal(partPos)) {
                powered[0] = true;
            }
        });

        updateControllerRedstoneState(world, controllerPos, powered[0]);
    }

    private static void updateControllerRedstoneState(Level world, BlockPos controllerPos, boolean powered) {
        BlockEntity blockEntity = world.getBlockEntity(controllerPos);
        if (blockEntity instanceof GuillotineBlockAccess guillotine) {
            // `updateRedstonePower` is always handed the current level. The sequence and sound
            // only follow when it returns true; a false return leaves the machine untouched.
            boolean newlyPowered = guillotine.updateRedstonePower(powered);
            if (!newlyPowered) {
                return;
            }
            guillotine.startSequence();
            world.playSound(null, controllerPos, SoundEvents.IRON_TRAPDOOR_CLOSE, SoundSource.BLOCKS, 1.0F, 0.8F);
        }
    }

    @Override
    public void onRemove(BlockState state, Level world, BlockPos pos, BlockState newState, boolean moved) {
        // Runs only when the block really changes, not when just its state changes, so rotating or
        // updating keeps parts and occupant.
        if (!state.is(newState.getBlock())) {
            if (!world.isClientSide() && (state.is(ModBlocks.GUILLOTINE) || state.is(ModBlocks.ROYAL_GUILLOTINE))
                    && world instanceof ServerLevel serverWorld) {
                GuillotineBlock.clearExecutionerJobSite(serverWorld, pos);
            }
            if (!world.isClientSide() && (state.is(ModBlocks.GUILLOTINE) || state.is(ModBlocks.ROYAL_GUILLOTINE))) {
                Direction facing = state.getValue(FACING);
                RoyalPartConsumer removePart = (ox, oy, oz) -> {
                    BlockPos partPos = pos.offset(rotateRoyalOffset(facing, ox, oy, oz));
                    BlockState partState = world.getBlockState(partPos);
                    if (partState.is(ModBlocks.GUILLOTINE_PART)
                            && GuillotinePartBlock.getControllerPos(partState, partPos).equals(pos)) {
                        world.removeBlock(partPos, false);
                    }
                };
                if (state.is(ModBlocks.ROYAL_GUILLOTINE)) {
                    forEachRoyalPart(facing, removePart);
                } else {
                    forEachSmallPart(facing, removePart);
                }
            }
            // The occupant is released before `super.onRemove` removes the block entity.
            BlockEntity blockEntity = world.getBlockEntity(pos);
            if (blockEntity instanceof GuillotineBlockAccess guillotine) {
                guillotine.releaseOccupant();
            }
        }
        super.onRemove(state, world, pos, newState, moved);
    }

    @FunctionalInterface
    private interface RoyalPartConsumer {
        void accept(int canonicalX, int canonicalY, int canonicalZ);
    }

    private static void clearExecutionerJobSite(ServerLevel world, BlockPos pos) {
        // Drops the point of interest at the controller, so villagers can no longer claim it as a
        // workstation.
        world.getPoiManager().remove(pos);

        // `inflate(48.0)` grows the box by 48 in every direction, so villagers within a
        // 97-block-wide cube around the controller are checked.
        AABB searchBox = new AABB(pos).inflate(48.0);
        for (Villager villager : world.getEntitiesOfClass(Villager.class, searchBox, v -> v.isAlive())) {
            boolean matched = forgetIfMatches(villager, MemoryModuleType.JOB_SITE, world, pos);
            // `|=` instead of `||` makes sure the second memory is cleared even when the first
            // already matched.
            matched |= forgetIfMatches(villager, MemoryModuleType.POTENTIAL_JOB_SITE, world, pos);
            // Only villagers that pointed at this block, hold the executioner profession and have
            // 0 XP lose the profession. Traded villagers keep it.
            if (matched && villager.getVillagerData().getProfession() == RegisteredContent.executionerProfession()
                    && villager.getVillagerXp() == 0) {
                villager.setVillagerData(villager.getVillagerData().setProfession(VillagerProfession.NONE));
            }
        }
    }

    private static boolean forgetIfMatches(
            Villager villager,
            MemoryModuleType<GlobalPos> memoryType,
            ServerLevel world,
            BlockPos pos
    ) {
        Optional<GlobalPos> memory = villager.getBrain().getMemoryInternal(memoryType);
        if (memory.isEmpty()) {
            return false;
        }
        GlobalPos globalPos = memory.get();
        // Both dimension and position must match, so an equal coordinate in another dimension is
        // left alone.
        if (!globalPos.dimension().equals(world.dimension()) || !globalPos.pos().equals(pos)) {
            return false;
        }
        villager.getBrain().eraseMemory(memoryType);
        return true;
    }
}
