// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;
import java.util.ArrayDeque;
import java.util.Queue;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;

/**
 * The client of this process: its player and level views, the open screen, options, keys and the
 * window (a fixed gui-scaled size). Nothing is drawn; the start drives it (see ClientHost).
 */
public class Minecraft {
    private static Minecraft instance;

    public final Options options = new Options();
    public final Font font = new Font();
    public final KeyboardHandler keyboardHandler = new KeyboardHandler(this);
    public final MouseHandler mouseHandler = new MouseHandler(this);
    private final Window window = new Window(427, 240);
    private final Queue<Runnable> tasks = new ArrayDeque<>();
    private final Thread thread = Thread.currentThread();
    private DeltaTracker timer = DeltaTracker.ZERO;
    private ClientPacketListener connection;

    public LocalPlayer player;
    public ClientLevel level;
    public MultiPlayerGameMode gameMode;
    public Screen screen;
    public HitResult hitResult;
    public Entity crosshairPickEntity;
    /** Told whenever the open screen changes (the start prints it). */
    public java.util.function.Consumer<Screen> screenListener = s -> {};

    public Minecraft() {
        instance = this;
    }

    public static Minecraft getInstance() {
        if (instance == null) new Minecraft();
        return instance;
    }

    /** Joins the client to a level as the given player (the start does this at login). */
    public void connect(ClientLevel level, LocalPlayer player, MultiPlayerGameMode gameMode, ClientPacketListener connection) {
        this.level = level;
        this.player = player;
        this.gameMode = gameMode;
        this.connection = connection;
    }

    public void clearClientLevel() {
        setScreen(null);
        level = null;
        player = null;
        gameMode = null;
        connection = null;
    }

    public ClientPacketListener getConnection() {
        return connection;
    }

    public Window getWindow() {
        return window;
    }

    public DeltaTracker getTimer() {
        return timer;
    }

    public Entity getCameraEntity() {
        return player;
    }

    /** Closes the open screen (removed), then opens and sizes the new one. */
    public void setScreen(Screen guiScreen) {
        Screen old = this.screen;
        if (old != null && guiScreen != old) old.removed();
        this.screen = guiScreen;
        if (guiScreen != null) {
            guiScreen.added();
            guiScreen.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
        }
        if (guiScreen != old) screenListener.accept(guiScreen);
    }

    /** Client and server share one thread here, so the task runs at once (as it does on the client thread). */
    public void execute(Runnable task) {
        if (Thread.currentThread() == thread) task.run();
        else tasks.add(task);
    }

    /** Runs the tasks handed in through execute. */
    public void runAllTasks() {
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
    }

    // Rendering: made on first use; the start builds the renderers once the renderer events are posted.
    private net.minecraft.client.model.geom.EntityModelSet entityModels;
    private net.minecraft.client.renderer.entity.ItemRenderer itemRenderer;
    private net.minecraft.client.renderer.entity.EntityRenderDispatcher entityRenderDispatcher;
    private net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher blockEntityRenderDispatcher;
    private net.minecraft.client.renderer.block.BlockRenderDispatcher blockRenderer;
    private net.minecraft.client.resources.model.ModelManager modelManager;
    private net.minecraft.client.renderer.RenderBuffers renderBuffers;

    public net.minecraft.client.model.geom.EntityModelSet getEntityModels() {
        if (entityModels == null) entityModels = new net.minecraft.client.model.geom.EntityModelSet();
        return entityModels;
    }

    public net.minecraft.client.renderer.entity.ItemRenderer getItemRenderer() {
        if (itemRenderer == null) itemRenderer = new net.minecraft.client.renderer.entity.ItemRenderer();
        return itemRenderer;
    }

    public net.minecraft.client.renderer.entity.EntityRenderDispatcher getEntityRenderDispatcher() {
        if (entityRenderDispatcher == null) {
            entityRenderDispatcher = new net.minecraft.client.renderer.entity.EntityRenderDispatcher(this, getItemRenderer());
        }
        return entityRenderDispatcher;
    }

    public net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher getBlockEntityRenderDispatcher() {
        if (blockEntityRenderDispatcher == null) {
            blockEntityRenderDispatcher = new net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher();
        }
        return blockEntityRenderDispatcher;
    }

    public net.minecraft.client.renderer.block.BlockRenderDispatcher getBlockRenderer() {
        if (blockRenderer == null) blockRenderer = new net.minecraft.client.renderer.block.BlockRenderDispatcher();
        return blockRenderer;
    }

    public net.minecraft.client.resources.model.ModelManager getModelManager() {
        if (modelManager == null) modelManager = new net.minecraft.client.resources.model.ModelManager();
        return modelManager;
    }

    public net.minecraft.client.renderer.RenderBuffers renderBuffers() {
        if (renderBuffers == null) renderBuffers = new net.minecraft.client.renderer.RenderBuffers();
        return renderBuffers;
    }

    public net.minecraft.server.packs.resources.ResourceManager getResourceManager() {
        return new net.minecraft.server.packs.resources.ResourceManager.ClassPathResourceManager();
    }

    /** The attack key: hits the entity under the crosshair, or swings. */
    private boolean startAttack() {
        if (player == null || gameMode == null) return false;
        if (hitResult instanceof EntityHitResult hit) {
            gameMode.attack(player, hit.getEntity());
        }
        player.swing(InteractionHand.MAIN_HAND);
        return hitResult != null && hitResult.getType() == HitResult.Type.ENTITY;
    }

    /** What the attack key does (startAttack is private, as in the game; the host calls this). */
    public boolean attackKey() {
        return startAttack();
    }
}
