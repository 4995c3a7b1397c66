// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.state.BlockBehaviour.Properties;
import net.minecraft.world.level.block.state.properties.BlockSetType;
import net.minecraft.world.level.block.state.properties.WoodType;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;

/** The vanilla blocks this mod names, registered under their vanilla ids, and their vanilla block tags. */
public class Blocks {
    public static final Block AIR = register("air", new Block(Properties.of().replaceable().noCollission().noLootTable().air()));
    public static final Block STONE = register("stone", new Block(Properties.of().mapColor(MapColor.STONE).requiresCorrectToolForDrops().strength(1.5F, 6.0F)));
    public static final Block POLISHED_ANDESITE = register("polished_andesite", new Block(Properties.of().mapColor(MapColor.STONE).requiresCorrectToolForDrops().strength(1.5F, 6.0F)));
    /**
     * A plain Block here: unlike Minecraft's grass block, its random ticks neither spread grass
     * onto dirt nor turn it back to dirt.
     */
    public static final Block GRASS_BLOCK = register("grass_block", new Block(Properties.of().mapColor(MapColor.GRASS).randomTicks().strength(0.6F).sound(SoundType.GRASS)));
    public static final Block DIRT = register("dirt", new Block(Properties.of().mapColor(MapColor.DIRT).strength(0.5F).sound(SoundType.GRAVEL)));
    public static final Block COBBLESTONE = register("cobblestone", new Block(Properties.of().mapColor(MapColor.STONE).requiresCorrectToolForDrops().strength(2.0F, 6.0F)));
    public static final Block OAK_PLANKS = register("oak_planks", new Block(Properties.of().mapColor(MapColor.WOOD).strength(2.0F, 3.0F).sound(SoundType.WOOD).ignitedByLava()));
    public static final Block BAMBOO_PLANKS = register("bamboo_planks", new Block(Properties.of().mapColor(MapColor.WOOD).strength(2.0F, 3.0F).sound(SoundType.WOOD).ignitedByLava()));
    public static final Block WATER = register("water", new LiquidBlock(Fluids.WATER, Properties.of().mapColor(MapColor.WATER).replaceable().noCollission().strength(100.0F).pushReaction(PushReaction.DESTROY).noLootTable().liquid()));
    public static final Block LAVA = register("lava", new LiquidBlock(Fluids.LAVA, Properties.of().mapColor(MapColor.FIRE).replaceable().noCollission().randomTicks().strength(100.0F).lightLevel(s -> 15).pushReaction(PushReaction.DESTROY).noLootTable().liquid()));
    public static final Block SAND = register("sand", new Block(Properties.of().mapColor(MapColor.SAND).strength(0.5F).sound(SoundType.SAND)));
    public static final Block GLASS = register("glass", new Block(Properties.of().strength(0.3F).sound(SoundType.GLASS).noOcclusion()));
    public static final Block SANDSTONE = register("sandstone", new Block(Properties.of().mapColor(MapColor.SAND).requiresCorrectToolForDrops().strength(0.8F)));
    public static final Block IRON_BLOCK = register("iron_block", new Block(Properties.of().mapColor(MapColor.METAL).requiresCorrectToolForDrops().strength(5.0F, 6.0F).sound(SoundType.METAL)));
    public static final Block MOSSY_COBBLESTONE = register("mossy_cobblestone", new Block(Properties.ofFullCopy(COBBLESTONE)));
    /**
     * A plain Block, not Minecraft's fire block: it never spreads, burns blocks away or goes out
     * by itself.
     */
    public static final Block FIRE = register("fire", new Block(Properties.of().mapColor(MapColor.FIRE).replaceable().noCollission().instabreak().lightLevel(s -> 15).pushReaction(PushReaction.DESTROY).noLootTable()) {
        // Fire needs a sturdy top face below it (it does not float in the air).
        @Override
        protected boolean canSurvive(net.minecraft.world.level.block.state.BlockState state, net.minecraft.world.level.LevelReader level, net.minecraft.core.BlockPos pos) {
            // Minecraft's fire may also stay where a neighbouring block can burn; here only the
            // sturdy top face below counts.
            return level.getBlockState(pos.below()).isFaceSturdy(level, pos.below(), net.minecraft.core.Direction.UP);
        }
    });
    /**
     * Minecraft's soul fire survives only on soul fire base blocks; this copy takes only the
     * properties of FIRE, not its survival override.
     */
    public static final Block SOUL_FIRE = register("soul_fire", new Block(Properties.ofFullCopy(FIRE).lightLevel(s -> 10)));
    public static final Block CHEST = register("chest", new ChestBlock(Properties.of().mapColor(MapColor.WOOD).strength(2.5F).sound(SoundType.WOOD).ignitedByLava()));
    /**
     * Plain Block: unlike Minecraft's crafting table, using it opens no crafting menu.
     */
    public static final Block CRAFTING_TABLE = register("crafting_table", new Block(Properties.of().mapColor(MapColor.WOOD).strength(2.5F).sound(SoundType.WOOD).ignitedByLava()));
    public static final Block WHEAT = register("wheat", new CropBlock(cropProperties()));
    /**
     * Plain Block: unlike Minecraft's farmland, it has no moisture state and is not trampled back
     * to dirt.
     */
    public static final Block FARMLAND = register("farmland", new Block(Properties.of().mapColor(MapColor.DIRT).randomTicks().strength(0.6F).sound(SoundType.GRAVEL)));
    /**
     * Plain Block with no facing: unlike Minecraft's ladder, it needs no wall behind it.
     */
    public static final Block LADDER = register("ladder", new Block(Properties.of().forceSolidOff().strength(0.4F).sound(SoundType.WOOD).noOcclusion().pushReaction(PushReaction.DESTROY)));
    public static final Block OAK_DOOR = register("oak_door", new DoorBlock(BlockSetType.OAK, Properties.of().mapColor(MapColor.WOOD).strength(3.0F).noOcclusion().ignitedByLava().pushReaction(PushReaction.DESTROY)));
    public static final Block SPRUCE_DOOR = register("spruce_door", new DoorBlock(BlockSetType.SPRUCE, Properties.ofFullCopy(OAK_DOOR)));
    public static final Block IRON_DOOR = register("iron_door", new DoorBlock(BlockSetType.IRON, Properties.of().mapColor(MapColor.METAL).requiresCorrectToolForDrops().strength(5.0F).noOcclusion().pushReaction(PushReaction.DESTROY)));
    public static final Block BARRIER = register("barrier", new Block(Properties.of().strength(-1.0F, Float.MAX_VALUE).noLootTable().noOcclusion().pushReaction(PushReaction.BLOCK)));
    public static final Block MOSSY_STONE_BRICKS = register("mossy_stone_bricks", new Block(Properties.of().mapColor(MapColor.STONE).requiresCorrectToolForDrops().strength(1.5F, 6.0F)));
    public static final Block STONE_BRICKS = register("stone_bricks", new Block(Properties.of().mapColor(MapColor.STONE).requiresCorrectToolForDrops().strength(1.5F, 6.0F)));
    /**
     * Plain Block: unlike Minecraft's vine, it has no per-side state and neither spreads nor needs
     * support.
     */
    public static final Block VINE = register("vine", new Block(Properties.of().mapColor(MapColor.PLANT).replaceable().noCollission().randomTicks().strength(0.2F).ignitedByLava().pushReaction(PushReaction.DESTROY)));
    public static final Block OAK_FENCE_GATE = register("oak_fence_gate", new FenceGateBlock(WoodType.OAK, Properties.of().mapColor(MapColor.WOOD).forceSolidOn().strength(2.0F, 3.0F).ignitedByLava()));
    public static final Block SPRUCE_FENCE_GATE = register("spruce_fence_gate", new FenceGateBlock(WoodType.SPRUCE, Properties.ofFullCopy(OAK_FENCE_GATE)));
    public static final Block CARROTS = register("carrots", new CropBlock(cropProperties()));
    public static final Block POTATOES = register("potatoes", new CropBlock(cropProperties()));
    public static final Block BEETROOTS = register("beetroots", new BeetrootBlock(cropProperties()));
    public static final Block BLAST_FURNACE = register("blast_furnace", new BlastFurnaceBlock(Properties.of().mapColor(MapColor.STONE).requiresCorrectToolForDrops().strength(3.5F)
            .lightLevel(s -> s.getValue(AbstractFurnaceBlock.LIT) ? 13 : 0)));
    public static final Block COMPOSTER = register("composter", new ComposterBlock(Properties.of().mapColor(MapColor.WOOD).strength(0.6F).sound(SoundType.WOOD).ignitedByLava()));
    public static final Block DECORATED_POT = register("decorated_pot", new Block(Properties.of().mapColor(MapColor.TERRACOTTA_RED).strength(0.0F, 0.0F).pushReaction(PushReaction.DESTROY).noOcclusion()));

    public static final Block REDSTONE_BLOCK = register("redstone_block", new Block(Properties.of().mapColor(MapColor.FIRE).requiresCorrectToolForDrops()
            .strength(5.0F, 6.0F).sound(SoundType.METAL).isRedstoneConductor((s, l, p) -> false)) {
        @Override
        protected int getSignal(net.minecraft.world.level.block.state.BlockState state, net.minecraft.world.level.BlockGetter level,
                                net.minecraft.core.BlockPos pos, net.minecraft.core.Direction direction) { return 15; }
    });

    static {
        BlockTags.CLIMBABLE.add(LADDER, VINE);
        BlockTags.WOODEN_DOORS.add(OAK_DOOR, SPRUCE_DOOR);
        BlockTags.DOORS.addTag(BlockTags.WOODEN_DOORS).add(IRON_DOOR);
        BlockTags.FENCE_GATES.add(OAK_FENCE_GATE, SPRUCE_FENCE_GATE);
        BlockTags.PLANKS.add(OAK_PLANKS, BAMBOO_PLANKS);
        BlockTags.DIRT.add(DIRT, GRASS_BLOCK);
        BlockTags.SAND.add(SAND);
        BlockTags.CROPS.add(WHEAT, CARROTS, POTATOES, BEETROOTS);
        BlockTags.FIRE.add(FIRE, SOUL_FIRE);
        BlockTags.REPLACEABLE.add(AIR, WATER, LAVA, VINE, FIRE, SOUL_FIRE);
        BlockTags.SWORD_EFFICIENT.add(VINE);
        BlockTags.MINEABLE_WITH_PICKAXE.add(STONE, POLISHED_ANDESITE, COBBLESTONE, MOSSY_COBBLESTONE, STONE_BRICKS,
                MOSSY_STONE_BRICKS, SANDSTONE, IRON_BLOCK, IRON_DOOR, BLAST_FURNACE, REDSTONE_BLOCK);
        BlockTags.MINEABLE_WITH_AXE.addTag(BlockTags.PLANKS).addTag(BlockTags.WOODEN_DOORS).addTag(BlockTags.FENCE_GATES)
                .add(CHEST, CRAFTING_TABLE, COMPOSTER, LADDER);
        BlockTags.MINEABLE_WITH_SHOVEL.add(DIRT, GRASS_BLOCK, FARMLAND, SAND);
        BlockTags.NEEDS_STONE_TOOL.add(IRON_BLOCK);
        // A tier cannot mine for drops what needs a better tier.
        BlockTags.INCORRECT_FOR_WOODEN_TOOL.addTag(BlockTags.NEEDS_DIAMOND_TOOL).addTag(BlockTags.NEEDS_IRON_TOOL).addTag(BlockTags.NEEDS_STONE_TOOL);
        BlockTags.INCORRECT_FOR_GOLD_TOOL.addTag(BlockTags.NEEDS_DIAMOND_TOOL).addTag(BlockTags.NEEDS_IRON_TOOL).addTag(BlockTags.NEEDS_STONE_TOOL);
        BlockTags.INCORRECT_FOR_STONE_TOOL.addTag(BlockTags.NEEDS_DIAMOND_TOOL).addTag(BlockTags.NEEDS_IRON_TOOL);
        BlockTags.INCORRECT_FOR_IRON_TOOL.addTag(BlockTags.NEEDS_DIAMOND_TOOL);
    }

    private static Properties cropProperties() {
        return Properties.of().mapColor(MapColor.PLANT).noCollission().randomTicks().instabreak().sound(SoundType.CROP).pushReaction(PushReaction.DESTROY);
    }

    private static <B extends Block> B register(String id, B block) {
        return Registry.register(BuiltInRegistries.BLOCK, ResourceLocation.withDefaultNamespace(id), block);
    }
}
