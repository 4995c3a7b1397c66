// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.commands.arguments.selector;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** A parsed target: a player name, a UUID or an @-selector with its filters; resolved against a source. */
public class EntitySelector {
    /**
     * The sort order is a plain enum in this stub, while in Minecraft it is a sorting function
     * over the origin and the result list, chosen by the parser.
     */
    public enum Order {
        ARBITRARY, NEAREST, FURTHEST, RANDOM
    }

    private final int maxResults;
    private final boolean includesEntities;
    private final boolean worldLimited;
    private final Predicate<Entity> predicate;
    private final Double minDistance;
    private final Double maxDistance;
    private final Order order;
    private final boolean currentEntity;
    private final String playerName;
    private final UUID entityUUID;
    private final EntityType<?> type;
    private final boolean usesSelector;

    public EntitySelector(int maxResults, boolean includesEntities, boolean worldLimited, Predicate<Entity> predicate,
            Double minDistance, Double maxDistance, Order order, boolean currentEntity, String playerName,
            UUID entityUUID, EntityType<?> type, boolean usesSelector) {
        this.maxResults = maxResults;
        this.includesEntities = includesEntities;
        this.worldLimited = worldLimited;
        this.predicate = predicate;
        this.minDistance = minDistance;
        this.maxDistance = maxDistance;
        this.order = order;
        this.currentEntity = currentEntity;
        this.playerName = playerName;
        this.entityUUID = entityUUID;
        this.type = type;
        this.usesSelector = usesSelector;
    }

    public int getMaxResults() {
        return maxResults;
    }

    public boolean includesEntities() {
        return includesEntities;
    }

    public boolean isSelfSelector() {
        return currentEntity;
    }

    private void checkPermissions(CommandSourceStack source) throws CommandSyntaxException {
        if (usesSelector && !source.hasPermission(2)) {
            throw EntityArgument.ERROR_SELECTORS_NOT_ALLOWED.create();
        }
    }

    public Entity findSingleEntity(CommandSourceStack source) throws CommandSyntaxException {
        checkPermissions(source);
        List<? extends Entity> entities = findEntities(source);
        if (entities.isEmpty()) {
            throw EntityArgument.NO_ENTITIES_FOUND.create();
        }
        if (entities.size() > 1) {
            throw EntityArgument.ERROR_NOT_SINGLE_ENTITY.create();
        }
        return entities.get(0);
    }

    public List<? extends Entity> findEntities(CommandSourceStack source) throws CommandSyntaxException {
        checkPermissions(source);
        if (!includesEntities) {
            return findPlayers(source);
        }
        if (playerName != null) {
            ServerPlayer player = source.getServer().getPlayerList().getPlayerByName(playerName);
            return player == null ? List.of() : List.of(player);
        }
        if (entityUUID != null) {
            for (ServerLevel level : source.getServer().getAllLevels()) {
                Entity entity = level.getEntity(entityUUID);
                if (entity != null) {
                    return List.of(entity);
                }
            }
            return List.of();
        }
        Vec3 origin = source.getPosition();
        if (currentEntity) {
            Entity self = source.getEntity();
            return self != null && test(self, origin) ? List.of(self) : List.of();
        }
        List<Entity> found = new ArrayList<>();
        Iterable<ServerLevel> levels = worldLimited ? List.of(source.getLevel()) : source.getServer().getAllLevels();
        for (ServerLevel level : levels) {
            AABB everywhere = new AABB(-3.0E7, -3.0E7, -3.0E7, 3.0E7, 3.0E7, 3.0E7);
            for (Entity entity : level.getEntitiesOfClass(Entity.class, everywhere, e -> true)) {
                if (test(entity, origin)) {
                    found.add(entity);
                }
            }
        }
        return sortAndLimit(origin, found);
    }

    public ServerPlayer findSinglePlayer(CommandSourceStack source) throws CommandSyntaxException {
        checkPermissions(source);
        List<ServerPlayer> players = findPlayers(source);
        if (players.size() != 1) {
            throw EntityArgument.NO_PLAYERS_FOUND.create();
        }
        return players.get(0);
    }

    public List<ServerPlayer> findPlayers(CommandSourceStack source) throws CommandSyntaxException {
        checkPermissions(source);
        if (playerName != null) {
            ServerPlayer player = source.getServer().getPlayerList().getPlayerByName(playerName);
            return player == null ? List.of() : List.of(player);
        }
        if (entityUUID != null) {
            ServerPlayer player = source.getServer().getPlayerList().getPlayer(entityUUID);
            return player == null ? List.of() : List.of(player);
        }
        Vec3 origin = source.getPosition();
        if (currentEntity) {
            return source.getEntity() instanceof ServerPlayer self && test(self, origin) ? List.of(self) : List.of();
        }
        List<ServerPlayer> found = new ArrayList<>();
        for (ServerPlayer player : source.getServer().getPlayerList().getPlayers()) {
            if ((!worldLimited || player.level() == source.getLevel()) && test(player, origin)) {
                found.add(player);
            }
        }
        return sortAndLimit(origin, found);
    }

    private boolean test(Entity entity, Vec3 origin) {
        if (!entity.isAlive()) {
            return false;
        }
        if (type != null && entity.getType() != type) {
            return false;
        }
        double distance = Math.sqrt(entity.distanceToSqr(origin));
        if (minDistance != null && distance < minDistance || maxDistance != null && distance > maxDistance) {
            return false;
        }
        return predicate.test(entity);
    }

    private <T extends Entity> List<T> sortAndLimit(Vec3 origin, List<T> entities) {
        switch (order) {
            case NEAREST -> entities.sort(Comparator.comparingDouble(e -> e.distanceToSqr(origin)));
            case FURTHEST -> entities.sort(Comparator.comparingDouble((T e) -> e.distanceToSqr(origin)).reversed());
            case RANDOM -> Collections.shuffle(entities);
            case ARBITRARY -> {
            }
        }
        return entities.size() > maxResults ? new ArrayList<>(entities.subList(0, maxResults)) : entities;
    }
}
