// Stand-in for NeoForge (not served here): only the members this mod calls.
package net.neoforged.fml.startup;

import com.mojang.authlib.GameProfile;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiFunction;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.Bootstrap;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterColorHandlersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.common.VillagerTradingManager;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import net.neoforged.neoforge.registries.RegisterEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * One game: the loaded mod, a server in a world folder and the players logged into it. Lines:
 * `/command` runs as the current player; `as NAME`, `give ITEM [N]`, `use [X Y Z [FACE]]`,
 * `useon ENTITY`, `attack ENTITY`, `break X Y Z`, `spawn TYPE X Y Z [SLIME_SIZE]`, `tick [N]` (prints the blocks
 * changed meanwhile as `tick T: block X Y Z: STATE`), `block X Y Z`,
 * `tp X Y Z`, `sneak [on|off]`, `receive` (payloads held for the current player's client),
 * `setblock X Y Z BLOCK`, `inspect ENTITY` (health, target), `bossbars` (the current player's),
 * `restart` (stop and start the server on the same world), `stop`. One Session per JVM: the mod
 * and the registries are loaded once.
 * ENTITY is an entity id number or a type id (the nearest of that type). More actions (the
 * client's `click`, `slot`, `key`) are added to ACTIONS.
 */
public final class Session implements Console {
    /** Registries whose RegisterEvent goes first, in this order (later ones may use earlier content). */
    private static final List<String> FIRST = List.of("sound_event", "fluid", "mob_effect", "block", "entity_type",
            "armor_material", "item", "potion", "particle_type", "block_entity_type", "menu", "recipe_type",
            "recipe_serializer", "attribute", "villager_profession", "point_of_interest_type", "creative_mode_tab");

    /** Host actions by first word; each gets the session and the words after it. */
    public static final Map<String, BiFunction<Session, String[], Boolean>> ACTIONS = new LinkedHashMap<>();

    private final List<String> out = new ArrayList<>();
    private final boolean echo;
    public final ModLoader loader;
    public MinecraftServer server;
    public ServerPlayer player;
    /** Name of the player whose client this process is (payloads to others are only encoded). */
    private String current;
    private Map<Integer, String> seenEntities = new HashMap<>();
    private AbstractContainerMenu seenMenu;

    private Session(boolean echo) {
        this.echo = echo;
        this.loader = new ModLoader(Session.class.getClassLoader());
    }

    /** Boots without echo (tests); Start.open does the same through the mixin class loader. */
    public static Session boot(Path worldDir) throws Exception {
        return boot(worldDir, false);
    }

    public static Session boot(Path worldDir, boolean echo) throws Exception {
        Session s = new Session(echo);
        s.teeSystemOut();
        worldDir = worldDir.toAbsolutePath().normalize();
        FMLPaths.setGameDir(worldDir.getParent() == null ? worldDir : worldDir.getParent());
        FMLEnvironment.dist = "client".equalsIgnoreCase(System.getProperty("neo.dist", "client")) ? Dist.CLIENT : Dist.DEDICATED_SERVER;
        s.loadMod();
        s.startServer(worldDir);
        if (FMLEnvironment.dist == Dist.CLIENT) {
            ClientHost.attach(s);
            ClientRenderers.recipeViewers(s);
        }
        return s;
    }

    /** The loader's order: construct, registries, attributes, common setup, payloads, then the client's events. */
    private void loadMod() throws Exception {
        Bootstrap.bootStrap();
        loader.discover();
        loader.construct();
        List<Registry<?>> registries = new ArrayList<>();
        BuiltInRegistries.REGISTRY.forEach(registries::add);
        registries.sort((a, b) -> Integer.compare(rank(a), rank(b)));
        for (Registry<?> registry : registries) {
            loader.post(new RegisterEvent(registry.key(), registry));
        }
        loader.post(new EntityAttributeCreationEvent(DefaultAttributes.modSuppliers()));
        loader.post(new FMLCommonSetupEvent());
        loader.post(new RegisterPayloadHandlersEvent());
        if (FMLEnvironment.dist == Dist.CLIENT) {
            loader.post(new RegisterKeyMappingsEvent());
            loader.post(new RegisterColorHandlersEvent.Item());
            loader.post(new RegisterMenuScreensEvent());
            loader.post(new FMLClientSetupEvent());
            loader.post(new EntityRenderersEvent.RegisterLayerDefinitions());
            loader.post(new EntityRenderersEvent.RegisterRenderers());
            ClientRenderers.build(loader);
        }
    }

    private static int rank(Registry<?> registry) {
        int i = FIRST.indexOf(registry.key().location().getPath());
        return i < 0 ? FIRST.size() : i;
    }

    private void startServer(Path worldDir) {
        ServerPlayer.output = (p, text, actionBar) ->
                emit(p.getGameProfile().getName() + (actionBar ? " [action bar]: " : ": ") + text.getString());
        NetworkRegistry.trace = this::emit;
        NetworkRegistry.localPlayer = () -> player;
        NetworkRegistry.isLocal = p -> p.getGameProfile().getName().equals(current);
        server = new MinecraftServer(worldDir);
        server.setSingleplayer(FMLEnvironment.dist == Dist.CLIENT);
        ServerLifecycleHooks.setCurrentServer(server);
        VillagerTradingManager.loadTrades();
        server.startServer();
        current = "Dev";
        player = login("Dev", 4);
        snapshot();
    }

    /** Logs a player in (or returns the one already online) with the given operator level. */
    public ServerPlayer login(String name, int opLevel) {
        ServerPlayer online = server.getPlayerList().getPlayerByName(name);
        if (online != null) return online;
        GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
        if (opLevel > 0) server.getPlayerList().op(profile.getId(), opLevel);
        return server.getPlayerList().login(profile);
    }

    @Override
    public synchronized List<String> run(String line) {
        out.clear();
        try {
            if (line.startsWith("/")) {
                server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), line.substring(1));
            } else {
                String[] words = line.trim().split("\\s+");
                BiFunction<Session, String[], Boolean> action = ACTIONS.get(words[0]);
                if (action == null) emit("unknown action: " + words[0] + " (known: " + String.join(", ", ACTIONS.keySet()) + ")");
                else action.apply(this, java.util.Arrays.copyOfRange(words, 1, words.length));
            }
        } catch (RuntimeException e) {
            emit("error: " + e);
            if (echo) e.printStackTrace(System.err);
        }
        if (FMLEnvironment.dist == Dist.CLIENT) {
            try {
                ClientHost.afterLine(this);
            } catch (RuntimeException e) {
                emit("error: " + e);
                if (echo) e.printStackTrace(System.err);
            }
        }
        if (server != null && server.isRunning()) reportChanges();
        return List.copyOf(out);
    }

    @Override
    public void stop() {
        stopServer();
        System.setOut(ORIGINAL_OUT);
    }

    private void stopServer() {
        if (server != null && server.isRunning()) {
            server.stopServer();
            ServerLifecycleHooks.setCurrentServer(null);
        }
    }

    /** Saves and stops the server, then starts it again on the same world folder (the mod stays loaded). */
    public void restart() {
        Path world = server.getWorldFolder();
        stopServer();
        startServer(world);
        if (FMLEnvironment.dist == Dist.CLIENT) ClientHost.attach(this);
    }

    public void emit(String line) {
        synchronized (out) {
            out.add(line);
        }
        if (echo) ORIGINAL_OUT.println(line);
    }

    // ---- what changed: entities in the current player's level and the open menu ----

    private void snapshot() {
        seenEntities = entities();
        seenMenu = player.containerMenu;
    }

    private Map<Integer, String> entities() {
        Map<Integer, String> map = new HashMap<>();
        for (Entity e : player.serverLevel().getAllEntities()) {
            if (!(e instanceof ServerPlayer)) map.put(e.getId(), describe(e));
        }
        return map;
    }

    private void reportChanges() {
        Map<Integer, String> now = entities();
        seenEntities.forEach((id, d) -> { if (!now.containsKey(id)) emit("- entity " + d); });
        now.forEach((id, d) -> { if (!seenEntities.containsKey(id)) emit("+ entity " + d); });
        AbstractContainerMenu menu = player.containerMenu;
        if (menu != seenMenu) {
            if (menu == player.inventoryMenu) emit("menu closed");
            else emit("menu opened: " + menuName(menu));
        }
        snapshot();
    }

    private static String menuName(AbstractContainerMenu menu) {
        try {
            return String.valueOf(BuiltInRegistries.MENU.getKey(menu.getType())) + " " + menu.getClass().getSimpleName();
        } catch (UnsupportedOperationException e) {
            return menu.getClass().getSimpleName();
        }
    }

    public static String describe(Entity e) {
        return "#" + e.getId() + " " + EntityType.getKey(e.getType()) + " at " + Math.round(e.getX() * 10) / 10.0 + " "
                + Math.round(e.getY() * 10) / 10.0 + " " + Math.round(e.getZ() * 10) / 10.0;
    }

    // ---- helpers for actions ----

    /** Reads a namespaced id; without a namespace tries minecraft:, then the mod's namespace. */
    public static <T> T lookup(Registry<T> registry, String id) {
        ResourceLocation loc = ResourceLocation.tryParse(id);
        if (loc != null && registry.containsKey(loc)) return registry.get(loc);
        if (!id.contains(":")) {
            for (ResourceLocation key : registry.keySet()) {
                if (key.getPath().equals(id)) return registry.get(key);
            }
        }
        throw new IllegalArgumentException("unknown " + registry.key().location().getPath() + ": " + id);
    }

    public BlockPos pos(String[] a, int i) {
        return new BlockPos(coord(a[i], player.getBlockX()), coord(a[i + 1], player.getBlockY()), coord(a[i + 2], player.getBlockZ()));
    }

    private static int coord(String s, int here) {
        if (s.startsWith("~")) return here + (s.length() > 1 ? Integer.parseInt(s.substring(1)) : 0);
        return Integer.parseInt(s);
    }

    /** An entity id number, or a type id: the nearest entity of that type. */
    public Entity entity(String spec) {
        ServerLevel level = player.serverLevel();
        if (spec.matches("\\d+")) {
            Entity e = level.getEntity(Integer.parseInt(spec));
            if (e == null) throw new IllegalArgumentException("no entity #" + spec);
            return e;
        }
        EntityType<?> type = lookup(BuiltInRegistries.ENTITY_TYPE, spec);
        Entity best = null;
        for (Entity e : level.getAllEntities()) {
            if (e.getType() == type && e != player && (best == null || e.distanceToSqr(player) < best.distanceToSqr(player))) best = e;
        }
        if (best == null) throw new IllegalArgumentException("no " + spec + " in this level");
        return best;
    }

    public String block(BlockPos pos) {
        return "block " + pos.getX() + " " + pos.getY() + " " + pos.getZ() + ": " + player.serverLevel().getBlockState(pos);
    }

    static {
        ACTIONS.put("as", (s, a) -> {
            s.current = a[0];
            s.player = s.login(a[0], a.length > 1 ? Integer.parseInt(a[1]) : 0);
            s.snapshot();
            s.emit("now playing as " + a[0]);
            return true;
        });
        ACTIONS.put("give", (s, a) -> {
            Item item = lookup(BuiltInRegistries.ITEM, a[0]);
            int n = a.length > 1 ? Integer.parseInt(a[1]) : 1;
            ItemStack stack = new ItemStack(item, n);
            // The new stack goes into the main hand (so `use` uses it); what was held moves to the inventory.
            ItemStack held = s.player.getMainHandItem().copy();
            s.player.setItemInHand(InteractionHand.MAIN_HAND, stack);
            if (stack.isEmpty() && !held.isEmpty()) {
                // `give minecraft:air` empties the hand: what was held goes to another free slot, not back into the hand.
                var inv = s.player.getInventory();
                for (int i = 0; i < inv.items.size() && !held.isEmpty(); i++) {
                    if (i != inv.selected && inv.items.get(i).isEmpty()) {
                        inv.setItem(i, held);
                        held = ItemStack.EMPTY;
                    }
                }
            }
            if (!held.isEmpty() && !s.player.getInventory().add(held)) s.emit("inventory full: " + held + " lost");
            s.emit("gave " + n + " " + BuiltInRegistries.ITEM.getKey(item) + " to " + s.player.getGameProfile().getName());
            return true;
        });
        ACTIONS.put("use", (s, a) -> {
            ServerPlayer p = s.player;
            if (a.length < 3) {
                s.emit("use item: " + p.gameMode.useItem(p, p.serverLevel(), p.getMainHandItem(), InteractionHand.MAIN_HAND));
                return true;
            }
            BlockPos pos = s.pos(a, 0);
            Direction face = a.length > 3 ? Direction.byName(a[3]) : Direction.UP;
            Vec3 hit = Vec3.atCenterOf(pos).add(face.getStepX() * 0.5, face.getStepY() * 0.5, face.getStepZ() * 0.5);
            BlockHitResult result = new BlockHitResult(hit, face, pos, false);
            BlockPos next = pos.relative(face);
            String before = s.block(pos), beforeNext = s.block(next);
            s.emit("use on " + pos.getX() + " " + pos.getY() + " " + pos.getZ() + " " + face.getName() + " -> "
                    + p.gameMode.useItemOn(p, p.serverLevel(), p.getMainHandItem(), InteractionHand.MAIN_HAND, result));
            if (!before.equals(s.block(pos))) s.emit(s.block(pos));
            if (!beforeNext.equals(s.block(next))) s.emit(s.block(next));
            return true;
        });
        ACTIONS.put("useon", (s, a) -> {
            Entity target = s.entity(a[0]);
            s.emit("use on entity " + describe(target) + " -> " + s.player.interactOn(target, InteractionHand.MAIN_HAND));
            return true;
        });
        ACTIONS.put("attack", (s, a) -> {
            Entity target = s.entity(a[0]);
            s.player.attack(target);
            s.emit("attacked " + describe(target) + (target instanceof LivingEntity l ? " health " + l.getHealth() : ""));
            return true;
        });
        ACTIONS.put("break", (s, a) -> {
            BlockPos pos = s.pos(a, 0);
            boolean broken = s.player.gameMode.destroyBlock(pos);
            s.emit((broken ? "broke " : "did not break ") + s.block(pos));
            return true;
        });
        ACTIONS.put("spawn", (s, a) -> {
            EntityType<?> type = lookup(BuiltInRegistries.ENTITY_TYPE, a[0]);
            ServerLevel level = s.player.serverLevel();
            Entity e = type.create(level);
            if (e == null) throw new IllegalArgumentException("cannot create " + a[0]);
            BlockPos pos = a.length >= 4 ? s.pos(a, 1) : s.player.blockPosition();
            // spawn slime X Y Z SIZE: a slime of that size (size-1 slimes deal no damage).
            if (a.length >= 5 && e instanceof net.minecraft.world.entity.monster.Slime slime) slime.setSize(Integer.parseInt(a[4]), true);
            e.moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, 0, 0);
            if (!level.addFreshEntity(e)) s.emit("spawn refused");
            return true;
        });
        ACTIONS.put("tick", (s, a) -> {
            int n = a.length > 0 ? Integer.parseInt(a[0]) : 1;
            // Blocks changed while ticking (in the current player's level) print as they change.
            net.minecraft.world.level.Level.Watcher before = net.minecraft.world.level.Level.watcher;
            net.minecraft.world.level.Level.watcher = new net.minecraft.world.level.Level.Watcher() {
                @Override
                public void blockChanged(net.minecraft.world.level.Level level, BlockPos pos,
                                         net.minecraft.world.level.block.state.BlockState oldState,
                                         net.minecraft.world.level.block.state.BlockState newState) {
                    before.blockChanged(level, pos, oldState, newState);
                    if (level == s.player.serverLevel()) s.emit("tick " + s.server.getTickCount() + ": " + s.block(pos));
                }
                @Override
                public void entityAdded(net.minecraft.world.level.Level level, Entity entity) { before.entityAdded(level, entity); }
                @Override
                public void sound(net.minecraft.world.level.Level level, net.minecraft.sounds.SoundEvent sound, double x, double y, double z) {
                    before.sound(level, sound, x, y, z);
                }
                @Override
                public void particles(net.minecraft.world.level.Level level, net.minecraft.core.particles.ParticleOptions particle,
                                      double x, double y, double z, int count) {
                    before.particles(level, particle, x, y, z, count);
                }
            };
            try {
                for (int i = 0; i < n; i++) s.server.tickServer();
            } finally {
                net.minecraft.world.level.Level.watcher = before;
            }
            s.emit("ticked " + n + " (tick " + s.server.getTickCount() + ")");
            return true;
        });
        ACTIONS.put("tp", (s, a) -> {
            BlockPos pos = s.pos(a, 0);
            s.player.teleportTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
            s.emit(s.player.getGameProfile().getName() + " at " + pos.getX() + " " + pos.getY() + " " + pos.getZ());
            return true;
        });
        // receive: the current player's client takes the payloads sent to it while another player's client was local.
        ACTIONS.put("receive", (s, a) -> {
            s.emit("received " + net.neoforged.neoforge.network.registration.NetworkRegistry.deliverHeld(s.player) + " payloads");
            return true;
        });
        ACTIONS.put("sneak", (s, a) -> {
            s.player.setShiftKeyDown(a.length == 0 || !a[0].equals("off"));
            s.emit(s.player.getGameProfile().getName() + (s.player.isShiftKeyDown() ? " sneaks" : " stands"));
            return true;
        });
        // floor Y [BLOCK]: every never-set block at or below Y holds BLOCK (default stone), so entities stand on it.
        ACTIONS.put("floor", (s, a) -> {
            net.minecraft.world.level.block.Block floor = lookup(BuiltInRegistries.BLOCK, a.length > 1 ? a[1] : "minecraft:stone");
            s.player.serverLevel().setFloor(Integer.parseInt(a[0]), floor.defaultBlockState());
            s.emit("floor at y " + a[0] + ": " + BuiltInRegistries.BLOCK.getKey(floor));
            return true;
        });
        ACTIONS.put("setblock", (s, a) -> {
            // For blocks with no item here (chests): `setblock X Y Z BLOCK`.
            BlockPos pos = s.pos(a, 0);
            s.player.serverLevel().setBlockAndUpdate(pos, lookup(BuiltInRegistries.BLOCK, a[3]).defaultBlockState());
            s.emit(s.block(pos));
            return true;
        });
        // placerecipe RECIPE [all]: a click on a recipe in the open menu's recipe book (shift-click with `all`):
        // the server places it into the grid; prints the grid slots afterwards.
        ACTIONS.put("placerecipe", (s, a) -> {
            var holder = s.server.getRecipeManager().byKey(ResourceLocation.parse(a[0]))
                    .orElseThrow(() -> new IllegalArgumentException("unknown recipe: " + a[0]));
            if (!(s.player.containerMenu instanceof net.minecraft.world.inventory.RecipeBookMenu<?, ?> menu)) {
                throw new IllegalStateException("no recipe book menu open");
            }
            List<?> sent = s.player.connection.sentPackets();
            Object lastBefore = sent.isEmpty() ? null : sent.get(sent.size() - 1);
            menu.handlePlacement(a.length > 1 && a[1].equals("all"), holder, s.player);
            menu.broadcastChanges();
            Object last = sent.isEmpty() ? null : sent.get(sent.size() - 1);
            boolean ghost = last != lastBefore && last instanceof net.minecraft.network.protocol.game.ClientboundPlaceGhostRecipePacket;
            StringBuilder grid = new StringBuilder();
            for (int i = 0; i < menu.getSize(); i++) {
                ItemStack item = menu.getSlot(i).getItem();
                if (!item.isEmpty()) grid.append(" ").append(i).append("=").append(item.getCount()).append(" ")
                        .append(BuiltInRegistries.ITEM.getKey(item.getItem()));
            }
            s.emit("placed recipe " + a[0] + (ghost ? " (ghost: missing ingredients)" : "") + ", grid:" + grid);
            return true;
        });
        // respawn: the current player, once dead, presses "Respawn" on the death screen.
        ACTIONS.put("respawn", (s, a) -> {
            if (s.player.isAlive()) {
                s.emit(s.player.getGameProfile().getName() + " is alive: no respawn");
                return true;
            }
            s.player = s.server.getPlayerList().respawn(s.player, false, Entity.RemovalReason.KILLED);
            s.emit(s.player.getGameProfile().getName() + " respawned at " + s.player.getBlockX() + " "
                    + s.player.getBlockY() + " " + s.player.getBlockZ() + " in " + s.player.gameMode.getGameModeForPlayer().getName());
            return true;
        });
        ACTIONS.put("inspect", (s, a) -> {
            // inspect ENTITY: where it is, its health and (for a mob) its target.
            Entity e = s.entity(a[0]);
            String text = "entity " + describe(e) + (e.hasCustomName() ? " \"" + e.getCustomName().getString() + "\"" : "");
            if (e instanceof LivingEntity l) text += " health " + l.getHealth();
            if (e instanceof net.minecraft.world.entity.Mob m) {
                text += " target " + (m.getTarget() == null ? "none" : m.getTarget() instanceof ServerPlayer p
                        ? p.getGameProfile().getName() : describe(m.getTarget()));
            }
            s.emit(text);
            return true;
        });
        ACTIONS.put("bossbars", (s, a) -> {
            // The boss bars the current player sees: name and progress.
            List<net.minecraft.server.level.ServerBossEvent> bars = net.minecraft.server.level.ServerBossEvent.shownTo(s.player);
            if (bars.isEmpty()) s.emit("no boss bar");
            for (var bar : bars) s.emit("boss bar " + bar.getName().getString() + " " + Math.round(bar.getProgress() * 100) + "%");
            return true;
        });
        // menuslot N [right|shift]: the server gets a click on slot N of the open menu (the player's
        // inventory menu with its 2x2 crafting grid when none is open: 0 result, 1-4 grid, 36-44 hotbar).
        ACTIONS.put("menuslot", (s, a) -> {
            AbstractContainerMenu menu = s.player.containerMenu;
            int index = Integer.parseInt(a[0]);
            String how = a.length > 1 ? a[1] : "";
            menu.clicked(index, how.equals("right") ? 1 : 0,
                    how.equals("shift") ? net.minecraft.world.inventory.ClickType.QUICK_MOVE : net.minecraft.world.inventory.ClickType.PICKUP, s.player);
            menu.broadcastChanges();
            s.emit("menu slot " + index + ": " + menu.getSlot(index).getItem() + ", carried: " + menu.getCarried());
            return true;
        });
        // offers ENTITY [LEVEL]: a villager's profession, job site and the offers it makes (rolled on first look, as
        // when trading; with LEVEL the villager is at that level and its offers are rolled again).
        ACTIONS.put("offers", (s, a) -> {
            if (!(s.entity(a[0]) instanceof net.minecraft.world.entity.npc.Villager v)) throw new IllegalArgumentException("not a villager: " + a[0]);
            if (a.length > 1) {
                // As if it had traded up to that level: the offers are rolled again for all levels up to it.
                v.setVillagerData(v.getVillagerData().setLevel(Integer.parseInt(a[1])));
                v.overrideOffers(null);
            }
            StringBuilder text = new StringBuilder("villager #" + v.getId() + " "
                    + BuiltInRegistries.VILLAGER_PROFESSION.getKey(v.getVillagerData().getProfession()) + " job site "
                    + v.getBrain().getMemory(net.minecraft.world.entity.ai.memory.MemoryModuleType.JOB_SITE).map(g -> g.pos().toShortString()).orElse("none") + ":");
            for (net.minecraft.world.item.trading.MerchantOffer offer : v.getOffers()) {
                text.append(" [").append(offer.getCostA()).append(offer.getCostB().isEmpty() ? "" : " + " + offer.getCostB())
                        .append(" -> ").append(offer.getResult()).append("]");
            }
            s.emit(text.toString());
            return true;
        });
        // inv: the current player's non-empty inventory slots (0-8 hotbar, 36-39 armour, 40 off hand).
        ACTIONS.put("inv", (s, a) -> {
            StringBuilder text = new StringBuilder("inventory of " + s.player.getGameProfile().getName() + ":");
            net.minecraft.world.entity.player.Inventory inventory = s.player.getInventory();
            for (int i = 0; i < inventory.getContainerSize(); i++) {
                if (!inventory.getItem(i).isEmpty()) text.append(" ").append(i).append("=").append(inventory.getItem(i));
            }
            text.append("; armor ").append(s.player.getAttributeValue(net.minecraft.world.entity.ai.attributes.Attributes.ARMOR))
                    .append(", health ").append(s.player.getHealth()).append(", effects");
            for (net.minecraft.world.effect.MobEffectInstance effect : s.player.getActiveEffects()) {
                text.append(" ").append(effect.getEffect().getRegisteredName());
            }
            s.emit(text.toString());
            return true;
        });
        // craft W SLOT...: a crafting table's grid, W wide, holding the current player's inventory
        // slots (- = empty), run through the crafting recipes; the result goes into the inventory.
        ACTIONS.put("craft", (s, a) -> {
            int width = Integer.parseInt(a[0]);
            List<ItemStack> grid = new ArrayList<>();
            for (int i = 1; i < a.length; i++) grid.add(a[i].equals("-") ? ItemStack.EMPTY : s.player.getInventory().getItem(Integer.parseInt(a[i])).copy());
            var input = net.minecraft.world.item.crafting.CraftingInput.of(width, grid.size() / width, grid);
            ServerLevel level = s.player.serverLevel();
            var found = s.server.getRecipeManager().getRecipeFor(net.minecraft.world.item.crafting.RecipeType.CRAFTING, input, level);
            ItemStack result = found.map(h -> h.value().assemble(input, level.registryAccess())).orElse(ItemStack.EMPTY);
            s.emit("crafted: " + found.map(h -> h.id() + " -> " + result).orElse("no recipe"));
            // Taking the result uses up one of each ingredient.
            if (!result.isEmpty()) {
                for (int i = 1; i < a.length; i++) if (!a[i].equals("-")) s.player.getInventory().getItem(Integer.parseInt(a[i])).shrink(1);
                s.player.getInventory().add(result.copy());
            }
            return true;
        });
        // smith TEMPLATE BASE ADDITION: a smithing table holding those inventory slots; the result goes into the inventory.
        ACTIONS.put("smith", (s, a) -> {
            net.minecraft.world.entity.player.Inventory inv = s.player.getInventory();
            var input = new net.minecraft.world.item.crafting.SmithingRecipeInput(inv.getItem(Integer.parseInt(a[0])).copy(),
                    inv.getItem(Integer.parseInt(a[1])).copy(), inv.getItem(Integer.parseInt(a[2])).copy());
            ServerLevel level = s.player.serverLevel();
            var found = s.server.getRecipeManager().getRecipeFor(net.minecraft.world.item.crafting.RecipeType.SMITHING, input, level);
            ItemStack result = found.map(h -> h.value().assemble(input, level.registryAccess())).orElse(ItemStack.EMPTY);
            s.emit("smithed: " + found.map(h -> h.id() + " -> " + result).orElse("no recipe"));
            if (!result.isEmpty()) {
                for (int i = 0; i < 3; i++) inv.getItem(Integer.parseInt(a[i])).shrink(1);
                inv.add(result.copy());
            }
            return true;
        });
        ACTIONS.put("block", (s, a) -> {
            s.emit(s.block(s.pos(a, 0)));
            return true;
        });
        ACTIONS.put("restart", (s, a) -> {
            s.restart();
            s.emit("restarted");
            return true;
        });
        ACTIONS.put("stop", (s, a) -> {
            s.stop();
            s.emit("stopped");
            return true;
        });
    }

    // ---- standard output: everything printed during a line is also returned by run ----

    private static final PrintStream ORIGINAL_OUT = System.out;

    private void teeSystemOut() {
        OutputStream tee = new OutputStream() {
            private final ByteArrayOutputStream line = new ByteArrayOutputStream();

            @Override
            public synchronized void write(int b) {
                if (b == '\n') {
                    String text = line.toString(StandardCharsets.UTF_8);
                    line.reset();
                    emit(text.endsWith("\r") ? text.substring(0, text.length() - 1) : text);
                } else {
                    line.write(b);
                }
            }
        };
        System.setOut(new PrintStream(tee, true, StandardCharsets.UTF_8));
    }
}
