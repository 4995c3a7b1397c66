// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.UUID;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * The in-memory world: block states per position (unset = air, or the flat floor when one is set),
 * block entities and entities. ServerLevel adds ticking; a client level may extend this too.
 */
public abstract class Level implements LevelAccessor, AutoCloseable {
    public static final ResourceKey<Level> OVERWORLD = key("overworld");
    public static final ResourceKey<Level> NETHER = key("the_nether");
    public static final ResourceKey<Level> END = key("the_end");

    public enum ExplosionInteraction { NONE, BLOCK, MOB, TNT, BLOW, TRIGGER }

    /** What the start may watch: block changes, entities added, sounds and particles. */
    public interface Watcher {
        default void blockChanged(Level level, BlockPos pos, BlockState oldState, BlockState newState) {}
        default void entityAdded(Level level, Entity entity) {}
        default void sound(Level level, SoundEvent sound, double x, double y, double z) {}
        default void particles(Level level, ParticleOptions particle, double x, double y, double z, int count) {}
    }

    public static Watcher watcher = new Watcher() {};

    private static ResourceKey<Level> key(String name) {
        return ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace(name));
    }

    public final boolean isClientSide;
    public final RandomSource random = RandomSource.create();
    private final ResourceKey<Level> dimension;
    protected final Map<Long, BlockState> blocks = new HashMap<>();
    /** Column (x, z) -> heights holding a stored non-air state, for the heightmaps. */
    private final Map<Long, TreeSet<Integer>> columns = new HashMap<>();
    /** Chunk (x, z) -> packed positions of the stored states in it. */
    private final Map<Long, java.util.Set<Long>> chunkIndex = new HashMap<>();
    protected final Map<Long, BlockEntity> blockEntities = new LinkedHashMap<>();
    protected final Map<Integer, Entity> entitiesById = new LinkedHashMap<>();
    protected final Map<UUID, Entity> entitiesByUuid = new HashMap<>();
    private final Map<Long, LevelChunk> chunks = new HashMap<>();
    protected final WorldBorder worldBorder = new WorldBorder();
    protected long gameTime;
    protected long dayTime;
    /** Blocks at or below floorY that were never set hold floorState (null = no floor). */
    protected int floorY = Integer.MIN_VALUE;
    protected BlockState floorState;
    public int soundCount;
    public int particleCount;

    protected Level(ResourceKey<Level> dimension, boolean isClientSide) {
        this.dimension = dimension;
        this.isClientSide = isClientSide;
    }

    public ResourceKey<Level> dimension() { return dimension; }

    @Override
    public boolean isClientSide() { return isClientSide; }

    public MinecraftServer getServer() { return null; }

    public abstract RegistryAccess registryAccess();

    public RandomSource getRandom() { return random; }

    /** The server's recipes (a client level in the same process reads the same ones). */
    public net.minecraft.world.item.crafting.RecipeManager getRecipeManager() {
        MinecraftServer server = getServer();
        return server != null ? server.getRecipeManager() : null;
    }

    public BlockPos getSharedSpawnPos() { return spawnPos; }

    protected BlockPos spawnPos = new BlockPos(0, 64, 0);

    /** A block entity's data changed: its chunk needs saving. */
    public void blockEntityChanged(BlockPos pos) { getChunkAt(pos).setUnsaved(true); }

    public WorldBorder getWorldBorder() { return worldBorder; }

    public GameRules getGameRules() {
        MinecraftServer server = getServer();
        return server != null ? server.getGameRules() : localRules;
    }

    private final GameRules localRules = new GameRules();

    // ---- time ----
    public long getGameTime() { return gameTime; }
    public long getDayTime() { return dayTime; }

    // ---- flat floor ----
    /** Makes every never-set block at y <= floorY hold the given state (null removes the floor). */
    public void setFloor(int floorY, BlockState floorState) {
        this.floorY = floorY;
        this.floorState = floorState;
    }

    // ---- blocks ----
    @Override
    public BlockState getBlockState(BlockPos pos) {
        BlockState state = blocks.get(pos.asLong());
        if (state != null) return state;
        // Positions outside the build height read as plain air here; Minecraft gives void air for
        // them.
        if (floorState != null && pos.getY() <= floorY && !isOutsideBuildHeight(pos)) return floorState;
        return Blocks.AIR.defaultBlockState();
    }

    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) { return setBlock(pos, state, 3); }

    public boolean setBlock(BlockPos pos, BlockState state, int flags) { return setBlock(pos, state, flags, 512); }

    /**
     * Flags as in the game: 1 notifies neighbours, 2 sends to clients, 16 skips shape updates of
     * neighbours, 64 means moved by a piston.
     */
    public boolean setBlock(BlockPos pos, BlockState state, int flags, int recursionLeft) {
        if (isOutsideBuildHeight(pos)) return false;
        pos = pos.immutable();
        BlockState old = getBlockState(pos);
        if (old == state) return false;
        boolean moving = (flags & 64) != 0;
        store(pos, state);
        getChunkAt(pos); // first touch makes (loads) the chunk
        if (!isClientSide) old.onRemove(this, pos, state, moving);
        if (!state.is(old.getBlock())) {
            BlockEntity stale = blockEntities.get(pos.asLong());
            if (stale != null && !(state.hasBlockEntity() && stale.getType().isValid(state))) removeBlockEntity(pos);
        }
        if (getBlockState(pos) != state) return true; // onRemove replaced it
        if (state.hasBlockEntity()) {
            BlockEntity be = blockEntities.get(pos.asLong());
            if (be == null || be.isRemoved()) {
                if (state.getBlock() instanceof EntityBlock entityBlock) {
                    BlockEntity created = entityBlock.newBlockEntity(pos, state);
                    if (created != null) setBlockEntity(created);
                }
            } else {
                be.setBlockState(state);
            }
        }
        if (!isClientSide) state.onPlace(this, pos, old, moving);
        watcher.blockChanged(this, pos, old, state);
        if ((flags & 1) != 0) {
            updateNeighborsAt(pos, old.getBlock());
            if (state.hasAnalogOutputSignal()) updateNeighbourForOutputSignal(pos, state.getBlock());
        }
        if ((flags & 16) == 0 && recursionLeft > 0) {
            int next = flags & ~(1 | 32);
            for (Direction d : Direction.values()) {
                BlockPos np = pos.relative(d);
                BlockState neighbour = getBlockState(np);
                BlockState updated = neighbour.updateShape(d.getOpposite(), state, this, np, pos);
                if (updated != neighbour) {
                    if (updated.isAir() && !neighbour.isAir()) destroyBlock(np, (next & 32) == 0, null, recursionLeft - 1);
                    else setBlock(np, updated, next, recursionLeft - 1);
                }
            }
        }
        return true;
    }

    protected void store(BlockPos pos, BlockState state) {
        long key = pos.asLong();
        long column = ChunkPos.asLong(pos.getX(), pos.getZ());
        boolean floorHere = floorState != null && pos.getY() <= floorY;
        long chunkKey = ChunkPos.asLong(pos.getX() >> 4, pos.getZ() >> 4);
        if (state.isAir() && !floorHere) {
            blocks.remove(key);
            java.util.Set<Long> inChunk = chunkIndex.get(chunkKey);
            if (inChunk != null) inChunk.remove(key);
        } else {
            blocks.put(key, state);
            chunkIndex.computeIfAbsent(chunkKey, c -> new java.util.HashSet<>()).add(key);
        }
        if (state.isAir()) {
            TreeSet<Integer> ys = columns.get(column);
            if (ys != null) ys.remove(pos.getY());
        } else {
            columns.computeIfAbsent(column, c -> new TreeSet<>()).add(pos.getY());
        }
    }

    public boolean removeBlock(BlockPos pos, boolean isMoving) {
        return setBlock(pos, Blocks.AIR.defaultBlockState(), 3 | (isMoving ? 64 : 0));
    }

    public boolean destroyBlock(BlockPos pos, boolean dropBlock) { return destroyBlock(pos, dropBlock, null); }

    public boolean destroyBlock(BlockPos pos, boolean dropBlock, Entity entity) { return destroyBlock(pos, dropBlock, entity, 512); }

    public boolean destroyBlock(BlockPos pos, boolean dropBlock, Entity entity, int recursionLeft) {
        BlockState state = getBlockState(pos);
        if (state.isAir()) return false;
        if (dropBlock && this instanceof net.minecraft.server.level.ServerLevel server) {
            BlockEntity be = state.hasBlockEntity() ? getBlockEntity(pos) : null;
            Block.dropResources(state, server, pos, be, entity, net.minecraft.world.item.ItemStack.EMPTY);
        }
        return setBlock(pos, Blocks.AIR.defaultBlockState(), 3, recursionLeft);
    }

    /**
     * Does nothing, so flag 2 of setBlock has no effect here; Minecraft's server level sends the
     * change to watching clients from this method.
     */
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {}

    public void blockEvent(BlockPos pos, Block block, int id, int param) {
        BlockState state = getBlockState(pos);
        if (state.is(block)) state.triggerEvent(this, pos, id, param);
    }

    public void destroyBlockProgress(int breakerId, BlockPos pos, int progress) {}

    public void updateNeighborsAt(BlockPos pos, Block block) {
        for (Direction d : UPDATE_ORDER) neighborChanged(pos.relative(d), block, pos);
    }

    private static final Direction[] UPDATE_ORDER = {
        Direction.WEST, Direction.EAST, Direction.DOWN, Direction.UP, Direction.NORTH, Direction.SOUTH
    };

    public void neighborChanged(BlockPos pos, Block block, BlockPos fromPos) {
        if (isClientSide) return;
        getBlockState(pos).handleNeighborChanged(this, pos, block, fromPos, false);
    }

    /**
     * Notifies every horizontal neighbour; Minecraft notifies only comparators, looking one block
     * further through a redstone conductor, so other blocks beside the changed one get extra
     * neighbour calls here.
     */
    public void updateNeighbourForOutputSignal(BlockPos pos, Block block) {
        for (Direction d : Direction.Plane.HORIZONTAL) {
            BlockPos np = pos.relative(d);
            neighborChanged(np, block, pos);
        }
    }

    // ---- scheduled block ticks (run by ServerLevel.tick) ----
    private record ScheduledTick(long due, long order, BlockPos pos, Block block) {}

    private final java.util.PriorityQueue<ScheduledTick> scheduledTicks = new java.util.PriorityQueue<>(
        java.util.Comparator.comparingLong(ScheduledTick::due).thenComparingLong(ScheduledTick::order));
    private long tickOrder;

    @Override
    public void scheduleTick(BlockPos pos, Block block, int delay) {
        BlockPos p = pos.immutable();
        for (ScheduledTick t : scheduledTicks) if (t.pos.equals(p) && t.block == block) return;
        scheduledTicks.add(new ScheduledTick(gameTime + Math.max(delay, 0), tickOrder++, p, block));
    }

    /** Runs the block ticks that are due: BlockState.tick when the block is still there. */
    protected void runScheduledTicks() {
        List<ScheduledTick> due = new ArrayList<>();
        while (!scheduledTicks.isEmpty() && scheduledTicks.peek().due <= gameTime) due.add(scheduledTicks.poll());
        for (ScheduledTick t : due) {
            BlockState state = getBlockState(t.pos);
            if (state.is(t.block) && this instanceof net.minecraft.server.level.ServerLevel server) {
                state.tick(server, t.pos, random);
            }
        }
    }

    // ---- redstone ----
    public int getDirectSignal(BlockPos pos, Direction direction) {
        return getBlockState(pos).getDirectSignal(this, pos, direction);
    }

    public int getDirectSignalTo(BlockPos pos) {
        int max = 0;
        for (Direction d : Direction.values()) {
            max = Math.max(max, getDirectSignal(pos.relative(d), d));
            if (max >= 15) break;
        }
        return max;
    }

    public int getSignal(BlockPos pos, Direction direction) {
        BlockState state = getBlockState(pos);
        int signal = state.getSignal(this, pos, direction);
        return state.isRedstoneConductor(this, pos) ? Math.max(signal, getDirectSignalTo(pos)) : signal;
    }

    public boolean hasNeighborSignal(BlockPos pos) {
        for (Direction d : Direction.values()) if (getSignal(pos.relative(d), d) > 0) return true;
        return false;
    }

    // ---- block entities ----
    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        // Never makes a missing block entity; Minecraft's lookup creates one when the state at the
        // position has a block entity and none exists yet.
        BlockEntity be = blockEntities.get(pos.asLong());
        return be == null || be.isRemoved() ? null : be;
    }

    public void setBlockEntity(BlockEntity be) {
        BlockPos pos = be.getBlockPos().immutable();
        if (!getBlockState(pos).hasBlockEntity()) return;
        BlockEntity old = blockEntities.get(pos.asLong());
        if (old != null && old != be) old.setRemoved();
        be.setLevel(this);
        be.clearRemoved();
        blockEntities.put(pos.asLong(), be);
    }

    public void removeBlockEntity(BlockPos pos) {
        BlockEntity be = blockEntities.remove(pos.asLong());
        if (be != null) be.setRemoved();
    }

    /** Snapshot of the live block entities (for ticking and chunk views). */
    public List<BlockEntity> blockEntityList() {
        List<BlockEntity> list = new ArrayList<>();
        for (BlockEntity be : blockEntities.values()) if (!be.isRemoved()) list.add(be);
        return list;
    }

    protected void tickBlockEntities() {
        for (BlockEntity be : blockEntityList()) {
            if (be.isRemoved() || blockEntities.get(be.getBlockPos().asLong()) != be) continue;
            BlockState state = getBlockState(be.getBlockPos());
            if (state.getBlock() instanceof EntityBlock entityBlock) {
                tickOne(entityBlock, state, be);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private <T extends BlockEntity> void tickOne(EntityBlock block, BlockState state, T be) {
        BlockEntityTicker<T> ticker = block.getTicker(this, state, (net.minecraft.world.level.block.entity.BlockEntityType<T>) be.getType());
        if (ticker != null) ticker.tick(this, be.getBlockPos(), state, be);
    }

    // ---- chunks (every chunk counts as loaded; chunk objects are views made on first use) ----
    @Override
    public boolean hasChunk(int x, int z) { return true; }

    public LevelChunk getChunk(int x, int z) {
        long key = ChunkPos.asLong(x, z);
        LevelChunk chunk = chunks.get(key);
        if (chunk == null) {
            chunk = new LevelChunk(this, new ChunkPos(x, z));
            chunks.put(key, chunk);
            onChunkCreated(chunk);
        }
        return chunk;
    }

    /**
     * Status and create are ignored and a chunk always comes back; Minecraft can give null when
     * create is false and the chunk is not loaded.
     */
    public net.minecraft.world.level.chunk.ChunkAccess getChunk(int x, int z, net.minecraft.world.level.chunk.status.ChunkStatus status, boolean create) {
        return getChunk(x, z);
    }

    public LevelChunk getChunkAt(BlockPos pos) { return getChunk(pos.getX() >> 4, pos.getZ() >> 4); }

    /** The chunks made so far. */
    public java.util.Collection<LevelChunk> loadedChunks() { return chunks.values(); }

    protected void onChunkCreated(LevelChunk chunk) {}

    /** Positions holding a stored (set) state in one chunk column, for chunk views. */
    public List<BlockPos> storedPositionsIn(ChunkPos chunk) {
        List<BlockPos> list = new ArrayList<>();
        java.util.Set<Long> keys = chunkIndex.get(chunk.toLong());
        if (keys != null) for (long key : keys) list.add(BlockPos.of(key));
        return list;
    }

    /** Block entities whose position lies in one chunk column. */
    public List<BlockEntity> blockEntitiesIn(ChunkPos chunk) {
        List<BlockEntity> list = new ArrayList<>();
        for (BlockEntity be : blockEntities.values()) {
            BlockPos p = be.getBlockPos();
            if (!be.isRemoved() && p.getX() >> 4 == chunk.x && p.getZ() >> 4 == chunk.z) list.add(be);
        }
        return list;
    }

    /** The floor state when the flat floor reaches into the section at sectionY, else null. */
    public BlockState floorStateIn(int sectionY) {
        return floorState != null && (sectionY << 4) <= floorY && (sectionY << 4) + 15 >= getMinBuildHeight() ? floorState : null;
    }

    // ---- heights ----
    public int getHeight(Heightmap.Types type, int x, int z) {
        TreeSet<Integer> ys = columns.get(ChunkPos.asLong(x, z));
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        if (ys != null) {
            for (Integer y : ys.descendingSet()) {
                if (type.isOpaque().test(getBlockState(pos.set(x, y, z)))) return y + 1;
            }
        }
        if (floorState != null && type.isOpaque().test(floorState)) return Math.min(floorY, getMaxBuildHeight() - 1) + 1;
        return getMinBuildHeight();
    }

    public Holder<Biome> getBiome(BlockPos pos) {
        // Every position is in plains here, whatever the dimension or place; Minecraft reads the
        // biome stored in the chunk.
        return registryAccess().registryOrThrow(Registries.BIOME).getHolderOrThrow(net.minecraft.world.level.biome.Biomes.PLAINS);
    }

    // ---- entities ----
    public boolean addFreshEntity(Entity entity) {
        if (entity.isRemoved()) return false;
        Entity existing = entitiesByUuid.get(entity.getUUID());
        if (existing != null && !existing.isRemoved()) return false;
        if (!isClientSide && net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                new net.neoforged.neoforge.event.entity.EntityJoinLevelEvent(entity, this)).isCanceled()) {
            return false;
        }
        addEntityDirect(entity);
        return true;
    }

    /** Puts an entity into the level's lists without posting the join event. */
    public void addEntityDirect(Entity entity) {
        entitiesById.put(entity.getId(), entity);
        entitiesByUuid.put(entity.getUUID(), entity);
        watcher.entityAdded(this, entity);
    }

    /** Drops an entity from this level's lists (removed entities are also dropped on tick). */
    public void removeEntityDirect(Entity entity) {
        if (entitiesById.get(entity.getId()) == entity) entitiesById.remove(entity.getId());
        if (entitiesByUuid.get(entity.getUUID()) == entity) entitiesByUuid.remove(entity.getUUID());
    }

    public Entity getEntity(int id) {
        Entity e = entitiesById.get(id);
        return e == null || e.isRemoved() ? null : e;
    }

    public Entity getEntity(UUID uuid) {
        Entity e = entitiesByUuid.get(uuid);
        return e == null || e.isRemoved() ? null : e;
    }

    private List<Entity> entitySnapshot() { return new ArrayList<>(entitiesById.values()); }

    /** Live entities of this level, in the order they were added. */
    public List<Entity> entityList() {
        List<Entity> list = new ArrayList<>(entitiesById.size());
        for (Entity e : entitySnapshot()) if (!e.isRemoved()) list.add(e);
        return list;
    }

    public Iterable<Entity> getAllEntities() { return entityList(); }

    protected void purgeRemovedEntities() {
        Iterator<Entity> it = entitiesById.values().iterator();
        while (it.hasNext()) {
            Entity e = it.next();
            if (e.isRemoved()) {
                it.remove();
                if (entitiesByUuid.get(e.getUUID()) == e) entitiesByUuid.remove(e.getUUID());
            }
        }
    }

    public List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> predicate) {
        List<Entity> list = new ArrayList<>();
        for (Entity e : entitySnapshot()) {
            if (e != except && !e.isRemoved() && e.getBoundingBox().intersects(box) && predicate.test(e)) list.add(e);
        }
        return list;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> predicate) {
        List<T> list = new ArrayList<>();
        for (Entity e : entitySnapshot()) {
            if (!e.isRemoved() && type.isInstance(e) && e.getBoundingBox().intersects(box)) {
                T t = type.cast(e);
                if (predicate.test(t)) list.add(t);
            }
        }
        return list;
    }

    public abstract List<? extends Player> players();

    /**
     * Handles the event on this same entity at once; in Minecraft the base level does nothing and
     * the server level sends the event to clients, which handle it.
     */
    public void broadcastEntityEvent(Entity entity, byte event) { entity.handleEntityEvent(event); }

    private net.minecraft.world.damagesource.DamageSources damageSources;

    public net.minecraft.world.damagesource.DamageSources damageSources() {
        if (damageSources == null) damageSources = new net.minecraft.world.damagesource.DamageSources(registryAccess());
        return damageSources;
    }

    // ---- collisions ----
    public boolean noCollision(Entity entity, AABB box) {
        // The world border never blocks here; Minecraft's version also returns false for an entity
        // whose box meets the border's collision shape.
        if (getBlockCollisions(entity, box).iterator().hasNext()) return false;
        for (Entity other : entitySnapshot()) {
            if (other == entity || other.isRemoved() || !other.canBeCollidedWith()) continue;
            if (entity != null && (other.getVehicle() == entity || entity.getVehicle() == other)) continue;
            if (other.getBoundingBox().intersects(box)) return false;
        }
        return true;
    }

    /** Collision shapes (moved to their block) of every block whose shape meets the box. */
    public Iterable<VoxelShape> getBlockCollisions(Entity entity, AABB box) {
        List<VoxelShape> shapes = new ArrayList<>();
        CollisionContext ctx = entity == null ? CollisionContext.empty() : CollisionContext.of(entity);
        int x0 = (int) Math.floor(box.minX - 1.0E-7) , x1 = (int) Math.floor(box.maxX + 1.0E-7);
        int y0 = (int) Math.floor(box.minY - 1.0E-7) - 1, y1 = (int) Math.floor(box.maxY + 1.0E-7);
        int z0 = (int) Math.floor(box.minZ - 1.0E-7), z1 = (int) Math.floor(box.maxZ + 1.0E-7);
        y0 = Math.max(y0, getMinBuildHeight());
        y1 = Math.min(y1, getMaxBuildHeight() - 1);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int x = x0; x <= x1; x++) {
            for (int z = z0; z <= z1; z++) {
                for (int y = y0; y <= y1; y++) {
                    BlockState state = getBlockState(pos.set(x, y, z));
                    if (state.isAir()) continue;
                    VoxelShape shape = state.getCollisionShape(this, pos, ctx);
                    if (shape.isEmpty()) continue;
                    VoxelShape moved = shape.move(x, y, z);
                    for (AABB part : moved.toAabbs()) {
                        if (part.intersects(box)) {
                            shapes.add(moved);
                            break;
                        }
                    }
                }
            }
        }
        return shapes;
    }

    private static boolean blocksBuilding(Entity e) {
        return e instanceof net.minecraft.world.entity.LivingEntity || e.canBeCollidedWith();
    }

    public boolean isUnobstructed(BlockState state, BlockPos pos, CollisionContext ctx) {
        VoxelShape shape = state.getCollisionShape(this, pos, ctx);
        if (shape.isEmpty()) return true;
        for (AABB part : shape.move(pos.getX(), pos.getY(), pos.getZ()).toAabbs()) {
            for (Entity e : entitySnapshot()) {
                if (!e.isRemoved() && blocksBuilding(e) && e.getBoundingBox().intersects(part)) return false;
            }
        }
        return true;
    }

    // ---- sounds, particles, explosions (sounds and particles are only counted) ----
    public void playSound(Player except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
        playSound(except, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, sound, source, volume, pitch);
    }

    public void playSound(Player except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {
        soundCount++;
        watcher.sound(this, sound, x, y, z);
    }

    public void playSound(Player except, double x, double y, double z, Holder<SoundEvent> sound, SoundSource source, float volume, float pitch) {
        playSound(except, x, y, z, sound.value(), source, volume, pitch);
    }

    public void addParticle(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {
        particleCount++;
        watcher.particles(this, particle, x, y, z, 1);
    }

    public void addAlwaysVisibleParticle(ParticleOptions particle, boolean force, double x, double y, double z, double dx, double dy, double dz) {
        addParticle(particle, x, y, z, dx, dy, dz);
    }

    public Explosion explode(Entity source, double x, double y, double z, float radius, ExplosionInteraction interaction) {
        return explode(source, null, null, x, y, z, radius, false, interaction);
    }

    public Explosion explode(Entity source, net.minecraft.world.damagesource.DamageSource damageSource,
            ExplosionDamageCalculator calculator, double x, double y, double z, float radius, boolean fire,
            ExplosionInteraction interaction) {
        // Unlike Minecraft, no fire is placed whatever fire says, TRIGGER keeps blocks instead of
        // triggering them, and BLOCK, TNT and BLOW always destroy with drops rather than following
        // the decay game rules.
        boolean breaks = switch (interaction) {
            case NONE, TRIGGER -> false;
            case MOB -> getGameRules().getBoolean(GameRules.RULE_MOBGRIEFING);
            default -> true;
        };
        Explosion explosion = new Explosion(this, source, damageSource, calculator, x, y, z, radius, fire,
            breaks ? Explosion.BlockInteraction.DESTROY : Explosion.BlockInteraction.KEEP);
        if (!isClientSide) {
            explosion.explode();
            explosion.finalizeExplosion(true);
        }
        return explosion;
    }

    @Override
    public void close() {}
}
