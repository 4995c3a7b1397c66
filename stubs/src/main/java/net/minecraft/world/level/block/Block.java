// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.level.block;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.MapCodec;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import org.jetbrains.annotations.Nullable;

public class Block extends BlockBehaviour implements ItemLike {
    public static final MapCodec<Block> CODEC = simpleCodec(Block::new);

    public static final int UPDATE_CLIENTS = 2;

    public static final int UPDATE_ALL = 3;

    protected final StateDefinition<Block, BlockState> stateDefinition;
    private BlockState defaultBlockState;
    private String descriptionId;

    public Block(BlockBehaviour.Properties properties) {
        super(properties);
        StateDefinition.Builder<Block, BlockState> builder = new StateDefinition.Builder<>(this);
        createBlockStateDefinition(builder);
        this.stateDefinition = builder.create(Block::defaultBlockState, BlockState::new);
        registerDefaultState(stateDefinition.any());
    }

    @Override
    protected MapCodec<? extends Block> codec() { return CODEC; }

    /** A shape in sixteenths of a block. */
    public static VoxelShape box(double x1, double y1, double z1, double x2, double y2, double z2) {
        return Shapes.box(x1 / 16.0, y1 / 16.0, z1 / 16.0, x2 / 16.0, y2 / 16.0, z2 / 16.0);
    }

    public static boolean isShapeFullBlock(VoxelShape shape) {
        // Tests only the bounds here, so a shape reaching 0 to 1 on each axis counts even with
        // gaps; Minecraft needs it to fill the whole cube.
        return shape != null && !shape.isEmpty()
                && shape.min(Direction.Axis.X) <= 0 && shape.min(Direction.Axis.Y) <= 0 && shape.min(Direction.Axis.Z) <= 0
                && shape.max(Direction.Axis.X) >= 1 && shape.max(Direction.Axis.Y) >= 1 && shape.max(Direction.Axis.Z) >= 1;
    }

    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
    }

    public StateDefinition<Block, BlockState> getStateDefinition() { return stateDefinition; }

    protected final void registerDefaultState(BlockState state) { this.defaultBlockState = state; }

    public final BlockState defaultBlockState() { return defaultBlockState; }

    @Nullable
    public BlockState getStateForPlacement(BlockPlaceContext context) { return defaultBlockState(); }

    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
    }

    /** Called before a player breaks the block; returns the state that was broken. */
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        // Only returns the state here; Minecraft also spawns break particles and emits a
        // block-destroy game event first.
        return state;
    }

    public void playerDestroy(Level level, Player player, BlockPos pos, BlockState state, @Nullable BlockEntity blockEntity, ItemStack tool) {
        // Minecraft also awards the block-mined statistic and adds food exhaustion before
        // dropping; this stub only drops.
        dropResources(state, level, pos, blockEntity, player, tool);
    }

    public void destroy(LevelAccessor level, BlockPos pos, BlockState state) {
    }

    public void stepOn(Level level, BlockPos pos, BlockState state, Entity entity) {
    }

    public ItemStack getCloneItemStack(LevelReader level, BlockPos pos, BlockState state) {
        return new ItemStack(this);
    }

    public float getExplosionResistance() { return explosionResistance; }

    public static List<ItemStack> getDrops(BlockState state, ServerLevel level, BlockPos pos, @Nullable BlockEntity blockEntity,
                                           @Nullable Entity entity, ItemStack tool) {
        Block block = state.getBlock();
        if (block.noLootTable) return List.of();
        // Minecraft checks the tool before breaking, outside getDrops; here getDrops itself gives
        // nothing to a player whose tool cannot harvest the state.
        if (state.requiresCorrectToolForDrops() && entity instanceof Player p && !p.hasCorrectToolForDrops(state)) return List.of();
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(block);
        if (id == null) return List.of();
        // Each table is read once per block id and never reloaded, whereas Minecraft reloads loot
        // tables with the data packs.
        Optional<JsonObject> table = LOOT_TABLES.computeIfAbsent(id, k -> readLootTable(level, k));
        if (table.isPresent()) return rollLootTable(table.get(), state, level.getRandom(), id);
        // The vanilla loot tables are not here: vanilla blocks drop what their table would (their own item).
        return ResourceLocation.DEFAULT_NAMESPACE.equals(id.getNamespace()) ? block.defaultDrops(state, level) : List.of();
    }

    private static final Map<ResourceLocation, Optional<JsonObject>> LOOT_TABLES = new ConcurrentHashMap<>();

    private static Optional<JsonObject> readLootTable(ServerLevel level, ResourceLocation block) {
        ResourceLocation file = ResourceLocation.fromNamespaceAndPath(block.getNamespace(), "loot_table/blocks/" + block.getPath() + ".json");
        Optional<Resource> resource = level.getServer().getResourceManager().getResource(file);
        if (resource.isEmpty()) return Optional.empty();
        try (Reader reader = new InputStreamReader(resource.get().open(), StandardCharsets.UTF_8)) {
            return Optional.of(JsonParser.parseReader(reader).getAsJsonObject());
        } catch (IOException | RuntimeException e) {
            System.err.println("Could not load loot table " + file + ": " + e);
            // A table that fails to parse is kept as an empty object, so that block drops nothing
            // from then on rather than its own item.
            return Optional.of(new JsonObject());
        }
    }

    /** Each pool rolls its count of times; each roll picks one of its item entries by weight, then the entry's functions apply. */
    private static List<ItemStack> rollLootTable(JsonObject table, BlockState state, RandomSource random, ResourceLocation id) {
        List<ItemStack> drops = new ArrayList<>();
        if (!table.has("pools")) return drops;
        for (JsonElement p : table.getAsJsonArray("pools")) {
            JsonObject pool = p.getAsJsonObject();
            if (!conditionsPass(pool, state, id) || !pool.has("entries")) continue;
            List<JsonObject> entries = new ArrayList<>();
            int totalWeight = 0;
            for (JsonElement e : pool.getAsJsonArray("entries")) {
                JsonObject entry = e.getAsJsonObject();
                if (!conditionsPass(entry, state, id)) continue;
                entries.add(entry);
                totalWeight += weight(entry);
            }
            int rolls = rolls(pool.get("rolls"), random);
            for (int r = 0; r < rolls && totalWeight > 0; r++) {
                int pick = random.nextInt(totalWeight);
                for (JsonObject entry : entries) {
                    pick -= weight(entry);
                    if (pick >= 0) continue;
                    // Only item and empty entries are evaluated; others such as alternatives still
                    // take part in the weighted pick but yield nothing, where Minecraft would
                    // resolve them.
                    String type = entry.has("type") ? entry.get("type").getAsString().replace("minecraft:", "") : "";
                    if (type.equals("item")) {
                        Item item = BuiltInRegistries.ITEM.getOptional(ResourceLocation.parse(entry.get("name").getAsString())).orElse(Items.AIR);
                        if (item != Items.AIR) drops.add(applyFunctions(entry, new ItemStack(item), state, random, id));
                    } else if (!type.equals("empty")) {
                        System.err.println("Loot table of " + id + ": entry type " + type + " is not handled here");
                    }
                    break;
                }
            }
        }
        return drops;
    }

    private static int weight(JsonObject entry) { return entry.has("weight") ? entry.get("weight").getAsInt() : 1; }

    /** A number, or {"min","max"} (uniform) / {"value"} (constant). */
    private static int rolls(@Nullable JsonElement rolls, RandomSource random) {
        if (rolls == null) return 1;
        if (rolls.isJsonPrimitive()) return (int) rolls.getAsFloat();
        JsonObject o = rolls.getAsJsonObject();
        if (o.has("value")) return (int) o.get("value").getAsFloat();
        int min = (int) o.get("min").getAsFloat(), max = (int) o.get("max").getAsFloat();
        return min + random.nextInt(Math.max(max - min, 0) + 1);
    }

    // Only set_count is known here (a number, or a range as for rolls; add or replace), under its own conditions.
    private static ItemStack applyFunctions(JsonObject entry, ItemStack stack, BlockState state, RandomSource random, ResourceLocation id) {
        if (!entry.has("functions")) return stack;
        for (JsonElement f : entry.getAsJsonArray("functions")) {
            JsonObject function = f.getAsJsonObject();
            String type = function.get("function").getAsString().replace("minecraft:", "");
            if (!type.equals("set_count")) {
                System.err.println("Loot table of " + id + ": function " + type + " is not handled here");
                continue;
            }
            if (!conditionsPass(function, state, id)) continue;
            int count = rolls(function.get("count"), random);
            boolean add = function.has("add") && function.get("add").getAsBoolean();
            stack.setCount(add ? stack.getCount() + count : count);
        }
        return stack;
    }

    // survives_explosion passes (nothing here explodes a block into its loot); block_state_property
    // passes when the block matches (if named) and each listed property has the given value. Any
    // other condition fails.
    private static boolean conditionsPass(JsonObject o, BlockState state, ResourceLocation id) {
        if (!o.has("conditions")) return true;
        for (JsonElement c : o.getAsJsonArray("conditions")) {
            JsonObject condition = c.getAsJsonObject();
            String type = condition.get("condition").getAsString().replace("minecraft:", "");
            if (type.equals("survives_explosion")) continue;
            if (type.equals("block_state_property")) {
                if (!blockStateMatches(condition, state)) return false;
                continue;
            }
            System.err.println("Loot table of " + id + ": condition " + type + " is not handled here");
            return false;
        }
        return true;
    }

    private static boolean blockStateMatches(JsonObject condition, BlockState state) {
        if (condition.has("block") && !ResourceLocation.parse(condition.get("block").getAsString())
                .equals(BuiltInRegistries.BLOCK.getKey(state.getBlock()))) return false;
        if (!condition.has("properties")) return true;
        for (Map.Entry<String, JsonElement> wanted : condition.getAsJsonObject("properties").entrySet()) {
            Property<?> property = state.getBlock().getStateDefinition().getProperty(wanted.getKey());
            // Only an exact value matches here; Minecraft also accepts a {min, max} range for a
            // property, which getAsString cannot read.
            if (property == null || !valueName(state, property).equals(wanted.getValue().getAsString())) return false;
        }
        return true;
    }

    private static <T extends Comparable<T>> String valueName(BlockState state, Property<T> property) {
        return property.getName(state.getValue(property));
    }

    /** Drops of vanilla blocks, whose loot tables are not here: the block's own item, if it has one. */
    List<ItemStack> defaultDrops(BlockState state, ServerLevel level) {
        Item item = asItem();
        if (item == null || item == Items.AIR) return List.of();
        return List.of(new ItemStack(item));
    }

    public static void dropResources(BlockState state, Level level, BlockPos pos, @Nullable BlockEntity blockEntity,
                                     @Nullable Entity entity, ItemStack tool) {
        if (level instanceof ServerLevel sl) {
            // Minecraft also calls spawnAfterBreak here, which is how ores release experience;
            // this stub only drops items.
            getDrops(state, sl, pos, blockEntity, entity, tool).forEach(s -> popResource(level, pos, s));
        }
    }

    /** Drops a stack as an item entity at the middle of the block. */
    public static void popResource(Level level, BlockPos pos, ItemStack stack) {
        if (level.isClientSide() || stack.isEmpty()) return;
        // Always the exact centre here; Minecraft nudges it randomly and skips drops when the
        // doTileDrops game rule is off.
        ItemEntity entity = new ItemEntity(level, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, stack);
        entity.setDefaultPickUpDelay();
        level.addFreshEntity(entity);
    }

    @Override
    public Item asItem() {
        Item item = Item.BY_BLOCK.get(this);
        return item == null ? Items.AIR : item;
    }

    public String getDescriptionId() {
        if (descriptionId == null) {
            ResourceLocation id = BuiltInRegistries.BLOCK.getKey(this);
            descriptionId = id == null ? "block.unregistered" : "block." + id.getNamespace() + "." + id.getPath().replace('/', '.');
        }
        return descriptionId;
    }

    @Override
    public String toString() {
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(this);
        return "Block{" + (id == null ? getClass().getSimpleName() : id) + "}";
    }
}
