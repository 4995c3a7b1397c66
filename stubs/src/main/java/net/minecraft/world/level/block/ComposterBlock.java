// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.BlockHitResult;

/** Fills level by level (0..7) from compostable items, becomes ready at 8 and then gives bone meal. */
public class ComposterBlock extends Block {
    /**
     * Unlike Minecraft's composter, this one offers no container view for hoppers to fill or
     * empty.
     */
    public static final MapCodec<ComposterBlock> CODEC = simpleCodec(ComposterBlock::new);
    public static final int READY = 8;
    public static final int MAX_LEVEL = 7;
    public static final IntegerProperty LEVEL = BlockStateProperties.LEVEL_COMPOSTER;

    public ComposterBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(LEVEL, 0));
    }

    @Override
    public MapCodec<ComposterBlock> codec() { return CODEC; }

    /** The chance that one item raises the level; 0 for items that do not compost. */
    public static float getCompostChance(ItemStack stack) {
        if (stack.is(Items.WHEAT_SEEDS) || stack.is(Items.BEETROOT_SEEDS)) return 0.3F;
        if (stack.is(Items.WHEAT) || stack.is(Items.CARROT) || stack.is(Items.POTATO) || stack.is(Items.BEETROOT)) return 0.65F;
        return 0.0F;
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player,
                                              InteractionHand hand, BlockHitResult hitResult) {
        int current = state.getValue(LEVEL);
        float chance = getCompostChance(stack);
        if (current < READY && chance > 0.0F) {
            // Minecraft also sends the fill effect event and counts the item as used here.
            if (current < MAX_LEVEL && !level.isClientSide()) {
                if (current == 0 || level.getRandom().nextDouble() < chance) {
                    int next = current + 1;
                    level.setBlock(pos, state.setValue(LEVEL, next), 3);
                    if (next == MAX_LEVEL) level.scheduleTick(pos, this, 20);
                }
                stack.consume(1, player);
            }
            return ItemInteractionResult.sidedSuccess(level.isClientSide());
        }
        return super.useItemOn(stack, state, level, pos, player, hand, hitResult);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hitResult) {
        if (state.getValue(LEVEL) == READY) {
            if (!level.isClientSide()) {
                Block.popResource(level, pos.above(), new ItemStack(Items.BONE_MEAL));
                level.setBlock(pos, state.setValue(LEVEL, 0), 3);
            }
            return InteractionResult.sidedSuccess(level.isClientSide());
        }
        return InteractionResult.PASS;
    }

    @Override
    protected void tick(BlockState state, net.minecraft.server.level.ServerLevel level, BlockPos pos, net.minecraft.util.RandomSource random) {
        if (state.getValue(LEVEL) == MAX_LEVEL) {
            level.setBlock(pos, state.cycle(LEVEL), 3);
        }
    }

    @Override
    protected boolean hasAnalogOutputSignal(BlockState state) { return true; }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(LEVEL);
    }
}
