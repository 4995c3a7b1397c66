/*
 * Builds an invisible multiblock catapult around one anchor block, which has a block entity and
 * fills the rest of its shape with helper part blocks. Placement needs every cell of the rotated 3
 * x 2 x 4 footprint to be loaded, air and free of living entities. After placement the server
 * fills the missing parts and keeps retrying on scheduled ticks until all are present. A one-time
 * migration clears parts left outside the footprint. Removing the anchor clears every owned part
 * in the larger 5 x 4 x 6 box, and cells in unloaded chunks are queued in
 * DecorativeCatapultCleanupState. A per-thread set of anchors being dismantled stops parts from
 * destroying the anchor again while it is clearing them.
 */
package com.brirerio.mod.block.machine.catapult;

import com.brirerio.mod.blockentity.machine.catapult.DecorativeCatapultBlockEntity;
import com.brirerio.mod.registry.ModBlocks;
import com.mojang.serialization.MapCodec;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

public final class DecorativeCatapultBlock extends BaseEntityBlock {
    /**
     * Builds the block from its Properties alone; codec() returns this instance.
     */
    public static final MapCodec<DecorativeCatapultBlock> CODEC =
        simpleCodec(DecorativeCatapultBlock::new);

    @Override
    protected MapCodec<? extends DecorativeCatapultBlock> codec() {
        return CODEC;
    }

    /**
     * Shares the horizontal facing property, so the facing is only ever NORTH, SOUTH, EAST or
     * WEST, the four cases rotateOffset tells apart.
     */
    public static final DirectionProperty FACING = HorizontalDirectionalBlock.FACING;

    /**
     * Full box in unrotated offsets from the anchor, with NORTH as identity: x -2..2, y 0..3, z
     * -3..2, which is 5 x 4 x 6 = 120 cells. Removal sweeps this whole box, and the shifted
     * offsets stored in part states must fit inside it.
     */
    static final int MIN_X = -2, MAX_X = 2;
    static final int MIN_Y = 0, MAX_Y = 3;
    static final int MIN_Z = -3, MAX_Z = 2;
    /**
     * Collision footprint: x -1..1, y 0..1, z -2..1, which is 3 x 2 x 4 = 24 cells counting the
     * anchor, so a complete catapult has 23 parts. The footprint lies inside the full box.
     */
    static final int FOOT_MIN_X = -1, FOOT_MAX_X = 1;
    static final int FOOT_MIN_Y = 0, FOOT_MAX_Y = 1;
    static final int FOOT_MIN_Z = -2, FOOT_MAX_Z = 1;
    /**
     * Anchors whose parts this thread is removing right now. DecorativeCatapultPartBlock.onRemove
     * checks this set, so a part removed during dismantling does not destroy its anchor again. The
     * ThreadLocal value is dropped whenever the set becomes empty.
     */
    private static final ThreadLocal<Set<BlockPos>> DISMANTLING =
        ThreadLocal.withInitial(HashSet::new);

    static boolean isDismantling(BlockPos anchor) {
        return DISMANTLING.get().contains(anchor);
    }

    public DecorativeCatapultBlock(BlockBehaviour.Properties props) {
        super(props);
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) {
        b.add(FACING);
    }

    @Override
    public @Nullable BlockState getStateForPlacement(BlockPlaceContext ctx) {
        // Faces the player's horizontal direction. The method returns null, which cancels
        // placement, if any footprint cell is in an unloaded chunk, is not air or holds a living
        // entity. The clicked anchor cell is one of the cells checked. Cells are found with the
        // same rotation the parts use later.
        BlockState state = defaultBlockState().setValue(FACING, ctx.getHorizontalDirection());
        Level world = ctx.getLevel();
        BlockPos anchor = ctx.getClickedPos();
        Direction facing = state.getValue(FACING);

        for (int x = FOOT_MIN_X; x <= FOOT_MAX_X; x++) {
            for (int y = FOOT_MIN_Y; y <= FOOT_MAX_Y; y++) {
                for (int z = FOOT_MIN_Z; z <= FOOT_MAX_Z; z++) {
                    if (getCellShape(facing, x, y, z).isEmpty()) continue;

                    BlockPos foot = anchor.offset(rotateOffset(facing, x, y, z));
                    if (!world.hasChunkAt(foot) || !world.getBlockState(foot).isAir()) return null;
                    if (!world.getEntitiesOfClass(LivingEntity.class, new AABB(foot),
                            LivingEntity::isAlive).isEmpty()) {
                        return null;
                    }
                }
            }
        }

        return state;
    }

    @Override
    public void setPlacedBy(Level world, BlockPos pos, BlockState state,
                            @Nullable LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(world, pos, state, placer, stack);
        // Only the server builds parts. The compact flag is set before the repair so that a
        // freshly placed catapult never goes through the legacy cleanup. The tick 20 game ticks
        // later retries any cell the first pass could not fill.
        if (world instanceof ServerLevel server) {
            if (server.getBlockEntity(pos) instanceof DecorativeCatapultBlockEntity be) {
                be.markCompactCollision();
            }
            repairMissingParts(server, pos, state);
            server.scheduleTick(pos, this, 20);
        }
    }

    @Override
    public void tick(BlockState state, ServerLevel world, BlockPos pos, RandomSource random) {
        // Reschedules every 100 ticks until a pass reports the footprint complete; after that no
        // further tick is scheduled.
        if (!repairMissingParts(world, pos, state)) world.scheduleTick(pos, this, 100);
    }

    /**
     * Returns true when nothing is left to do: either the state is not a catapult, or every
     * non-anchor footprint cell already holds a part owned by this anchor or received one in this
     * pass. A cell counts as incomplete if its chunk is unloaded, if setBlock fails, or if a
     * non-air block or living entity blocks it. A blocking block or entity is left alone, never
     * replaced.
     */
    public static boolean repairMissingParts(ServerLevel world, BlockPos pos, BlockState state) {
        if (!state.is(ModBlocks.DECORATIVE_CATAPULT)) return true;

        Direction facing = state.getValue(FACING);
        boolean complete = true;
        for (int x = FOOT_MIN_X; x <= FOOT_MAX_X; x++) {
            for (int y = FOOT_MIN_Y; y <= FOOT_MAX_Y; y++) {
                for (int z = FOOT_MIN_Z; z <= FOOT_MAX_Z; z++) {
                    if ((x == 0 && y == 0 && z == 0) || getCellShape(facing, x, y, z).isEmpty()) {
                        continue;
                    }

                    BlockPos offset = rotateOffset(facing, x, y, z);
                    BlockPos part = pos.offset(offset);
                    if (!world.hasChunkAt(part)) {
                        complete = false;
                        continue;
                    }

                    BlockState existing = world.getBlockState(part);
                    if (DecorativeCatapultPartBlock.isOwnedBy(existing, part, pos, facing)) continue;
                    if (!existing.isAir() || !world.getEntitiesOfClass(LivingEntity.class,
                            new AABB(part), LivingEntity::isAlive).isEmpty()) {
                        complete = false;
                        continue;
                    }

                    // Offsets are stored shifted by the full-footprint minimum so they stay non-negative.
                    BlockState helper = ModBlocks.DECORATIVE_CATAPULT_PART.defaultBlockState()
                        .setValue(DecorativeCatapultPartBlock.FACING, facing)
                        .setValue(DecorativeCatapultPartBlock.OFFSET_X, x - MIN_X)
                        .setValue(DecorativeCatapultPartBlock.OFFSET_Y, y - MIN_Y)
                        .setValue(DecorativeCatapultPartBlock.OFFSET_Z, z - MIN_Z);
                    // Example: footprint cell (1, 1, -2) is stored as offsets (3, 1, 1), which fit
                    // the part's 0..4, 0..3 and 0..5 ranges. A false return from setBlock leaves
                    // the cell for the next scheduled retry.
                    if (!world.setBlock(part, helper, Block.UPDATE_ALL)) complete = false;
                }
            }
        }

        // One-time migration: a block entity without the compact flag may still own parts outside
        // the footprint. These are cleared before the flag is set, so the migration never repeats
        // for this anchor.
        if (world.getBlockEntity(pos) instanceof DecorativeCatapultBlockEntity be
                && !be.usesCompactCollision()) {
            removeLegacyParts(world, pos, facing);
            be.markCompactCollision();
        }

        return complete;
    }

    /**
     * Removes owned parts that lie in the full box but outside the footprint. It returns at once
     * if this anchor is already being dismantled on this thread. The anchor stays in DISMANTLING
     * meanwhile so the parts' onRemove leaves it standing, and cells in unloaded chunks are
     * deferred to the cleanup state.
     */
    private static void removeLegacyParts(ServerLevel world, BlockPos anchor, Direction facing) {
        Set<BlockPos> dismantling = DISMANTLING.get();
        if (!dismantling.add(anchor)) return;
        try {
            for (int x = MIN_X; x <= MAX_X; x++) {
                for (int y = MIN_Y; y <= MAX_Y; y++) {
                    for (int z = MIN_Z; z <= MAX_Z; z++) {
                        if (!getCellShape(facing, x, y, z).isEmpty()) continue;
                        BlockPos part = anchor.offset(rotateOffset(facing, x, y, z));
                        if (!world.hasChunkAt(part)) {
                            DecorativeCatapultCleanupState.defer(world, part, anchor, facing);
                            continue;
                        }
                        BlockState state = world.getBlockState(part);
                        if (DecorativeCatapultPartBlock.isOwnedBy(state, part, anchor, facing)) {
                            world.removeBlock(part, false);
                        }
                    }
                }
            }
        } finally {
            dismantling.remove(anchor);
            // Dropping the ThreadLocal value once no dismantling is in progress means no empty set
            // stays attached to the thread.
            if (dismantling.isEmpty()) DISMANTLING.remove();
        }
    }

    /**
     * The cleanup state calls this for one deferred cell. The block is removed only if its state
     * still equals exactly the state the caller checked. The flag added records whether this call
     * put the anchor into the set, so an enclosing dismantle of the same anchor keeps its entry.
     */
    static void removeDeferredHelper(ServerLevel world, BlockPos part, BlockPos anchor,
                                     BlockState expected) {
        Set<BlockPos> dismantling = DISMANTLING.get();
        boolean added = dismantling.add(anchor);
        try {
            if (world.getBlockState(part).equals(expected)) {
                world.removeBlock(part, false);
            }
        } finally {
            if (added) dismantling.remove(anchor);
            if (dismantling.isEmpty()) DISMANTLING.remove();
        }
    }

    @Override
    public void onRemove(BlockState state, Level world, BlockPos pos, BlockState newState, boolean moved) {
        // From the server, a burst of plank particles spread about 3.8 x 2.4 x 4.8 blocks around the
        // anchor, sent only when a player is within 32 blocks.
        if (!state.is(newState.getBlock()) && world instanceof ServerLevel server
                && world.getNearestPlayer(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5,
                32.0, false) != null) {
            // Sends 32 particles. With a count of 0, sendParticles takes the three delta values as
            // a motion scaled by the final 1.0. Each particle drifts sideways by up to 0.08 and
            // rises at 0 to 0.15. The spread is the same for every facing.
            for (int i = 0; i < 32; i++) {
                double x = pos.getX() + 0.5 + (world.random.nextDouble() - 0.5) * 3.8;
                double y = pos.getY() + world.random.nextDouble() * 2.4;
                double z = pos.getZ() + 0.5 + (world.random.nextDouble() - 0.5) * 4.8;
                server.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK,
                    Blocks.OAK_PLANKS.defaultBlockState()), x, y, z, 0,
                    (world.random.nextDouble() - 0.5) * 0.16,
                    world.random.nextDouble() * 0.15,
                    (world.random.nextDouble() - 0.5) * 0.16, 1.0);
            }
        }

        // Runs only when the anchor becomes a different block, not on a state change such as
        // rotation. It clears every owned part in the full box, legacy cells included, and defers
        // cells in unloaded chunks to the cleanup state.
        if (!state.is(newState.getBlock()) && !world.isClientSide) {
            Set<BlockPos> dismantling = DISMANTLING.get();
            // A false add means this anchor is already being dismantled further up the same call
            // stack, so the sweep is not repeated.
            if (dismantling.add(pos)) {
                try {
                    Direction facing = state.getValue(FACING);
                    for (int x = MIN_X; x <= MAX_X; x++) {
                        for (int y = MIN_Y; y <= MAX_Y; y++) {
                            for (int z = MIN_Z; z <= MAX_Z; z++) {
                                if (x == 0 && y == 0 && z == 0) continue;
                                BlockPos part = pos.offset(rotateOffset(facing, x, y, z));
                                if (!world.hasChunkAt(part)) {
                                    if (world instanceof ServerLevel server) {
                                        DecorativeCatapultCleanupState.defer(server, part, pos, facing);
                                    }
                                    continue;
                                }
                                BlockState helper = world.getBlockState(part);
                                if (DecorativeCatapultPartBlock.isOwnedBy(helper, part, pos, facing)) {
                                    world.removeBlock(part, false);
                                }
                            }
                        }
                    }
                } finally {
                    dismantling.remove(pos);
                    if (dismantling.isEmpty()) DISMANTLING.remove();
                }
            }
        }

        super.onRemove(state, world, pos, newState, moved);
    }

    @Override
    public VoxelShape getCollisionShape(BlockState state, BlockGetter world,
                                        BlockPos pos, CollisionContext ctx) {
        // Offset (0, 0, 0) lies in the footprint, so the anchor's collision and outline are both a
        // full cube; every other cell collides through its part block.
        return getCellShape(state.getValue(FACING), 0, 0, 0);
    }

    @Override
    public VoxelShape getShape(BlockState state, BlockGetter world, BlockPos pos, CollisionContext ctx) {
        return getCellShape(state.getValue(FACING), 0, 0, 0);
    }

    @Override
    public BlockState rotate(BlockState state, Rotation rotation) {
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    public BlockState mirror(BlockState state, Mirror mirror) {
        // mirror.getRotation(facing) gives the turn that maps the facing to its mirrored
        // direction, so mirroring reuses rotate.
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }

    @Override
    public RenderShape getRenderShape(BlockState state) {
        // No block model is drawn here; the part blocks are invisible too.
        return RenderShape.INVISIBLE;
    }

    @Override
    public @Nullable BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // The block entity holds the compact-collision flag that setPlacedBy and
        // repairMissingParts read and set.
        return new DecorativeCatapultBlockEntity(pos, state);
    }

    /**
     * Turns a NORTH-relative offset into world space by a turn about the vertical axis, leaving y
     * unchanged. Example: EAST maps (1, 0, -2) to (2, 0, 1), and SOUTH maps it to (-1, 0, 2). For
     * EAST and WEST the 5 x 6 box therefore covers 6 x 5 world cells.
     */
    static BlockPos rotateOffset(Direction facing, int x, int y, int z) {
        return switch (facing) {
            case SOUTH -> new BlockPos(-x, y, -z);
            case WEST -> new BlockPos(z, y, -x);
            case EAST -> new BlockPos(-z, y, x);
            default -> new BlockPos(x, y, z);
        };
    }

    /**
     * The shape depends only on the unrotated offset, because callers test offsets before rotating
     * them. The result is a full cube inside the footprint and empty outside, and callers use
     * isEmpty() as the footprint test.
     */
    static VoxelShape getCellShape(Direction facing, int x, int y, int z) {
        return x >= FOOT_MIN_X && x <= FOOT_MAX_X
            && y >= FOOT_MIN_Y && y <= FOOT_MAX_Y
            && z >= FOOT_MIN_Z && z <= FOOT_MAX_Z ? Shapes.block() : Shapes.empty();
    }
}
