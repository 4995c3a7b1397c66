// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.level.chunk;

import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/** A 16x16x16 part of a chunk: a view on the level's blocks. */
public class LevelChunkSection {
    private final Level level;
    private final ChunkPos chunk;
    private final int sectionY;

    public LevelChunkSection(Level level, ChunkPos chunk, int sectionY) {
        this.level = level;
        this.chunk = chunk;
        this.sectionY = sectionY;
    }

    /** True when some state in this section matches (air counts when any block is unset). */
    public boolean maybeHas(Predicate<BlockState> predicate) {
        BlockState floor = level.floorStateIn(sectionY);
        if (floor != null && predicate.test(floor)) return true;
        int stored = 0;
        for (BlockPos pos : level.storedPositionsIn(chunk)) {
            if (pos.getY() >> 4 != sectionY) continue;
            stored++;
            if (predicate.test(level.getBlockState(pos))) return true;
        }
        return stored < 4096 && predicate.test(net.minecraft.world.level.block.Blocks.AIR.defaultBlockState());
    }
}
