// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** A crop on farmland that ages by random ticks up to its maximum age. */
public class CropBlock extends Block {
    public static final MapCodec<CropBlock> CODEC = simpleCodec(CropBlock::new);
    public static final int MAX_AGE = 7;
    public static final IntegerProperty AGE = BlockStateProperties.AGE_7;

    public CropBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(getAgeProperty(), 0));
    }

    @Override
    public MapCodec<? extends CropBlock> codec() { return CODEC; }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return Block.box(0.0, 0.0, 0.0, 16.0, 2.0 + 2.0 * getAge(state) * 7.0 / getMaxAge(), 16.0);
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return Shapes.empty();
    }

    protected boolean mayPlaceOn(BlockState state, BlockGetter level, BlockPos pos) { return state.is(Blocks.FARMLAND); }

    @Override
    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        // Minecraft also requires enough light at the crop; here only the block below counts.
        BlockPos below = pos.below();
        return mayPlaceOn(level.getBlockState(below), level, below);
    }

    protected IntegerProperty getAgeProperty() { return AGE; }

    public int getMaxAge() { return MAX_AGE; }

    public int getAge(BlockState state) { return state.getValue(getAgeProperty()); }

    public BlockState getStateForAge(int age) { return defaultBlockState().setValue(getAgeProperty(), age); }

    public final boolean isMaxAge(BlockState state) { return getAge(state) >= getMaxAge(); }

    @Override
    protected void randomTick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        int age = getAge(state);
        // A flat one-in-three chance per random tick; Minecraft requires light and scales the
        // chance by farmland moisture and nearby crops.
        if (age < getMaxAge() && random.nextInt(3) == 0) {
            level.setBlock(pos, getStateForAge(age + 1), 2);
        }
    }

    /** Young crops give their seed back; ripe ones the produce plus one or two seeds (a coin decides). */
    @Override
    List<ItemStack> defaultDrops(BlockState state, ServerLevel level) {
        Item seed = asItem();
        if (seed == Items.AIR) return List.of();
        if (!isMaxAge(state)) return List.of(new ItemStack(seed));
        RandomSource random = level.getRandom();
        // Minecraft takes crop drops from loot tables instead; here a ripe crop with no produce
        // item drops 2 or 3 of its seed item.
        int seeds = 1 + random.nextInt(2);
        Item produce = this == Blocks.WHEAT ? Items.WHEAT : this == Blocks.BEETROOTS ? Items.BEETROOT : null;
        if (produce == null) return List.of(new ItemStack(seed, 1 + seeds));
        return List.of(new ItemStack(produce), new ItemStack(seed, seeds));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(AGE);
    }
}
