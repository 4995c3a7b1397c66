// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/**
 * The client's view of a level. Client and server share this process, so it reads the server
 * level's blocks, block entities and entities directly (always up to date); the client's own
 * player is this view's player in place of the server player.
 */
public class ClientLevel extends Level {
    private final ServerLevel source;
    private LocalPlayer localPlayer;

    public ClientLevel(ServerLevel source) {
        super(source.dimension(), true);
        this.source = source;
    }

    /** The server level this view reads. */
    public ServerLevel source() {
        return source;
    }

    public void setLocalPlayer(LocalPlayer player) {
        this.localPlayer = player;
    }

    @Override
    public RegistryAccess registryAccess() {
        return source.registryAccess();
    }

    @Override
    public RecipeManager getRecipeManager() {
        return source.getRecipeManager();
    }

    @Override
    public long getGameTime() {
        return source.getGameTime();
    }

    @Override
    public long getDayTime() {
        return source.getDayTime();
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        return source.getBlockState(pos);
    }

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        return source.getBlockEntity(pos);
    }

    private final java.util.Map<UUID, RemotePlayer> remotePlayers = new java.util.HashMap<>();

    /** Players are seen as client players: this client's LocalPlayer, the others as RemotePlayers. */
    private Entity local(Entity e) {
        if (e == null) return null;
        if (localPlayer != null && e.getUUID().equals(localPlayer.getUUID())) return localPlayer;
        if (e instanceof ServerPlayer sp) {
            RemotePlayer remote = remotePlayers.computeIfAbsent(sp.getUUID(), id -> new RemotePlayer(this, sp.getGameProfile()));
            remote.mirror(sp);
            remote.gameType = sp.gameMode.getGameModeForPlayer();
            return remote;
        }
        return e;
    }

    @Override
    public Entity getEntity(int id) {
        return local(source.getEntity(id));
    }

    @Override
    public Entity getEntity(UUID uuid) {
        return local(source.getEntity(uuid));
    }

    @Override
    public List<Entity> entityList() {
        List<Entity> list = new ArrayList<>();
        for (Entity e : source.entityList()) list.add(local(e));
        return list;
    }

    @Override
    public Iterable<Entity> getAllEntities() {
        return entityList();
    }

    @Override
    public List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> predicate) {
        List<Entity> list = new ArrayList<>();
        for (Entity e : source.getEntities((Entity) null, box, x -> true)) {
            Entity seen = local(e);
            if (seen != except && predicate.test(seen)) list.add(seen);
        }
        return list;
    }

    @Override
    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> predicate) {
        List<T> list = new ArrayList<>();
        for (Entity e : getEntities((Entity) null, box, x -> true)) {
            if (type.isInstance(e) && predicate.test(type.cast(e))) list.add(type.cast(e));
        }
        return list;
    }

    /** The players as the client sees them: its own LocalPlayer in place of its server player. */
    @Override
    public List<AbstractClientPlayer> players() {
        List<AbstractClientPlayer> list = new ArrayList<>();
        for (Player p : source.players()) {
            if (local(p) instanceof AbstractClientPlayer client) list.add(client);
        }
        remotePlayers.keySet().removeIf(id -> source.getPlayerByUUID(id) == null);
        return list;
    }

    /** The client adds no entities of its own to the shared world. */
    @Override
    public boolean addFreshEntity(Entity entity) {
        return false;
    }

    @Override
    public void destroyBlockProgress(int breakerId, BlockPos pos, int progress) {
        super.destroyBlockProgress(breakerId, pos, progress);
    }
}
