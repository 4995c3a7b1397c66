// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.RandomState;

/** Chunk access of a server level: every chunk is present; region tickets are only recorded. */
public class ServerChunkCache {
    private final ServerLevel level;
    private final Map<Long, Set<Object>> tickets = new HashMap<>();
    private final RandomState randomState = new RandomState();
    private final ChunkGenerator generator;
    private ChunkGeneratorStructureState structureState;

    public ServerChunkCache(ServerLevel level) {
        this.level = level;
        this.generator = new ChunkGenerator.Flat(level);
    }

    public LevelChunk getChunkNow(int x, int z) { return level.getChunk(x, z); }

    public boolean hasChunk(int x, int z) { return true; }

    public <T> void addRegionTicket(TicketType<T> type, ChunkPos pos, int distance, T value) {
        tickets.computeIfAbsent(pos.toLong(), k -> new HashSet<>()).add(new Ticket(type, distance, value));
    }

    public <T> void removeRegionTicket(TicketType<T> type, ChunkPos pos, int distance, T value) {
        Set<Object> set = tickets.get(pos.toLong());
        if (set != null) {
            set.remove(new Ticket(type, distance, value));
            if (set.isEmpty()) tickets.remove(pos.toLong());
        }
    }

    public RandomState randomState() { return randomState; }

    public ChunkGenerator getGenerator() { return generator; }

    /** Made on first use (after the config is read, as when the game makes a level): the server's structure sets and the level seed. */
    public ChunkGeneratorStructureState getGeneratorState() {
        if (structureState == null) {
            List<Holder<StructureSet>> sets = new ArrayList<>(
                level.registryAccess().registryOrThrow(Registries.STRUCTURE_SET).holders().toList());
            structureState = new ChunkGeneratorStructureState(randomState, generator.getBiomeSource(),
                level.getSeed(), level.getSeed(), sets);
        }
        return structureState;
    }

    private record Ticket(TicketType<?> type, int distance, Object value) {}
}
