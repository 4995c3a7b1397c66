// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.server.level;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraft.world.level.saveddata.DimensionDataStorage;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

/**
 * A server level: the in-memory world of {@link Level} plus ticking (time, scheduled block ticks,
 * entities, block-entity tickers, with LevelTickEvent.Pre/Post around it), its players, saved data,
 * chunk source, and its content saved to and loaded from the world folder.
 */
public class ServerLevel extends Level implements WorldGenLevel {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final DimensionDataStorage dataStorage;
    private final ServerChunkCache chunkSource;
    private final PoiManager poiManager = new PoiManager();
    private final StructureManager structureManager = new StructureManager(this);
    private Difficulty difficulty = Difficulty.NORMAL;
    /** The world's seed (fixed: no level.dat gives one); structure placement draws from it. */
    private long seed = 7L;
    /** Chunks this far (in chunks) around a player are made as it moves. */
    public static final int PLAYER_CHUNK_RADIUS = 4;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension, false);
        this.server = server;
        this.dataStorage = new DimensionDataStorage(dataFolder(server.getWorldFolder(), dimension), server.registryAccess());
        this.chunkSource = new ServerChunkCache(this);
    }

    private static Path dataFolder(Path world, ResourceKey<Level> dimension) {
        if (dimension.equals(Level.OVERWORLD)) return world.resolve("data");
        if (dimension.equals(Level.NETHER)) return world.resolve("DIM-1").resolve("data");
        if (dimension.equals(Level.END)) return world.resolve("DIM1").resolve("data");
        return world.resolve("dimensions").resolve(dimension.location().getNamespace())
            .resolve(dimension.location().getPath()).resolve("data");
    }

    @Override
    public MinecraftServer getServer() { return server; }

    @Override
    public RegistryAccess registryAccess() { return server.registryAccess(); }

    @Override
    public ServerLevel getLevel() { return this; }

    @Override
    public long getSeed() { return seed; }

    @Override
    public GameRules getGameRules() { return server.getGameRules(); }

    // ---- ticking ----
    public void tick(BooleanSupplier haveTime) {
        // Only time, scheduled ticks, entities and block entities advance here; there is no
        // weather, sleeping, raid or random block tick, unlike Minecraft's level tick.
        NeoForge.EVENT_BUS.post(new LevelTickEvent.Pre(haveTime, this));
        gameTime++;
        // The chunks within PLAYER_CHUNK_RADIUS of each player are made (generated on first need).
        for (ServerPlayer player : new ArrayList<>(players)) {
            net.minecraft.world.level.ChunkPos c = player.chunkPosition();
            for (int dx = -PLAYER_CHUNK_RADIUS; dx <= PLAYER_CHUNK_RADIUS; dx++) {
                for (int dz = -PLAYER_CHUNK_RADIUS; dz <= PLAYER_CHUNK_RADIUS; dz++) getChunk(c.x + dx, c.z + dz);
            }
        }
        if (getGameRules().getBoolean(GameRules.RULE_DAYLIGHT)) dayTime++;
        runScheduledTicks();
        for (Entity entity : entityList()) {
            if (entity.isRemoved() || entity.isPassenger()) continue;
            tickNonPassenger(entity);
        }
        purgeRemovedEntities();
        tickBlockEntities();
        NeoForge.EVENT_BUS.post(new LevelTickEvent.Post(haveTime, this));
    }

    private void tickNonPassenger(Entity entity) {
        entity.tick();
        for (Entity passenger : new ArrayList<>(entity.getPassengers())) {
            if (!passenger.isRemoved() && passenger.getVehicle() == entity) tickPassenger(entity, passenger);
        }
    }

    private void tickPassenger(Entity vehicle, Entity passenger) {
        passenger.rideTick();
        for (Entity next : new ArrayList<>(passenger.getPassengers())) {
            if (!next.isRemoved() && next.getVehicle() == passenger) tickPassenger(passenger, next);
        }
    }

    // ---- players ----
    @Override
    public List<ServerPlayer> players() { return new ArrayList<>(players); }

    public void addNewPlayer(ServerPlayer player) { addPlayer(player); }

    public void addRespawnedPlayer(ServerPlayer player) { addPlayer(player); }

    public void addDuringTeleport(Entity entity) {
        if (entity instanceof ServerPlayer player) addPlayer(player);
        else addEntityDirect(entity);
    }

    private void addPlayer(ServerPlayer player) {
        if (!players.contains(player)) players.add(player);
        if (!addFreshEntity(player)) addEntityDirect(player);
    }

    public void removePlayerImmediately(ServerPlayer player) {
        players.remove(player);
        removeEntityDirect(player);
    }

    public void removePlayerImmediately(ServerPlayer player, Entity.RemovalReason reason) {
        removePlayerImmediately(player);
        player.setRemoved(reason);
    }

    // ---- particles (counted, nothing drawn) ----
    public <T extends ParticleOptions> int sendParticles(T particle, double x, double y, double z, int count,
            double dx, double dy, double dz, double speed) {
        particleCount += Math.max(count, 1);
        watcher.particles(this, particle, x, y, z, count);
        // Returns the count of every player in the level whatever their distance, while Minecraft
        // counts only the players near enough to be sent the particles.
        return players.size();
    }

    // ---- chunks, storage, managers ----
    public ServerChunkCache getChunkSource() { return chunkSource; }

    @Override
    protected void onChunkCreated(LevelChunk chunk) {
        // A new chunk is generated: structures that start in it are placed before it loads. A chunk
        // that an earlier run generated only loads.
        boolean fresh = !savedChunks.remove(chunk.getPos().toLong());
        if (fresh && chunkSource != null) chunkSource.getGenerator().createStructures(this, chunkSource.getGeneratorState(), chunk);
        NeoForge.EVENT_BUS.post(new ChunkEvent.Load(chunk, this, fresh));
    }

    /**
     * Always true in this stub; in Minecraft it reports whether the entity manager has loaded that
     * chunk's entities.
     */
    public boolean areEntitiesLoaded(long chunkPos) { return true; }

    public DimensionDataStorage getDataStorage() { return dataStorage; }

    public StructureTemplateManager getStructureManager() { return server.getStructureManager(); }

    public StructureManager structureManager() { return structureManager; }

    public PoiManager getPoiManager() { return poiManager; }

    @Override
    public RecipeManager getRecipeManager() { return server.getRecipeManager(); }

    /** Chunks generated in an earlier run and not made again yet. */
    private final Set<Long> savedChunks = new HashSet<>();

    /** Beside the data folder: the floor, blocks, block entities, entities and generated chunks. */
    private Path contentFile() {
        // Minecraft keeps chunks in region files; this stub writes the whole level's content into
        // this one compressed NBT file instead.
        return dataFolder(server.getWorldFolder(), dimension()).resolveSibling("level_content.dat");
    }

    /** Writes this level's saved data and its content; block entities and entities save themselves. */
    public void save(Object progress, boolean flush, boolean skipSave) {
        if (skipSave) return;
        dataStorage.save();
        CompoundTag root = new CompoundTag();
        if (floorState != null) {
            root.putInt("FloorY", floorY);
            root.put("Floor", NbtUtils.writeBlockState(floorState));
        }
        ListTag blockList = new ListTag();
        blocks.forEach((pos, state) -> {
            CompoundTag block = new CompoundTag();
            block.putLong("Pos", pos);
            block.put("State", NbtUtils.writeBlockState(state));
            blockList.add(block);
        });
        root.put("Blocks", blockList);
        ListTag blockEntityList = new ListTag();
        for (BlockEntity be : blockEntityList()) blockEntityList.add(be.saveWithFullMetadata(registryAccess()));
        root.put("BlockEntities", blockEntityList);
        ListTag entities = new ListTag();
        for (Entity entity : entityList()) {
            CompoundTag tag = new CompoundTag();
            if (!(entity instanceof Player) && entity.save(tag)) entities.add(tag);
        }
        root.put("Entities", entities);
        Set<Long> chunks = new HashSet<>(savedChunks);
        for (LevelChunk chunk : loadedChunks()) chunks.add(chunk.getPos().toLong());
        root.putLongArray("Chunks", chunks.stream().mapToLong(Long::longValue).toArray());
        try {
            Files.createDirectories(contentFile().getParent());
            NbtIo.writeCompressed(root, contentFile());
        } catch (IOException e) {
            System.err.println("Could not save " + this + ": " + e);
        }
    }

    /** Reads back what save wrote: blocks as they were, block entities and entities through their own load. */
    public void load() {
        if (!Files.exists(contentFile())) return;
        CompoundTag root;
        try {
            root = NbtIo.readCompressed(contentFile(), NbtAccounter.unlimitedHeap());
        } catch (IOException e) {
            System.err.println("Could not load " + this + ": " + e);
            return;
        }
        if (root.contains("Floor")) setFloor(root.getInt("FloorY"), NbtUtils.readBlockState(BuiltInRegistries.BLOCK.asLookup(), root.getCompound("Floor")));
        ListTag blockList = root.getList("Blocks", Tag.TAG_COMPOUND);
        for (int i = 0; i < blockList.size(); i++) {
            CompoundTag block = blockList.getCompound(i);
            store(BlockPos.of(block.getLong("Pos")), NbtUtils.readBlockState(BuiltInRegistries.BLOCK.asLookup(), block.getCompound("State")));
        }
        for (long chunk : root.getLongArray("Chunks")) savedChunks.add(chunk);
        ListTag blockEntityList = root.getList("BlockEntities", Tag.TAG_COMPOUND);
        for (int i = 0; i < blockEntityList.size(); i++) {
            CompoundTag tag = blockEntityList.getCompound(i);
            BlockPos pos = new BlockPos(tag.getInt("x"), tag.getInt("y"), tag.getInt("z"));
            BlockEntity be = BlockEntity.loadStatic(pos, getBlockState(pos), tag, registryAccess());
            if (be != null) setBlockEntity(be);
        }
        ListTag entities = root.getList("Entities", Tag.TAG_COMPOUND);
        for (int i = 0; i < entities.size(); i++) loadEntity(entities.getCompound(i));
    }

    /** An entity and its passengers from saved data, each joining the level. */
    private Entity loadEntity(CompoundTag tag) {
        Entity entity = EntityType.create(tag, this).orElse(null);
        if (entity == null || !addFreshEntity(entity)) return null;
        ListTag passengers = tag.getList("Passengers", Tag.TAG_COMPOUND);
        for (int i = 0; i < passengers.size(); i++) {
            Entity passenger = loadEntity(passengers.getCompound(i));
            if (passenger != null) passenger.startRiding(entity, true);
        }
        return entity;
    }

    public DifficultyInstance getCurrentDifficultyAt(BlockPos pos) {
        // Inhabited time and moon brightness are fixed at zero, and the difficulty comes from this
        // level's own field, which stays NORMAL; Minecraft takes these from the chunk, the moon
        // phase and the world's difficulty.
        return new DifficultyInstance(difficulty, getDayTime(), 0L, 0.0F);
    }

    @Override
    public String toString() { return "ServerLevel[" + dimension().location() + "]"; }
}
