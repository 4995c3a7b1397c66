// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.level.chunk;

import java.util.HashSet;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** A 16-wide column of a level: a view on the level's blocks and block entities inside it. */
public abstract class ChunkAccess implements BlockGetter {
    protected final Level level;
    protected final ChunkPos chunkPos;

    protected ChunkAccess(Level level, ChunkPos chunkPos) {
        this.level = level;
        this.chunkPos = chunkPos;
    }

    public ChunkPos getPos() { return chunkPos; }

    /**
     * Not limited to this column, unlike the game's chunk, which reads only its own sections.
     */
    @Override
    public BlockState getBlockState(BlockPos pos) { return level.getBlockState(pos); }

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        return isInside(pos) ? level.getBlockEntity(pos) : null;
    }

    public Set<BlockPos> getBlockEntitiesPos() {
        Set<BlockPos> set = new HashSet<>();
        for (BlockEntity be : level.blockEntitiesIn(chunkPos)) set.add(be.getBlockPos());
        return set;
    }

    public LevelChunkSection[] getSections() {
        LevelChunkSection[] sections = new LevelChunkSection[getSectionsCount()];
        for (int i = 0; i < sections.length; i++) sections[i] = new LevelChunkSection(level, chunkPos, getMinSection() + i);
        return sections;
    }

    @Override
    public int getHeight() { return level.getHeight(); }

    @Override
    public int getMinBuildHeight() { return level.getMinBuildHeight(); }

    /**
     * Ignored here; the game's chunk records this flag so the chunk gets saved.
     */
    public void setUnsaved(boolean unsaved) { }

    public boolean isInside(BlockPos pos) { return pos.getX() >> 4 == chunkPos.x && pos.getZ() >> 4 == chunkPos.z; }
}
