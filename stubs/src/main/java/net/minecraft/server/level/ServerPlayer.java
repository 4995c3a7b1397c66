// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import io.netty.buffer.Unpooled;
import java.util.OptionalInt;
import java.util.function.Consumer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.Container;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/**
 * A player on the in-process server. It has no network connection of its own: what the game shows
 * it goes through {@link #output}, and menus it opens go through {@link #menus}.
 */
public class ServerPlayer extends Player {
    /** Everything the game shows a player goes through here; the start sets it to print. */
    public interface Output { void message(ServerPlayer player, Component text, boolean actionBar); }

    public static Output output = (p, t, a) -> {};

    /** Told when a menu opens (extraData is the NeoForge opening data, or null) or closes. */
    public interface MenuListener {
        default void opened(ServerPlayer player, AbstractContainerMenu menu, MenuProvider provider, RegistryFriendlyByteBuf extraData) {}
        default void closed(ServerPlayer player, AbstractContainerMenu menu) {}
    }

    public static MenuListener menus = new MenuListener() {};

    public final MinecraftServer server;
    public final ServerPlayerGameMode gameMode;
    public ServerGamePacketListenerImpl connection;
    private int containerCounter;

    private BlockPos respawnPosition;
    private ResourceKey<Level> respawnDimension = Level.OVERWORLD;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, level.getSharedSpawnPos(), 0.0F, profile);
        this.server = server;
        this.gameMode = new ServerPlayerGameMode(this);
        this.connection = new ServerGamePacketListenerImpl(server, this);
    }

    public ServerLevel serverLevel() { return (ServerLevel) level(); }

    @Override
    public MinecraftServer getServer() { return server; }

    // ---- messages ----
    public void sendSystemMessage(Component message) { sendSystemMessage(message, false); }

    public void sendSystemMessage(Component message, boolean overlay) { output.message(this, message, overlay); }

    public void displayClientMessage(Component message, boolean overlay) { output.message(this, message, overlay); }

    /** The source of the commands this player runs: its place, facing and operator level; feedback goes to its chat. */
    public net.minecraft.commands.CommandSourceStack createCommandSourceStack() {
        return new net.minecraft.commands.CommandSourceStack(this::sendSystemMessage, position(),
            new net.minecraft.world.phys.Vec2(getXRot(), getYRot()), serverLevel(), getPermissionLevel(),
            getName().getString(), getDisplayName(), server, this);
    }

    // ---- game mode and permissions ----
    public boolean setGameMode(GameType type) {
        if (!gameMode.changeGameModeForPlayer(type)) return false;
        onUpdateAbilities();
        return true;
    }

    /** Applies the game mode's abilities (creative: instant build, flight, invulnerable). */
    public void onUpdateAbilities() {
        GameType type = gameMode.getGameModeForPlayer();
        var abilities = getAbilities();
        abilities.instabuild = type == GameType.CREATIVE;
        abilities.invulnerable = type == GameType.CREATIVE || type == GameType.SPECTATOR;
        abilities.mayfly = abilities.invulnerable;
        // Flying is only ever switched off here; Minecraft's game type rules also turn flying on
        // for spectators, which this stub never does.
        if (!abilities.mayfly) abilities.flying = false;
        abilities.mayBuild = !type.isBlockPlacingRestricted();
    }

    // gameMode is null while the Player constructor runs.
    public boolean isSpectator() { return gameMode != null && gameMode.getGameModeForPlayer() == GameType.SPECTATOR; }

    public boolean isCreative() { return gameMode != null && gameMode.getGameModeForPlayer() == GameType.CREATIVE; }

    public boolean hasPermissions(int level) { return server.getProfilePermissions(getGameProfile()) >= level; }

    public int getPermissionLevel() { return server.getProfilePermissions(getGameProfile()); }

    // ---- menus ----
    public int nextContainerCounter() {
        containerCounter = containerCounter % 100 + 1;
        return containerCounter;
    }

    public OptionalInt openMenu(MenuProvider provider) { return openMenu(provider, (Consumer<RegistryFriendlyByteBuf>) null); }

    public OptionalInt openMenu(MenuProvider provider, BlockPos pos) { return openMenu(provider, buf -> buf.writeBlockPos(pos)); }

    /** Creates the menu from the provider, makes it the open menu and tells {@link #menus}. */
    public OptionalInt openMenu(MenuProvider provider, Consumer<RegistryFriendlyByteBuf> extraDataWriter) {
        if (provider == null) return OptionalInt.empty();
        if (containerMenu != inventoryMenu) closeContainer();
        int id = nextContainerCounter();
        AbstractContainerMenu menu = provider.createMenu(id, getInventory(), this);
        if (menu == null) return OptionalInt.empty();
        RegistryFriendlyByteBuf extra = null;
        if (extraDataWriter != null) {
            extra = new RegistryFriendlyByteBuf(Unpooled.buffer(), server.registryAccess());
            extraDataWriter.accept(extra);
        }
        initMenu(menu);
        containerMenu = menu;
        menus.opened(this, menu, provider, extra);
        return OptionalInt.of(id);
    }

    /**
     * Empty in this stub; Minecraft's initMenu attaches the player's slot listener and
     * synchronizer so that menu changes reach the client.
     */
    public void initMenu(AbstractContainerMenu menu) {}

    public void openHorseInventory(AbstractHorse horse, Container container) {
        if (containerMenu != inventoryMenu) closeContainer();
        int id = nextContainerCounter();
        AbstractContainerMenu menu = new net.minecraft.world.inventory.HorseInventoryMenu(id, getInventory(), container, horse,
            horse.getInventoryColumns());
        containerMenu = menu;
        menus.opened(this, menu, null, null);
    }

    public void closeContainer() { doCloseContainer(); }

    public void doCloseContainer() {
        AbstractContainerMenu menu = containerMenu;
        if (menu == null || menu == inventoryMenu) return;
        menu.removed(this);
        containerMenu = inventoryMenu;
        menus.closed(this, menu);
    }

    @Override
    public void tick() {
        super.tick();
        if (containerMenu != null && containerMenu != inventoryMenu) {
            if (!containerMenu.stillValid(this)) closeContainer();
            else containerMenu.broadcastChanges();
        }
    }

    /** Posts EntityInteract (cancellable) before the player's own interaction with the entity. */
    @Override
    public net.minecraft.world.InteractionResult interactOn(Entity target, net.minecraft.world.InteractionHand hand) {
        if (isSpectator()) return net.minecraft.world.InteractionResult.PASS;
        var event = NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.player.PlayerInteractEvent.EntityInteract(this, hand, target));
        if (event.isCanceled()) return event.getCancellationResult();
        return super.interactOn(target, hand);
    }

    /** Moves within the level, or into another level (posting PlayerChangedDimensionEvent). */
    public void teleportTo(ServerLevel target, double x, double y, double z, float yRot, float xRot) {
        ServerLevel from = serverLevel();
        if (isPassenger()) stopRiding();
        if (target == from) {
            moveTo(x, y, z, yRot, xRot);
            return;
        }
        from.removePlayerImmediately(this);
        setLevel(target);
        moveTo(x, y, z, yRot, xRot);
        target.addDuringTeleport(this);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerChangedDimensionEvent(this, from.dimension(), target.dimension()));
    }

    public BlockPos getRespawnPosition() { return respawnPosition; }

    public ResourceKey<Level> getRespawnDimension() { return respawnDimension; }

    /** Takes over what survives a respawn from the old player (everything when keepEverything). */
    public void restoreFrom(ServerPlayer old, boolean keepEverything) {
        gameMode.changeGameModeForPlayer(old.gameMode.getGameModeForPlayer());
        onUpdateAbilities();
        if (keepEverything || serverLevel().getGameRules().getBoolean(GameRules.RULE_KEEPINVENTORY)) {
            getInventory().replaceWith(old.getInventory());
        }
        // Beyond game mode, inventory, health, persisted data and respawn point nothing carries
        // over here, while Minecraft's restoreFrom also copies, depending on the case, experience,
        // food and the ender chest.
        if (keepEverything) setHealth(old.getHealth());
        net.minecraft.nbt.CompoundTag persisted = old.getPersistentData().getCompound(PERSISTED_NBT_TAG);
        if (!persisted.isEmpty()) getPersistentData().put(PERSISTED_NBT_TAG, persisted.copy());
        respawnPosition = old.respawnPosition;
        respawnDimension = old.respawnDimension;
    }

    public static final String PERSISTED_NBT_TAG = "PlayerPersisted";

    @Override
    public void addAdditionalSaveData(net.minecraft.nbt.CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putInt("playerGameType", gameMode.getGameModeForPlayer().getId());
        if (respawnPosition != null) {
            tag.putInt("SpawnX", respawnPosition.getX());
            tag.putInt("SpawnY", respawnPosition.getY());
            tag.putInt("SpawnZ", respawnPosition.getZ());
            tag.putString("SpawnDimension", respawnDimension.location().toString());
        }
    }

    @Override
    public void readAdditionalSaveData(net.minecraft.nbt.CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        if (tag.contains("playerGameType")) {
            gameMode.changeGameModeForPlayer(GameType.byId(tag.getInt("playerGameType")));
            onUpdateAbilities();
        }
        if (tag.contains("SpawnX")) {
            respawnPosition = new BlockPos(tag.getInt("SpawnX"), tag.getInt("SpawnY"), tag.getInt("SpawnZ"));
            respawnDimension = ResourceKey.create(net.minecraft.core.registries.Registries.DIMENSION,
                net.minecraft.resources.ResourceLocation.parse(tag.getString("SpawnDimension")));
        }
    }

    @Override
    public void die(DamageSource source) {
        if (serverLevel().getGameRules().getBoolean(GameRules.RULE_SHOWDEATHMESSAGES)) {
            server.getPlayerList().broadcastSystemMessage(source.getLocalizedDeathMessage(this), false);
        }
        super.die(source);
    }
}
