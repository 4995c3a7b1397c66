/*
 * Keeps region tickets on the chunks an active raid needs, tracked per level and castle in ACTIVE
 * so that each ticket added can later be removed with the same type, level and chunk. `begin` and
 * `restore` seed a castle's entry. `tick` then rebuilds the wanted chunk set through `update`
 * every 20 server ticks for each tracked castle. `update` adds tickets only for newly wanted
 * chunks and removes them only for dropped ones. `release` drops one castle's tickets, and
 * `clearAll` drops every castle's tickets and resets the tick counter.
 */
package com.brirerio.mod.npc.organization;

import com.brirerio.mod.entity.cannon.FieldCannonEntity;
import com.brirerio.mod.npc.core.NpcRole;
import com.brirerio.mod.npc.entity.MedievalSoldierEntity;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;

/**
 * Keeps the chunks needed by an active dragon raid loaded: artillery and recovery
 * positions, the raiders themselves, their cannons and the path ahead of them.
 */
public final class DragonKnightRaidChunkService {
    /**
     * Add and remove calls both pass this distance, so a ticket added here can be removed later.
     * A distance of 2 gives ticket level 31 (33 minus the distance).
     */
    private static final int TICKET_LEVEL = 2;
    /**
     * Upper bound on chunks ticketed for one castle; each fill loop checks it before adding.
     */
    private static final int MAX_CHUNKS_PER_RAID = 32;
    /**
     * `update` runs only on every 20th call to `tick`.
     */
    private static final int UPDATE_TICKS = 20;
    /**
     * Each ticket's key is its own chunk, so tickets of this type are told apart and ordered by
     * the packed chunk coordinate.
     */
    private static final TicketType<ChunkPos> RAID_TICKET = TicketType.create(
            "medieval_machinery_dragon_raid", Comparator.comparingLong(ChunkPos::toLong));
    /**
     * Maps a level to castle ids and the chunks currently ticketed for each; it must match the
     * tickets actually held, or `release` would miss some or remove ones never added.
     */
    private static final Map<ServerLevel, Map<UUID, Set<ChunkPos>>> ACTIVE = new HashMap<>();
    private static int tickCounter;

    private DragonKnightRaidChunkService() {}

    /**
     * Runs `update` at once rather than waiting for the next 20-tick boundary of `tick`.
     */
    public static void begin(ServerLevel world, GarrisonData castle) { update(world, castle); }

    /**
     * Adds tickets for saved positions without any raider lookup, up to 32 chunks including any
     * already tracked; positions in a chunk already in the set add no second ticket.
     */
    static void restore(ServerLevel world, UUID castleId, List<BlockPos> positions) {
        // An empty list returns before any map entry is created, so nothing is tracked.
        if (positions.isEmpty()) return;
        Map<UUID, Set<ChunkPos>> raids = ACTIVE.computeIfAbsent(world, ignored -> new HashMap<>());
        Set<ChunkPos> tickets = raids.computeIfAbsent(castleId, ignored -> new HashSet<>());
        for (BlockPos position : positions) {
            if (tickets.size() >= MAX_CHUNKS_PER_RAID) break;
            ChunkPos chunk = new ChunkPos(position);
            if (tickets.add(chunk)) world.getChunkSource().addRegionTicket(RAID_TICKET, chunk, TICKET_LEVEL, chunk);
        }
    }

    public static void tick(MinecraftServer server) {
        // Counter values 1 to 19 return at once; value 20 runs the update, as do 40, 60 and so on.
        if (++tickCounter % UPDATE_TICKS != 0) return;
        for (ServerLevel world : server.getAllLevels()) {
            Map<UUID, Set<ChunkPos>> raids = ACTIVE.get(world);
            if (raids == null || raids.isEmpty()) continue;
            // Iterates over a copy because `release` removes keys from this map.
            for (UUID castleId : new ArrayList<>(raids.keySet())) {
                GarrisonData castle = GarrisonManager.get(world).get(castleId);
                // A castle that no longer exists or has no center loses all its tickets.
                if (castle == null || castle.getCenter() == null) release(world, castleId);
                else update(world, castle);
            }
        }
    }

    private static void update(ServerLevel world, GarrisonData castle) {
        DragonKnightRaidSchedule.recordCannonPositions(world, castle);
        // Cannoneers sort first, so under the 32-chunk cap their chunks and their cannons' chunks
        // are taken before other raiders'.
        List<MedievalSoldierEntity> raiders = DragonKnightRaidService.loadedRaiders(world, castle).stream()
                .sorted(Comparator.comparingInt(soldier -> soldier.getNpcRole() == NpcRole.CANNONEER ? 0 : 1))
                .toList();
        // The raid ends for chunk purposes only when no raider is loaded and no recovery positions
        // remain.
        if (raiders.isEmpty()
                && DragonKnightRaidSchedule.recoveryPositions(world, castle.getId()).isEmpty()) {
            release(world, castle.getId());
            return;
        }

        // Fill order sets priority under the cap: artillery positions first, then recovery
        // positions, then raiders.
        Set<ChunkPos> wanted = new HashSet<>();
        for (BlockPos cannon : DragonKnightRaidSchedule.artilleryPositions(world, castle.getId())) {
            if (wanted.size() >= MAX_CHUNKS_PER_RAID) break;
            wanted.add(new ChunkPos(cannon));
        }
        for (BlockPos position : DragonKnightRaidSchedule.recoveryPositions(world, castle.getId())) {
            if (wanted.size() >= MAX_CHUNKS_PER_RAID) break;
            wanted.add(new ChunkPos(position));
        }
        for (MedievalSoldierEntity raider : raiders) {
            // Dead raiders are skipped; once the cap is reached, every remaining raider is skipped
            // too.
            if (!raider.isAlive() || wanted.size() >= MAX_CHUNKS_PER_RAID) continue;
            wanted.add(raider.chunkPosition());
            if (raider.getNpcRole() == NpcRole.CANNONEER
                    && raider.brireRio$getAssignedMachineId() != null) {
                Entity assigned = world.getEntity(raider.brireRio$getAssignedMachineId());
                // Only an assigned entity that is a field cannon has its chunk kept.
                if (assigned instanceof FieldCannonEntity && wanted.size() < MAX_CHUNKS_PER_RAID) {
                    wanted.add(assigned.chunkPosition());
                }
            }
            BlockPos destination = raider.getCommandDestination();
            if (destination == null) continue;
            // Also keep the chunk up to 24 blocks ahead on the way to the destination.
            double dx = destination.getX() - raider.getX();
            double dz = destination.getZ() - raider.getZ();
            double length = Math.hypot(dx, dz);
            // The 0.01 floor avoids dividing by a near-zero length when the raider already stands
            // on its destination.
            if (length > 0.01 && wanted.size() < MAX_CHUNKS_PER_RAID) {
                wanted.add(new ChunkPos(BlockPos.containing(
                        raider.getX() + dx / length * Math.min(24.0, length),
                        raider.getY(),
                        raider.getZ() + dz / length * Math.min(24.0, length))));
            }
        }
        Map<UUID, Set<ChunkPos>> worldRaids = ACTIVE.computeIfAbsent(world, ignored -> new HashMap<>());
        // A castle seen for the first time has no previous chunks, so every wanted chunk gets a
        // ticket.
        Set<ChunkPos> previous = worldRaids.getOrDefault(castle.getId(), Set.of());
        // New tickets are added before old ones are removed, so a chunk in both sets stays
        // ticketed throughout.
        for (ChunkPos pos : wanted) {
            if (!previous.contains(pos)) world.getChunkSource().addRegionTicket(RAID_TICKET, pos, TICKET_LEVEL, pos);
        }
        for (ChunkPos pos : previous) {
            if (!wanted.contains(pos)) world.getChunkSource().removeRegionTicket(RAID_TICKET, pos, TICKET_LEVEL, pos);
        }
        // The new set fully replaces the old one as the record of held tickets.
        worldRaids.put(castle.getId(), wanted);
    }

    public static void release(ServerLevel world, UUID castleId) {
        Map<UUID, Set<ChunkPos>> raids = ACTIVE.get(world);
        if (raids == null) return;
        Set<ChunkPos> positions = raids.remove(castleId);
        if (positions != null) {
            for (ChunkPos pos : positions) {
                // Removal passes the same type, level and key used when the ticket was added.
                world.getChunkSource().removeRegionTicket(RAID_TICKET, pos, TICKET_LEVEL, pos);
            }
        }
        // Dropping an empty level entry lets `tick` skip that level.
        if (raids.isEmpty()) ACTIVE.remove(world);
    }

    public static void clearAll() {
        for (Map.Entry<ServerLevel, Map<UUID, Set<ChunkPos>>> entry : new ArrayList<>(ACTIVE.entrySet())) {
            // Copies both key sets because `release` removes entries from the inner and outer
            // maps.
            for (UUID castleId : new ArrayList<>(entry.getValue().keySet())) release(entry.getKey(), castleId);
        }
        tickCounter = 0;
    }

    public static int ticketCount(ServerLevel world, UUID castleId) {
        // Returns 0 for an unknown level or castle.
        return ACTIVE.getOrDefault(world, Map.of()).getOrDefault(castleId, Set.of()).size();
    }
}
