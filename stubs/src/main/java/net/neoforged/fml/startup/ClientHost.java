// Stand-in for NeoForge (not served here): only the members this mod calls.
package net.neoforged.fml.startup;

import io.netty.buffer.Unpooled;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerListener;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

/**
 * The client's part of the start (dist CLIENT): the current player's client (Minecraft with its
 * LocalPlayer and ClientLevel view), ticked with each server tick; menus the server opens for that
 * player are built on the client from their MenuType and shown in their registered screen; host
 * actions press widgets, type, click slots and press keys. Prints "screen opened: NAME [labels]".
 * Actions: `screen`, `click LABEL[#N]`, `clickat X Y`, `type TEXT`, `erase`, `slot N [right|shift]`,
 * `key MAPPING`, `hold MAPPING`, `release MAPPING`, `press KEY` (esc, enter, delete, l, ...), `close`,
 * `look X Y Z|ENTITY`, `rightclick [X Y Z [FACE]|ENTITY]`, `leftclick [ENTITY]`, `scroll N`.
 */
public final class ClientHost {
    private static Session session;
    private static boolean hooked;
    private static final Map<AbstractContainerMenu, ContainerListener> SYNCS = new IdentityHashMap<>();
    private static final Set<String> RENDER_ERRORS = new HashSet<>();
    private static String shownLabels;
    /** The view the frame is seen from (the game renderer's camera). */
    private static final net.minecraft.client.Camera CAMERA = new net.minecraft.client.Camera();
    /** Pick distance for the crosshair (a host action that aims at something far raises it for its click). */
    private static double pickReach = 4.5;

    private ClientHost() {
    }

    private static boolean busy;
    private static final java.util.ArrayDeque<Runnable> INBOX = new java.util.ArrayDeque<>();

    /**
     * Runs client code. What the server sends the client meanwhile (payloads, menus) is handled after
     * it returns, as it would arrive over the network, not in the middle of it.
     */
    private static void asClient(Runnable code) {
        if (busy) {
            code.run();
            return;
        }
        busy = true;
        try {
            code.run();
        } finally {
            busy = false;
        }
        for (Runnable next; (next = INBOX.poll()) != null; ) {
            busy = true;
            try {
                next.run();
            } finally {
                busy = false;
            }
        }
    }

    /** Something the server sends this client: handled now, or after the client code that is running. */
    private static void toClient(Runnable delivery) {
        if (busy) INBOX.add(delivery);
        else asClient(delivery);
    }

    /** Called by the start after the server started and the player logged in. */
    static void attach(Session s) {
        session = s;
        Minecraft mc = Minecraft.getInstance();
        if (!hooked) {
            hooked = true;
            // The client ticks once for each server tick, in step with it. Minecraft's client runs
            // its own tick loop, separate from the server's.
            NeoForge.EVENT_BUS.addListener(ServerTickEvent.Post.class, e -> tick());
            mc.screenListener = screen -> {
                if (session == null) return;
                if (screen == null) {
                    shownLabels = null;
                    session.emit("screen closed");
                } else {
                    shownLabels = labels(screen);
                    session.emit("screen opened: " + describe(screen));
                    frame();
                }
            };
            ServerPlayer.MenuListener previous = ServerPlayer.menus;
            ServerPlayer.menus = new ServerPlayer.MenuListener() {
                @Override
                public void opened(ServerPlayer player, AbstractContainerMenu menu, MenuProvider provider, RegistryFriendlyByteBuf extraData) {
                    previous.opened(player, menu, provider, extraData);
                    // The client menu is built straight from the server's menu object and a copy
                    // of its extra data. Minecraft instead sends the client an open-screen packet
                    // over the connection.
                    toClient(() -> menuOpened(player, menu, provider, extraData));
                }

                @Override
                public void closed(ServerPlayer player, AbstractContainerMenu menu) {
                    previous.closed(player, menu);
                    ContainerListener sync = SYNCS.remove(menu);
                    if (sync != null) menu.removeSlotListener(sync);
                    toClient(() -> menuClosed(player, menu));
                }
            };
            NetworkRegistry.clientExecutor = ClientHost::toClient;
            NetworkRegistry.clientPlayer = p -> {
                LocalPlayer local = Minecraft.getInstance().player;
                return local != null && local.getUUID().equals(p.getUUID()) ? local : p;
            };
        }
        asClient(ClientHost::follow);
    }

    /** Keeps the client on the session's current player (after `as`, a restart or a respawn). */
    private static void follow() {
        Minecraft mc = Minecraft.getInstance();
        ServerPlayer sp = session.server != null && session.server.isRunning() ? session.player : null;
        if (sp != null && sp.isRemoved()) {
            ServerPlayer now = session.server.getPlayerList().getPlayer(sp.getUUID());
            if (now != null) sp = session.player = now;
        }
        LocalPlayer current = mc.player;
        // A respawn or a change of dimension is noticed by comparing the client player's server
        // player and level on each call. Minecraft's client learns of either from a respawn
        // packet.
        if (current != null && sp != null && current.getUUID().equals(sp.getUUID()) && sp.getServer() == joinedServer) {
            // Same connection: a respawn (new server player) or another dimension gives a new client player and level.
            if (current.serverPlayer() != sp || mc.level.source() != sp.serverLevel()) {
                mc.setScreen(null);
                join(mc, sp, mc.getConnection());
            }
            return;
        }
        if (current != null) {
            NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut(current));
            mc.clearClientLevel();
            joinedServer = null;
        }
        if (sp == null) return;
        joinedServer = sp.getServer();
        join(mc, sp, new ClientPacketListener(sp.getServer()));
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn(mc.player));
    }

    private static net.minecraft.server.MinecraftServer joinedServer;

    private static void join(Minecraft mc, ServerPlayer sp, ClientPacketListener connection) {
        ClientLevel level = new ClientLevel(sp.serverLevel());
        LocalPlayer player = new LocalPlayer(level, sp);
        level.setLocalPlayer(player);
        mc.connect(level, player, new MultiPlayerGameMode(player), connection);
    }

    // ---- menus ----

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void menuOpened(ServerPlayer player, AbstractContainerMenu menu, MenuProvider provider, RegistryFriendlyByteBuf extraData) {
        follow();
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.player.serverPlayer() != player) return;
        MenuType<?> type;
        try {
            type = menu.getType();
        } catch (UnsupportedOperationException e) {
            session.emit("no client menu for " + menu.getClass().getSimpleName());
            return;
        }
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(extraData != null ? extraData.copy() : Unpooled.buffer(),
                player.getServer().registryAccess());
        LocalPlayer local = mc.player;
        AbstractContainerMenu clientMenu = type.create(menu.containerId, local.getInventory(), buf);
        local.containerMenu = clientMenu;
        // The server's menu sends each slot and data value to the client's copy, as the game's sync does.
        ContainerListener sync = new ContainerListener() {
            @Override
            public void slotChanged(AbstractContainerMenu m, int slot, ItemStack stack) {
                if (slot < clientMenu.slots.size()) clientMenu.setItem(slot, m.getStateId(), stack.copy());
            }

            @Override
            public void dataChanged(AbstractContainerMenu m, int index, int value) {
                try {
                    clientMenu.setData(index, value);
                } catch (IndexOutOfBoundsException ignored) {
                    // the client copy has fewer data slots
                }
            }
        };
        // Each slot and data change the server menu reports is copied into the client menu at
        // once. Minecraft sends container packets to the client instead.
        SYNCS.put(menu, sync);
        menu.addSlotListener(sync);
        MenuScreens.ScreenConstructor constructor = RegisterMenuScreensEvent.getScreenConstructor(type);
        if (constructor == null) {
            session.emit("no screen registered for menu " + BuiltInRegistries.MENU.getKey(type)
                    + (provider != null ? " (title " + provider.getDisplayName().getString() + ")" : ""));
            return;
        }
        Component title = provider != null ? provider.getDisplayName() : Component.empty();
        mc.setScreen((Screen) constructor.create(clientMenu, local.getInventory(), title));
    }

    private static void menuClosed(ServerPlayer player, AbstractContainerMenu menu) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.player.serverPlayer() != player) return;
        if (mc.player.containerMenu != mc.player.inventoryMenu && mc.player.containerMenu.containerId == menu.containerId) {
            mc.player.clientSideCloseContainer();
        }
    }

    // ---- ticking and frames ----

    /** One client tick: the player is synced from the server, then ClientTickEvent.Pre/Post. */
    static void tick() {
        asClient(ClientHost::clientTick);
    }

    private static void clientTick() {
        if (session == null) return;
        follow();
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
        mc.player.syncFromServer();
        readInput(mc);
        pick(mc);
        mc.runAllTasks();
        if (mc.screen != null) mc.screen.tick();
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
        // Vanilla's own uses of these keys are the host's rightclick/leftclick; unclaimed presses are dropped.
        while (mc.options.keyAttack.consumeClick()) { }
        while (mc.options.keyUse.consumeClick()) { }
        while (mc.options.keyInventory.consumeClick()) { }
        frame();
    }

    private static boolean sentShift;

    /** The movement keys into the player's input; a change of the sneak key is sent to the server player. */
    private static void readInput(Minecraft mc) {
        var input = mc.player.input;
        var o = mc.options;
        input.up = o.keyUp.isDown();
        input.down = o.keyDown.isDown();
        input.left = o.keyLeft.isDown();
        input.right = o.keyRight.isDown();
        input.forwardImpulse = (input.up ? 1.0F : 0.0F) - (input.down ? 1.0F : 0.0F);
        input.leftImpulse = (input.left ? 1.0F : 0.0F) - (input.right ? 1.0F : 0.0F);
        input.jumping = o.keyJump.isDown();
        input.shiftKeyDown = o.keyShift.isDown();
        if (input.shiftKeyDown != sentShift) {
            sentShift = input.shiftKeyDown;
            mc.player.serverPlayer().setShiftKeyDown(sentShift);
        }
    }

    /** A frame: the HUD events and the open screen's render (nothing is drawn; errors are reported once). */
    private static void frame() {
        frame(new GuiGraphics(Minecraft.getInstance()));
    }

    /** One frame (HUD, then the open screen) drawn through the given graphics. */
    private static void frame(GuiGraphics graphics) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;
        try {
            var type = mc.options.getCameraType();
            CAMERA.setup(mc.level, mc.getCameraEntity(), !type.isFirstPerson(), type.isMirrored(), 0.0F);
            if (mc.screen == null || !mc.options.hideGui) {
                RenderGuiEvent.Pre pre = NeoForge.EVENT_BUS.post(new RenderGuiEvent.Pre(graphics, DeltaTracker.ZERO));
                if (!pre.isCanceled()) NeoForge.EVENT_BUS.post(new RenderGuiEvent.Post(graphics, DeltaTracker.ZERO));
            }
            if (mc.screen != null) {
                // The raw mouse position goes to the screen without the window-to-GUI scaling that
                // Minecraft applies before rendering, so positions set by clickat are taken as GUI
                // coordinates.
                mc.screen.render(graphics, (int) mc.mouseHandler.xpos(), (int) mc.mouseHandler.ypos(), 0.0F);
            }
        } catch (RuntimeException e) {
            if (RENDER_ERRORS.add(String.valueOf(e))) session.emit("client render error: " + e);
        }
    }

    /** The crosshair target: the nearest entity or block along the player's look. */
    private static void pick(Minecraft mc) {
        LocalPlayer player = mc.player;
        // Blocks are picked within pickReach, 4.5 unless an aiming action raised it, whatever the
        // game mode. Vanilla gives creative players a longer reach.
        HitResult block = player.pick(pickReach, 1.0F, false);
        Vec3 eye = player.getEyePosition(1.0F);
        Vec3 look = player.getViewVector(1.0F);
        // Entities are picked as far out as blocks (never less than 3), while vanilla survival
        // picking treats an entity hit farther than 3 blocks as a miss.
        double reach = Math.max(pickReach, 3.0);
        double max = block.getType() == HitResult.Type.MISS ? reach * reach : block.getLocation().distanceToSqr(eye);
        Vec3 end = eye.add(look.scale(reach));
        AABB box = player.getBoundingBox().expandTowards(look.scale(reach)).inflate(1.0);
        EntityHitResult entity = ProjectileUtil.getEntityHitResult(player, eye, end, box,
                e -> !e.isSpectator() && e.isPickable() && !e.getUUID().equals(player.getUUID()), max);
        mc.hitResult = entity != null ? entity : block;
        mc.crosshairPickEntity = entity != null ? entity.getEntity() : null;
    }

    // ---- after each input line ----

    static void afterLine(Session s) {
        if (session != null) asClient(ClientHost::reportScreen);
    }

    private static void reportScreen() {
        follow();
        Minecraft mc = Minecraft.getInstance();
        mc.runAllTasks();
        if (mc.screen != null) {
            String now = labels(mc.screen);
            if (!now.equals(shownLabels)) {
                shownLabels = now;
                session.emit("screen now: " + describe(mc.screen));
            }
        }
    }

    private static List<AbstractWidget> widgets(Screen screen) {
        List<AbstractWidget> list = new ArrayList<>();
        for (GuiEventListener child : screen.children()) {
            if (child instanceof AbstractWidget w && w.visible) list.add(w);
        }
        return list;
    }

    private static String label(AbstractWidget w) {
        if (w instanceof EditBox box) return "field " + w.getMessage().getString() + "=\"" + box.getValue() + "\"";
        String text = w.getMessage().getString();
        if (text.isEmpty()) text = "(" + w.getClass().getSimpleName() + ")";
        return text + (w.active ? "" : " (inactive)");
    }

    private static String labels(Screen screen) {
        List<String> labels = new ArrayList<>();
        for (AbstractWidget w : widgets(screen)) labels.add(label(w));
        return String.join(", ", labels);
    }

    public static String describe(Screen screen) {
        return screen.getClass().getSimpleName() + " [" + labels(screen) + "]";
    }

    // ---- host actions ----

    private static Minecraft client() {
        follow();
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) throw new IllegalStateException("no client player");
        mc.player.syncFromServer();
        return mc;
    }

    private static Screen screen() {
        Screen screen = client().screen;
        if (screen == null) throw new IllegalStateException("no screen open");
        return screen;
    }

    /** The widget whose label equals LABEL, else the first containing it; LABEL#N picks the Nth of those. */
    private static AbstractWidget findWidget(Screen screen, String label) {
        int nth = 1;
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("(.*)#(\\d+)").matcher(label);
        if (m.matches()) {
            label = m.group(1);
            nth = Integer.parseInt(m.group(2));
        }
        String lower = label.toLowerCase(Locale.ROOT);
        List<AbstractWidget> widgets = widgets(screen);
        List<AbstractWidget> exact = new ArrayList<>();
        List<AbstractWidget> partial = new ArrayList<>();
        for (AbstractWidget w : widgets) {
            String text = w.getMessage().getString();
            if (text.equals(label) || text.isEmpty() && label.equals("(" + w.getClass().getSimpleName() + ")")) exact.add(w);
            else if (text.toLowerCase(Locale.ROOT).contains(lower)) partial.add(w);
        }
        List<AbstractWidget> found = exact.isEmpty() ? partial : exact;
        return nth >= 1 && nth <= found.size() ? found.get(nth - 1) : null;
    }

    /** A left click at a point of the screen (press and release), as the mouse gives it. */
    private static void clickAt(Screen screen, double x, double y, int button) {
        Minecraft mc = Minecraft.getInstance();
        mc.mouseHandler.setPosition(x, y);
        screen.mouseClicked(x, y, button);
        if (mc.screen == screen) screen.mouseReleased(x, y, button);
    }

    /** Key down and up; over a screen a letter, digit or space key also types its character. */
    private static void pressKey(Minecraft mc, int code) {
        long window = mc.getWindow().getWindow();
        com.mojang.blaze3d.platform.InputConstants.setKeyDown(code, true);
        mc.keyboardHandler.keyPress(window, code, 0, 1, 0);
        // Only space, digits and letters type a character here, always in lower case, whatever the
        // shift state. In Minecraft typed characters come from the window's character input, which
        // follows shift and covers every printable key.
        if (mc.screen != null && (code == 32 || (code >= '0' && code <= '9') || (code >= 'A' && code <= 'Z'))) {
            mc.keyboardHandler.charTyped(window, Character.toLowerCase(code), 0);
        }
        mc.keyboardHandler.keyPress(window, code, 0, 0, 0);
        com.mojang.blaze3d.platform.InputConstants.setKeyDown(code, false);
    }

    private static int keyCode(String name) {
        String n = name.toLowerCase(Locale.ROOT);
        switch (n) {
            case "esc", "escape": return 256;
            case "enter", "return": return 257;
            case "tab": return 258;
            case "backspace": return 259;
            case "insert": return 260;
            case "delete", "del": return 261;
            case "right": return 262;
            case "left": return 263;
            case "down": return 264;
            case "up": return 265;
            case "space": return 32;
            case "shift": return 340;
            case "ctrl", "control": return 341;
            case "numpadenter", "kpenter": return 335;
            default:
        }
        if (n.length() == 1) {
            char c = Character.toUpperCase(n.charAt(0));
            if ((c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) return c;
        }
        if (n.matches("f\\d{1,2}")) return 289 + Integer.parseInt(n.substring(1));
        return Integer.parseInt(n);
    }

    private static KeyMapping mapping(String name) {
        KeyMapping found = null;
        for (KeyMapping k : RegisterKeyMappingsEvent.getKeyMappings()) if (k.getName().equals(name)) found = k;
        if (found == null) found = KeyMapping.byName(name);
        if (found == null) {
            for (KeyMapping k : KeyMapping.all()) if (k.getName().endsWith("." + name) || k.getName().endsWith(name)) found = k;
        }
        if (found == null) {
            List<String> names = new ArrayList<>();
            for (KeyMapping k : RegisterKeyMappingsEvent.getKeyMappings()) names.add(k.getName());
            throw new IllegalArgumentException("no key mapping " + name + " (registered: " + String.join(", ", names) + ")");
        }
        return found;
    }

    /** Turns the player to look at a point (the server's player, which the client follows). */
    private static void lookAt(Session s, Vec3 target) {
        ServerPlayer sp = s.player;
        Vec3 eye = sp.getEyePosition();
        double dx = target.x - eye.x, dy = target.y - eye.y, dz = target.z - eye.z;
        double horizontal = Math.sqrt(dx * dx + dz * dz);
        float yRot = (float) (Math.toDegrees(Math.atan2(dz, dx)) - 90.0);
        float xRot = (float) -Math.toDegrees(Math.atan2(dy, horizontal));
        sp.setYRot(yRot);
        sp.setXRot(xRot);
        sp.setYHeadRot(yRot);
        sp.yRotO = yRot;
        sp.xRotO = xRot;
        Minecraft mc = client();
        pickReach = Math.max(4.5, eye.distanceTo(target) + 1.0);
        try {
            pick(mc);
        } finally {
            pickReach = 4.5;
        }
    }

    /** Aims at `X Y Z [FACE]` (the face's centre) or at an entity (its middle); returns the words used. */
    private static int aim(Session s, String[] a) {
        String coord = "~?-?\\d*";
        if (a.length >= 3 && a[0].matches(coord) && a[1].matches(coord) && a[2].matches(coord)) {
            BlockPos pos = s.pos(a, 0);
            Direction face = a.length > 3 ? Direction.byName(a[3]) : null;
            Vec3 at = Vec3.atCenterOf(pos);
            if (face != null) at = at.add(face.getStepX() * 0.499, face.getStepY() * 0.499, face.getStepZ() * 0.499);
            else {
                Vec3 eye = s.player.getEyePosition();
                // Aim at the face turned toward the player.
                Direction toward = Direction.getNearest(eye.x - at.x, eye.y - at.y, eye.z - at.z);
                at = at.add(toward.getStepX() * 0.499, toward.getStepY() * 0.499, toward.getStepZ() * 0.499);
            }
            lookAt(s, at);
            return face != null ? 4 : 3;
        }
        Entity target = s.entity(a[0]);
        lookAt(s, target.getBoundingBox().getCenter());
        return 1;
    }

    private static String hit(HitResult hit) {
        if (hit instanceof EntityHitResult e) return "entity " + Session.describe(e.getEntity());
        if (hit instanceof BlockHitResult b && b.getType() != HitResult.Type.MISS) {
            BlockPos p = b.getBlockPos();
            return "block " + p.getX() + " " + p.getY() + " " + p.getZ() + " " + b.getDirection().getName();
        }
        return "nothing";
    }

    private static void action(String name, java.util.function.BiFunction<Session, String[], Boolean> action) {
        Session.ACTIONS.put(name, (s, a) -> {
            boolean[] result = {false};
            asClient(() -> result[0] = action.apply(s, a));
            return result[0];
        });
    }

    static {
        action("screen", (s, a) -> {
            Screen screen = client().screen;
            // EMI draws its overlay on the screen unless its config turns it off.
            s.emit(screen == null ? "no screen" : "screen: " + describe(screen) + (dev.emi.emi.config.EmiConfig.enabled ? "" : " (EMI overlay off)"));
            return true;
        });
        action("click", (s, a) -> {
            Screen screen = screen();
            String label = String.join(" ", a);
            AbstractWidget w = findWidget(screen, label);
            if (w == null) throw new IllegalArgumentException("no widget \"" + label + "\" on " + describe(screen));
            if (!w.active) {
                s.emit("widget \"" + w.getMessage().getString() + "\" is inactive");
                return true;
            }
            s.emit("clicked " + w.getMessage().getString());
            clickAt(screen, w.getX() + w.getWidth() / 2.0, w.getY() + w.getHeight() / 2.0, 0);
            return true;
        });
        action("clickat", (s, a) -> {
            Screen screen = screen();
            clickAt(screen, Double.parseDouble(a[0]), Double.parseDouble(a[1]), a.length > 2 ? Integer.parseInt(a[2]) : 0);
            s.emit("clicked at " + a[0] + " " + a[1]);
            return true;
        });
        action("type", (s, a) -> {
            Screen screen = screen();
            EditBox box = screen.getFocused() instanceof EditBox focused && focused.visible ? focused : null;
            if (box == null) {
                for (AbstractWidget w : widgets(screen)) if (w instanceof EditBox b && b.isEditable()) { box = b; break; }
            }
            if (box == null) throw new IllegalArgumentException("no text field on " + describe(screen));
            screen.setFocused(box);
            String text = String.join(" ", a);
            for (int i = 0; i < text.length(); i++) screen.charTyped(text.charAt(i), 0);
            s.emit("typed into " + box.getMessage().getString() + ": \"" + box.getValue() + "\"");
            return true;
        });
        action("erase", (s, a) -> {
            Screen screen = screen();
            if (!(screen.getFocused() instanceof EditBox box)) throw new IllegalStateException("no focused text field");
            box.moveCursorToEnd(false);
            while (!box.getValue().isEmpty()) {
                int before = box.getValue().length();
                screen.keyPressed(259, 0, 0);
                if (box.getValue().length() == before) break;
            }
            s.emit("erased " + box.getMessage().getString());
            return true;
        });
        action("slot", (s, a) -> {
            if (!(screen() instanceof AbstractContainerScreen<?> screen)) throw new IllegalStateException("no container screen open");
            AbstractContainerMenu menu = screen.getMenu();
            int index = Integer.parseInt(a[0]);
            Slot slot = menu.getSlot(index);
            boolean right = a.length > 1 && a[1].equals("right");
            boolean shift = a.length > 1 && a[1].equals("shift");
            com.mojang.blaze3d.platform.InputConstants.setKeyDown(340, shift);
            try {
                clickAt(screen, screen.getGuiLeft() + slot.x + 8, screen.getGuiTop() + slot.y + 8, right ? 1 : 0);
            } finally {
                com.mojang.blaze3d.platform.InputConstants.setKeyDown(340, false);
            }
            AbstractContainerMenu server = s.player.containerMenu;
            ItemStack now = server.containerId == menu.containerId && index < server.slots.size() ? server.getSlot(index).getItem() : slot.getItem();
            s.emit("slot " + index + ": " + stack(now) + ", carried: " + stack(server.getCarried()));
            return true;
        });
        // creative: the creative inventory opens: each registered tab builds its contents, listed here.
        action("creative", (s, a) -> {
            // Tab contents are built with the default feature flags and permission level 2.
            // Vanilla's creative screen uses the features the connected server has enabled.
            var parameters = new net.minecraft.world.item.CreativeModeTab.ItemDisplayParameters(
                    net.minecraft.world.flag.FeatureFlags.DEFAULT_FLAGS, s.player.hasPermissions(2), s.server.registryAccess());
            for (var id : BuiltInRegistries.CREATIVE_MODE_TAB.keySet()) {
                var tab = BuiltInRegistries.CREATIVE_MODE_TAB.get(id);
                tab.buildContents(parameters);
                Map<String, Integer> items = new java.util.LinkedHashMap<>();
                for (ItemStack stack : tab.getDisplayItems()) items.merge(BuiltInRegistries.ITEM.getKey(stack.getItem()).toString(), 1, Integer::sum);
                s.emit("creative tab " + id + " (" + tab.getDisplayName().getString() + "): " + tab.getDisplayItems().size() + " stacks " + items);
            }
            return true;
        });
        action("key", (s, a) -> {
            Minecraft mc = client();
            KeyMapping key = mapping(a[0]);
            s.emit("key " + key.getName() + " pressed");
            if (mc.screen != null && key.getKey().getType() == com.mojang.blaze3d.platform.InputConstants.Type.KEYSYM) {
                // With a screen open the key goes to the screen, as the keyboard handler does.
                pressKey(mc, key.getKey().getValue());
                return true;
            }
            key.setDown(true);
            key.click();
            tick();
            key.setDown(false);
            return true;
        });
        action("hold", (s, a) -> {
            client();
            KeyMapping key = mapping(a[0]);
            key.setDown(true);
            readInput(Minecraft.getInstance());
            s.emit("holding " + key.getName());
            return true;
        });
        action("release", (s, a) -> {
            client();
            KeyMapping key = mapping(a[0]);
            key.setDown(false);
            readInput(Minecraft.getInstance());
            s.emit("released " + key.getName());
            return true;
        });
        action("press", (s, a) -> {
            Minecraft mc = client();
            int code = keyCode(a[0]);
            s.emit("pressed key " + a[0]);
            pressKey(mc, code);
            if (mc.screen == null) tick();
            return true;
        });
        // text: draws one frame (HUD and open screen) and prints the text it drew.
        action("text", (s, a) -> {
            client();
            GuiGraphics graphics = new GuiGraphics(Minecraft.getInstance());
            frame(graphics);
            s.emit("drawn text: " + String.join(" | ", graphics.drawnText));
            return true;
        });
        action("close", (s, a) -> {
            Screen screen = screen();
            screen.onClose();
            return true;
        });
        action("look", (s, a) -> {
            aim(s, a);
            s.emit("looking at " + hit(client().hitResult));
            return true;
        });
        action("rightclick", (s, a) -> {
            Minecraft mc = client();
            if (mc.screen != null) throw new IllegalStateException("a screen is open: " + describe(mc.screen));
            if (a.length > 0) aim(s, a);
            s.emit("right click on " + hit(mc.hitResult));
            InputEvent.InteractionKeyMappingTriggered event = NeoForge.EVENT_BUS.post(
                    new InputEvent.InteractionKeyMappingTriggered(1, mc.options.keyUse, InteractionHand.MAIN_HAND));
            if (event.isCanceled()) {
                s.emit("use handled by the client");
                return true;
            }
            if (mc.hitResult instanceof EntityHitResult e) {
                s.emit("use on entity -> " + mc.gameMode.interact(mc.player, e.getEntity(), InteractionHand.MAIN_HAND));
            } else if (mc.hitResult instanceof BlockHitResult b && b.getType() == HitResult.Type.BLOCK) {
                s.emit("use on block -> " + mc.gameMode.useItemOn(mc.player, InteractionHand.MAIN_HAND, b));
            } else {
                s.emit("use item -> " + mc.gameMode.useItem(mc.player, InteractionHand.MAIN_HAND));
            }
            return true;
        });
        action("leftclick", (s, a) -> {
            Minecraft mc = client();
            if (mc.screen != null) throw new IllegalStateException("a screen is open: " + describe(mc.screen));
            if (a.length > 0) aim(s, a);
            s.emit("left click on " + hit(mc.hitResult));
            InputEvent.InteractionKeyMappingTriggered event = NeoForge.EVENT_BUS.post(
                    new InputEvent.InteractionKeyMappingTriggered(0, mc.options.keyAttack, InteractionHand.MAIN_HAND));
            if (event.isCanceled()) {
                s.emit("attack handled by the client");
                return true;
            }
            mc.attackKey();
            return true;
        });
        action("scroll", (s, a) -> {
            Minecraft mc = client();
            double amount = Double.parseDouble(a[0]);
            if (mc.screen != null) {
                mc.screen.mouseScrolled(mc.mouseHandler.xpos(), mc.mouseHandler.ypos(), 0.0, amount);
            } else {
                InputEvent.MouseScrollingEvent event = NeoForge.EVENT_BUS.post(new InputEvent.MouseScrollingEvent(0.0, amount,
                        false, false, false, mc.mouseHandler.xpos(), mc.mouseHandler.ypos()));
                if (!event.isCanceled()) mc.mouseHandler.onScroll(mc.getWindow().getWindow(), 0.0, amount);
                else s.emit("scroll handled by the client");
            }
            s.emit("scrolled " + a[0]);
            return true;
        });
    }

    private static String stack(ItemStack stack) {
        return stack.isEmpty() ? "empty" : stack.getCount() + " " + BuiltInRegistries.ITEM.getKey(stack.getItem());
    }
}
