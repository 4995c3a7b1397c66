// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.server;

import com.mojang.authlib.GameProfile;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.function.BooleanSupplier;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.players.PlayerList;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BannerPattern;
import net.minecraft.world.level.block.entity.BannerPatterns;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * The in-process server: its levels (overworld, plus nether and end made on demand), player list,
 * game rules, tick counter, queued tasks and world folder. Saved data is written under
 * worldFolder/data on save and stop and read back when a level first asks for it; each level's
 * blocks, block entities and entities are written beside it and read back on start.
 *
 * The start calls: new MinecraftServer(folder) -> startServer() -> tickServer() ... -> stopServer().
 */
public class MinecraftServer implements CommandSource, AutoCloseable {
    private final Path worldFolder;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList;
    private final GameRules gameRules = new GameRules();
    private final RegistryAccess.Frozen registryAccess;
    private final ResourceManager resourceManager = new ResourceManager.ClassPathResourceManager();
    private final StructureTemplateManager structureManager;
    private final Queue<Runnable> pendingTasks = new ArrayDeque<>();
    private final Thread serverThread = Thread.currentThread();
    private Commands commands;
    private int tickCount;
    private boolean running;
    private boolean singleplayer = true;

    /**
     * Only a world folder is taken and the overworld is made at once, while Minecraft's server is
     * built from a loaded world, data packs and other parts and makes its levels while loading.
     */
    public MinecraftServer(Path worldFolder) {
        this.worldFolder = worldFolder;
        this.registryAccess = buildRegistryAccess();
        this.structureManager = new StructureTemplateManager(resourceManager, worldFolder);
        this.playerList = new PlayerList(this);
        levels.put(Level.OVERWORLD, new ServerLevel(this, Level.OVERWORLD));
    }

    /** The data-driven registries the mod names, looked up by key each time (the shared MappedRegistry of that key). */
    private static RegistryAccess.Frozen buildRegistryAccess() {
        return new ServerRegistries();
    }

    private static final class ServerRegistries implements RegistryAccess.Frozen {
        private static final List<ResourceKey<? extends Registry<?>>> DATA = List.of(Registries.BANNER_PATTERN,
            Registries.ENCHANTMENT, Registries.DAMAGE_TYPE, Registries.STRUCTURE, Registries.STRUCTURE_SET, Registries.BIOME);

        /**
         * Registries are made on the first lookup of a key, from the classpath's data, while
         * Minecraft builds its registry access from the data packs before the server starts.
         */
        @Override
        @SuppressWarnings({"unchecked", "rawtypes"})
        public <E> java.util.Optional<Registry<E>> registry(ResourceKey<? extends Registry<? extends E>> key) {
            MappedRegistry<E> registry = MappedRegistry.byRegistryKey(key);
            if (registry == null && DATA.contains(key)) {
                registry = new MappedRegistry<>((ResourceKey) key);
                if (key.equals(Registries.BANNER_PATTERN)) loadBannerPatterns((MappedRegistry<BannerPattern>) (MappedRegistry) registry);
                if (key.equals(Registries.STRUCTURE)) loadStructures((MappedRegistry<net.minecraft.world.level.levelgen.structure.Structure>) (MappedRegistry) registry);
                if (key.equals(Registries.STRUCTURE_SET)) loadStructureSets((MappedRegistry<net.minecraft.world.level.levelgen.structure.StructureSet>) (MappedRegistry) registry);
            }
            if (registry != null && key.equals(Registries.BIOME)) {
                MappedRegistry<Biome> biomes = (MappedRegistry<Biome>) (MappedRegistry) registry;
                // The biome registry gets only plains and desert, each a default Biome, rather
                // than every biome in the data.
                if (!biomes.containsKey(Biomes.PLAINS)) biomes.register(Biomes.PLAINS, new Biome());
                if (!biomes.containsKey(Biomes.DESERT)) biomes.register(Biomes.DESERT, new Biome());
            }
            if (registry != null && key.equals(Registries.ENCHANTMENT)) {
                net.minecraft.world.item.enchantment.Enchantments.bootstrap(
                    (MappedRegistry<net.minecraft.world.item.enchantment.Enchantment>) (MappedRegistry) registry);
            }
            if (registry != null) return java.util.Optional.of(registry);
            Registry<?> builtIn = net.minecraft.core.registries.BuiltInRegistries.REGISTRY.get(key.location());
            return java.util.Optional.ofNullable((Registry<E>) builtIn);
        }

        /** The vanilla patterns the mod names, then data/NS/banner_pattern/NAME.json, as the game loads them. */
        private static void loadBannerPatterns(MappedRegistry<BannerPattern> registry) {
            BannerPatterns.bootstrap(registry::register);
            Map<ResourceLocation, Resource> files = new ResourceManager.ClassPathResourceManager()
                .listResources("banner_pattern", file -> file.getPath().endsWith(".json"));
            for (Map.Entry<ResourceLocation, Resource> file : files.entrySet()) {
                String path = file.getKey().getPath();
                ResourceLocation id = ResourceLocation.fromNamespaceAndPath(file.getKey().getNamespace(),
                    path.substring("banner_pattern/".length(), path.length() - ".json".length()));
                try (java.io.Reader reader = new java.io.InputStreamReader(file.getValue().open(), java.nio.charset.StandardCharsets.UTF_8)) {
                    BannerPattern pattern = BannerPattern.DIRECT_CODEC.parse(com.mojang.serialization.JsonOps.INSTANCE,
                        com.google.gson.JsonParser.parseReader(reader)).getOrThrow(IllegalArgumentException::new);
                    registry.register(ResourceKey.create(Registries.BANNER_PATTERN, id), pattern);
                } catch (java.io.IOException | RuntimeException e) {
                    System.err.println("Could not load banner pattern " + id + ": " + e);
                }
            }
        }

        /** data/NS/DIR/NAME.json as id NS:NAME with its JSON. */
        private static Map<ResourceLocation, com.google.gson.JsonObject> jsonFiles(String dir) {
            Map<ResourceLocation, com.google.gson.JsonObject> out = new java.util.TreeMap<>();
            ResourceManager resources = new ResourceManager.ClassPathResourceManager();
            for (Map.Entry<ResourceLocation, Resource> file : resources.listResources(dir,
                    f -> f.getPath().startsWith(dir + "/") && f.getPath().endsWith(".json")).entrySet()) {
                String path = file.getKey().getPath();
                ResourceLocation id = ResourceLocation.fromNamespaceAndPath(file.getKey().getNamespace(),
                    path.substring((dir + "/").length(), path.length() - ".json".length()));
                try (java.io.Reader reader = new java.io.InputStreamReader(file.getValue().open(), java.nio.charset.StandardCharsets.UTF_8)) {
                    out.put(id, com.google.gson.JsonParser.parseReader(reader).getAsJsonObject());
                } catch (java.io.IOException | RuntimeException e) {
                    System.err.println("Could not read " + dir + " " + id + ": " + e);
                }
            }
            return out;
        }

        /** Template-pool (jigsaw) structures: the start pool's elements, start height and heightmap projection. */
        private static void loadStructures(MappedRegistry<net.minecraft.world.level.levelgen.structure.Structure> registry) {
            Map<ResourceLocation, com.google.gson.JsonObject> pools = jsonFiles("worldgen/template_pool");
            for (Map.Entry<ResourceLocation, com.google.gson.JsonObject> file : jsonFiles("worldgen/structure").entrySet()) {
                com.google.gson.JsonObject json = file.getValue();
                // Only jigsaw structures are read, and of start_height only an absolute value
                // counts, so other forms give 0, while Minecraft reads every structure type and
                // height provider.
                if (!"minecraft:jigsaw".equals(json.get("type").getAsString())) continue;
                com.google.gson.JsonObject pool = pools.get(ResourceLocation.parse(json.get("start_pool").getAsString()));
                if (pool == null) continue;
                List<net.minecraft.world.level.levelgen.structure.structures.JigsawStructure.PoolElement> elements = new java.util.ArrayList<>();
                for (com.google.gson.JsonElement e : pool.getAsJsonArray("elements")) {
                    com.google.gson.JsonObject element = e.getAsJsonObject();
                    elements.add(new net.minecraft.world.level.levelgen.structure.structures.JigsawStructure.PoolElement(
                        ResourceLocation.parse(element.getAsJsonObject("element").get("location").getAsString()),
                        element.get("weight").getAsInt()));
                }
                com.google.gson.JsonObject height = json.getAsJsonObject("start_height");
                int startHeight = height != null && height.has("absolute") ? height.get("absolute").getAsInt() : 0;
                java.util.Optional<net.minecraft.world.level.levelgen.Heightmap.Types> projection = json.has("project_start_to_heightmap")
                    ? java.util.Optional.of(net.minecraft.world.level.levelgen.Heightmap.Types.valueOf(json.get("project_start_to_heightmap").getAsString()))
                    : java.util.Optional.empty();
                registry.register(ResourceKey.create(Registries.STRUCTURE, file.getKey()),
                    new net.minecraft.world.level.levelgen.structure.structures.JigsawStructure(elements, startHeight, projection));
            }
        }

        /** Structure sets with a random_spread placement (spacing, separation, salt, frequency, spread type). */
        private void loadStructureSets(MappedRegistry<net.minecraft.world.level.levelgen.structure.StructureSet> registry) {
            Registry<net.minecraft.world.level.levelgen.structure.Structure> structures = registryOrThrow(Registries.STRUCTURE);
            for (Map.Entry<ResourceLocation, com.google.gson.JsonObject> file : jsonFiles("worldgen/structure_set").entrySet()) {
                com.google.gson.JsonObject placement = file.getValue().getAsJsonObject("placement");
                // Only random_spread sets are kept and concentric_rings sets are skipped, while
                // locate_offset, exclusion_zone and frequency_reduction_method are given fixed
                // values instead of being read.
                if (!"minecraft:random_spread".equals(placement.get("type").getAsString())) continue;
                List<net.minecraft.world.level.levelgen.structure.StructureSet.StructureSelectionEntry> entries = new java.util.ArrayList<>();
                for (com.google.gson.JsonElement e : file.getValue().getAsJsonArray("structures")) {
                    com.google.gson.JsonObject entry = e.getAsJsonObject();
                    structures.getHolder(ResourceLocation.parse(entry.get("structure").getAsString())).ifPresent(holder -> entries.add(
                        new net.minecraft.world.level.levelgen.structure.StructureSet.StructureSelectionEntry(holder, entry.get("weight").getAsInt())));
                }
                var spread = new net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement(
                    net.minecraft.core.Vec3i.ZERO,
                    net.minecraft.world.level.levelgen.structure.placement.StructurePlacement.FrequencyReductionMethod.DEFAULT,
                    placement.has("frequency") ? placement.get("frequency").getAsFloat() : 1.0F,
                    placement.get("salt").getAsInt(), java.util.Optional.empty(),
                    placement.get("spacing").getAsInt(), placement.get("separation").getAsInt(),
                    placement.has("spread_type") && "triangular".equals(placement.get("spread_type").getAsString())
                        ? net.minecraft.world.level.levelgen.structure.placement.RandomSpreadType.TRIANGULAR
                        : net.minecraft.world.level.levelgen.structure.placement.RandomSpreadType.LINEAR);
                registry.register(ResourceKey.create(Registries.STRUCTURE_SET, file.getKey()),
                    new net.minecraft.world.level.levelgen.structure.StructureSet(entries, spread));
            }
        }
    }

    // ---- lifecycle ----
    /** Builds the command tree (posting RegisterCommandsEvent) and posts the start events. */
    public void startServer() {
        running = true;
        getRecipeManager();
        loadBlockTags();
        getCommands();
        NeoForge.EVENT_BUS.post(new ServerStartingEvent(this));
        for (ServerLevel level : levels.values()) level.load();
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(this));
    }

    /** The data's block tags: data/NS/tags/block/PATH.json adds its values (block ids, or #NS:TAG for a tag) to the tag NS:PATH. */
    private void loadBlockTags() {
        for (Map.Entry<ResourceLocation, com.google.gson.JsonObject> file : ServerRegistries.jsonFiles("tags/block").entrySet()) {
            TagKey<Block> tag = BlockTags.create(file.getKey());
            for (com.google.gson.JsonElement value : file.getValue().getAsJsonArray("values")) {
                String name = value.getAsString();
                if (name.startsWith("#")) tag.addTag(BlockTags.create(ResourceLocation.parse(name.substring(1))));
                else tag.addId(ResourceLocation.parse(name));
            }
        }
    }

    /** One server tick: tick events, every level's tick, then the queued tasks; autosaves every 6000 ticks. */
    public void tickServer() {
        tickServer(() -> true);
    }

    public void tickServer(BooleanSupplier haveTime) {
        tickCount++;
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(haveTime, this));
        for (ServerLevel level : new ArrayList<>(levels.values())) level.tick(haveTime);
        playerList.tick();
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(haveTime, this));
        runAllTasks();
        if (tickCount % 6000 == 0) saveEverything(true, false, false);
    }

    /** Posts ServerStoppingEvent, logs everybody out, saves and posts ServerStoppedEvent. */
    public void stopServer() {
        if (!running) return;
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(this));
        runAllTasks();
        playerList.removeAll();
        saveEverything(true, true, true);
        running = false;
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent(this));
    }

    @Override
    public void close() { stopServer(); }

    public boolean isRunning() { return running; }

    /**
     * suppressLog and force are ignored here, and the result is always true.
     */
    public boolean saveEverything(boolean suppressLog, boolean flush, boolean force) {
        playerList.saveAll();
        for (ServerLevel level : levels.values()) level.save(null, flush, false);
        return true;
    }

    // ---- tasks ----
    /** Queues the task; queued tasks run at the end of each server tick (and on runAllTasks()). */
    public void execute(Runnable task) {
        // This stub always queues the task, even on the server thread, while Minecraft's server
        // runs it at once when called from its own thread outside a running task.
        tell(new TickTask(tickCount, task));
    }

    public void tell(TickTask task) {
        synchronized (pendingTasks) {
            pendingTasks.add(task);
        }
    }

    /** Runs the tasks queued so far (tasks they queue wait for the next call). */
    public void runAllTasks() {
        List<Runnable> batch;
        synchronized (pendingTasks) {
            batch = new ArrayList<>(pendingTasks);
            pendingTasks.clear();
        }
        // Minecraft's runAllTasks keeps polling until the queue is empty, so there tasks queued
        // during the run also run in the same call.
        for (Runnable task : batch) task.run();
    }

    // ---- levels ----
    public ServerLevel overworld() { return levels.get(Level.OVERWORLD); }

    /** Known levels; nether and end are made on first request. */
    public ServerLevel getLevel(ResourceKey<Level> key) {
        if (key == null) return null;
        ServerLevel level = levels.get(key);
        // Minecraft creates every dimension while the server loads, not when a dimension is first
        // asked for.
        if (level == null && (key.equals(Level.NETHER) || key.equals(Level.END))) {
            level = new ServerLevel(this, key);
            levels.put(key, level);
            level.load();
        }
        return level;
    }

    public Iterable<ServerLevel> getAllLevels() { return new ArrayList<>(levels.values()); }

    // ---- state ----
    public PlayerList getPlayerList() { return playerList; }

    public int getTickCount() { return tickCount; }

    public GameRules getGameRules() { return gameRules; }

    public RegistryAccess.Frozen registryAccess() { return registryAccess; }

    public ResourceManager getResourceManager() { return resourceManager; }

    private net.minecraft.world.item.crafting.RecipeManager recipeManager;

    public net.minecraft.world.item.crafting.RecipeManager getRecipeManager() {
        if (recipeManager == null) {
            recipeManager = new net.minecraft.world.item.crafting.RecipeManager();
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            recipeManager.load(loader != null ? loader : MinecraftServer.class.getClassLoader());
        }
        return recipeManager;
    }

    public StructureTemplateManager getStructureManager() { return structureManager; }

    public Path getWorldFolder() { return worldFolder; }

    public boolean isSingleplayer() { return singleplayer; }

    public void setSingleplayer(boolean singleplayer) { this.singleplayer = singleplayer; }

    public int getProfilePermissions(GameProfile profile) { return playerList.getOpLevel(profile.getId()); }

    // ---- commands ----
    public Commands getCommands() {
        if (commands == null) commands = new Commands(Commands.CommandSelection.ALL, new CommandBuildContext() {});
        return commands;
    }

    public CommandSourceStack createCommandSourceStack() {
        ServerLevel level = overworld();
        return new CommandSourceStack(this, Vec3.atLowerCornerOf(level.getSharedSpawnPos()), Vec2.ZERO, level, 4,
            "Server", Component.literal("Server"), this, null);
    }

    @Override
    public void sendSystemMessage(Component component) {
        // Messages go to standard output here, while Minecraft's server writes them to its log.
        System.out.println(component.getString());
    }

    @Override
    public boolean acceptsSuccess() { return true; }

    @Override
    public boolean acceptsFailure() { return true; }
}
