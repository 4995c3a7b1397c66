// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;

/** The client's own player. */
public class LocalPlayer extends AbstractClientPlayer {
    /** The game mode the client was told (the client sets it from its server player). */
    public GameType gameType = GameType.SURVIVAL;

    public final Input input = new Input();
    private net.minecraft.server.level.ServerPlayer serverPlayer;

    public LocalPlayer(Level level, GameProfile profile) {
        super(level, profile);
    }

    /** The client player of a server player (same process): same id, profile and state. */
    public LocalPlayer(Level level, net.minecraft.server.level.ServerPlayer serverPlayer) {
        super(level, serverPlayer.getGameProfile());
        this.serverPlayer = serverPlayer;
        setId(serverPlayer.getId());
        syncFromServer();
    }

    public net.minecraft.server.level.ServerPlayer serverPlayer() {
        return serverPlayer;
    }

    /** Takes over what the server tells the client about its player: place, look, motion, health, inventory, mode. */
    public void syncFromServer() {
        net.minecraft.server.level.ServerPlayer sp = serverPlayer;
        if (sp == null) return;
        // The client owns its look and hotbar choice: a change made here since the last sync goes to the server.
        if (synced && (getYRot() != sentYRot || getXRot() != sentXRot)) {
            sp.setYRot(getYRot());
            sp.setXRot(getXRot());
            sp.setYHeadRot(yHeadRot);
        }
        if (synced && getInventory().selected != sentSelected) sp.getInventory().selected = getInventory().selected;
        mirror(sp);
        gameType = sp.gameMode.getGameModeForPlayer();
        sentYRot = getYRot();
        sentXRot = getXRot();
        sentSelected = getInventory().selected;
        synced = true;
    }

    private boolean synced;
    private float sentYRot;
    private float sentXRot;
    private int sentSelected;

    @Override
    public boolean isShiftKeyDown() {
        return input.shiftKeyDown || (serverPlayer != null && serverPlayer.isShiftKeyDown());
    }

    @Override
    public void displayClientMessage(net.minecraft.network.chat.Component message, boolean actionBar) {
        if (serverPlayer != null) net.minecraft.server.level.ServerPlayer.output.message(serverPlayer, message, actionBar);
    }

    @Override
    public void sendSystemMessage(net.minecraft.network.chat.Component message) {
        displayClientMessage(message, false);
    }

    /** Closes the open menu on both sides and the screen. */
    @Override
    public void closeContainer() {
        if (serverPlayer != null && serverPlayer.containerMenu != serverPlayer.inventoryMenu) serverPlayer.closeContainer();
        clientSideCloseContainer();
    }

    public void clientSideCloseContainer() {
        super.closeContainer();
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        if (mc.player == this && mc.screen != null) mc.setScreen(null);
    }

    @Override
    public boolean isSpectator() {
        return gameType == GameType.SPECTATOR;
    }

    @Override
    public boolean isCreative() {
        return gameType == GameType.CREATIVE;
    }
}
