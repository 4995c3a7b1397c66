/*
 * Moves castle template pieces to a fitting height and reshapes the ground around them during
 * world generation. select takes a generation stub holding a single pool piece whose footprint
 * matches the castle template: 35 by 43, optionally with a 6-block margin on every side. It
 * samples natural ground on a grid, rejects water, steep or out-of-range sites, picks a floor
 * through CastleTerrainPolicy, and shifts the piece so its origin lies two blocks below that
 * floor. finishChunk walks a chunk's placed castle pieces: it props up the footprint with support,
 * blends the margin ring and paves the entrance approach. It picks columns by the chunk's bounding
 * box. at and ground are the shared helpers that map template-local coordinates and read
 * noise-based heights.
 */
package com.brirerio.mod.npc.organization;

import com.brirerio.mod.BrireRioCore;
import com.mojang.datafixers.util.Either;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.PoolElementStructurePiece;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.pieces.PiecesContainer;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePiecesBuilder;

public final class DragonKnightCastleTerrain {
    private DragonKnightCastleTerrain() {
    }

    // Returns the margin around the castle plot, or -1 if the piece is not a castle template.
    private static int margin(PoolElementStructurePiece piece) {
        BoundingBox box = piece.getBoundingBox();
        int x = box.maxX() - box.minX() + 1;
        int z = box.maxZ() - box.minZ() + 1;
        int m = 6;
        int width = 35;
        int depth = 43;
        // A footprint of 47 by 55 (35 + 12 by 43 + 12) in either orientation has the margin, and
        // 35 by 43 has none. Any other size, such as 40 by 40, is not a castle.
        if ((x == width + 2 * m && z == depth + 2 * m) || (z == width + 2 * m && x == depth + 2 * m)) return m;
        if ((x == width && z == depth) || (z == width && x == depth)) return 0;
        return -1;
    }

    private static BlockPos at(PoolElementStructurePiece piece, int x, int y, int z) {
        // Maps template-local coordinates to world coordinates by skipping the margin, rotating
        // with the piece and offsetting from its position. A margin of -1 counts as 0. With margin
        // 6 and no rotation, local (17, 0, 42) becomes position plus (23, 0, 48).
        int m = Math.max(0, margin(piece));
        return piece.getPosition().offset(new BlockPos(x + m, y, z + m).rotate(piece.getRotation()));
    }

    // Natural ground height, or Integer.MIN_VALUE when the column is under water.
    private static int ground(ChunkGenerator generator, LevelHeightAccessor world, RandomState noise, BlockPos p) {
        int surface = generator.getBaseHeight(p.getX(), p.getZ(), Heightmap.Types.WORLD_SURFACE_WG, world, noise);
        int bottom = generator.getBaseHeight(p.getX(), p.getZ(), Heightmap.Types.OCEAN_FLOOR_WG, world, noise);
        // The two heightmaps come from generator noise, not placed blocks. They differ where water
        // lies above the floor, so equal values mean a dry column.
        return surface == bottom ? surface : Integer.MIN_VALUE;
    }

    public static Optional<Structure.GenerationStub> select(
        Structure.GenerationContext context,
        Structure.GenerationStub original
    ) {
        StructurePiecesBuilder collector = original.getPiecesBuilder();
        List<StructurePiece> pieces = collector.build().pieces();
        // Anything other than exactly one castle-sized pool piece is passed through unchanged.
        if (pieces.size() != 1 || !(pieces.get(0) instanceof PoolElementStructurePiece piece)
            || margin(piece) < 0) {
            return Optional.of(new Structure.GenerationStub(original.position(), Either.right(collector)));
        }

        ChunkGenerator generator = context.chunkGenerator();
        LevelHeightAccessor world = context.heightAccessor();
        RandomState noise = context.randomState();
        // A 7 by 7 grid covers the 35-wide, 37-deep body. Any water column, or a height spread
        // above 12 such as 60 and 73, rejects the site.
        int[] xs = {0, 6, 12, 17, 22, 28, 34};
        int[] zs = {0, 6, 12, 18, 24, 30, 36};
        ArrayList<Integer> heights = new ArrayList<>();
        int min = Integer.MAX_VALUE;
        int max = Integer.MIN_VALUE;
        for (int x : xs) {
            for (int z : zs) {
                int y = ground(generator, world, noise, at(piece, x, 0, z));
                if (y == Integer.MIN_VALUE) return Optional.empty();
                heights.add(y);
                min = Math.min(min, y);
                max = Math.max(max, y);
                if (max - min > 12) return Optional.empty();
            }
        }
        // Natural ground at local (17, 42), the outer end of the entrance. It feeds the floor
        // choice and is the target of the approach slope.
        int end = ground(generator, world, noise, at(piece, 17, 0, 42));
        if (end == Integer.MIN_VALUE) return Optional.empty();
        int floor = CastleTerrainPolicy.chooseFloor(heights.stream().mapToInt(Integer::intValue).toArray(), end);
        // The floor must leave room both ways. floor minus 10 (origin two below, plus 8) must not
        // drop under the minimum build height, and floor plus 24 must stay below the maximum. With
        // a minimum of -64, the floor must be at least -54.
        if (floor == Integer.MIN_VALUE
            || floor - 2 - 8 < world.getMinBuildHeight()
            || floor + 24 >= world.getMaxBuildHeight()) return Optional.empty();

        // The natural ground along the entrance approach must stay close to the planned path.
        for (int z = 37; z <= 43; z++) {
            // Checks three lines, x 15, 17 and 19, over z 37 to 43 against the slope step z - 36,
            // which runs 1 to 7. Ground may sit up to 6 above or 8 below the plan. On the last two
            // rows it must also lie within 1 of end on the centre line, or within 2 on the side
            // lines.
            for (int x : new int[] {15, 17, 19}) {
                int h = ground(generator, world, noise, at(piece, x, 0, z));
                int planned = CastleTerrainPolicy.approachFloor(floor, end, z - 36);
                if (h == Integer.MIN_VALUE
                    || h - planned > 6
                    || planned - h > 8
                    || (z >= 42 && Math.abs(h - end) > (x == 17 ? 1 : 2))) return Optional.empty();
            }
        }

        // Puts the piece origin at floor - 2. For example, floor 70 with origin y 64 gives dy 6,
        // and the stub position moves by the same dy.
        int dy = floor - 2 - piece.getPosition().getY();
        piece.move(0, dy, 0);
        BrireRioCore.LOGGER.debug(
            "Castle terrain accepted at {}, floor={}, entrance end={}, shift={}",
            piece.getPosition(), floor, end, dy
        );
        return Optional.of(
            new Structure.GenerationStub(original.position().offset(0, dy, 0), Either.right(collector))
        );
    }

    public static void finishChunk(
        WorldGenLevel world,
        ChunkGenerator generator,
        BoundingBox chunkBox,
        PiecesContainer list
    ) {
        // For each castle piece in the chunk, every footprint column gets support under it. The
        // two outer rows on each side use cobblestone, inner columns use dirt. Desert grass on the
        // outermost ring becomes sand over sandstone.
        for (StructurePiece entry : list.pieces()) {
            if (!(entry instanceof PoolElementStructurePiece piece) || margin(piece) < 0) continue;
            // base + 2 is the floor height, matching select placing the origin two blocks below
            // the floor.
            int base = piece.getPosition().getY();
            for (int x = 0; x < 35; x++) {
                for (int z = 0; z < 37; z++) {
                    BlockPos p = at(piece, x, 0, z);
                    if (!chunkBox.isInside(p)) continue;
                    boolean rim = x < 2
                        || x >= 33
                        || z < 2
                        || z >= 35;
                    support(world, p.below(), rim);
                    if (x == 0 || x == 34
                        || z == 0 || z == 36) {
                        BlockPos surface = p.above();
                        if (world.getBlockState(surface).is(Blocks.GRASS_BLOCK)
                            && world.getBiome(surface).is(Biomes.DESERT)) {
                            world.setBlock(p, Blocks.SANDSTONE.defaultBlockState(), Block.UPDATE_CLIENTS);
                            world.setBlock(surface, Blocks.SAND.defaultBlockState(), Block.UPDATE_CLIENTS);
                        }
                    }
                }
            }

            // Blend the margin ring into the surrounding terrain.
            if (margin(piece) > 0) blendSurroundings(world, generator, chunkBox, piece, base + 2);

            // Pave the entrance approach from the castle floor to the natural ground.
            int end = ground(
                generator,
                world,
                world.getLevel().getChunkSource().randomState(),
                at(piece, 17, 0, 42)
            );
            // end is recomputed from the level's noise because select stores nothing. If it lies
            // more than 6 blocks from the floor, the approach is left unpaved.
            if (end == Integer.MIN_VALUE || Math.abs(end - (base + 2)) > 6) continue;
            // Paves a 5-wide strip, x 15 to 19, over z 36 to 42, one block below each slope step.
            // Blocks where (x + z) % 4 == 0 are stone bricks, such as x 16, z 36 since 52 % 4 is
            // 0; the rest are polished andesite.
            for (int z = 36; z <= 42; z++) {
                for (int x = 15; x <= 19; x++) {
                    int y = CastleTerrainPolicy.approachFloor(base + 2, end, z - 36) - 1;
                    BlockPos p = at(piece, x, y - base, z);
                    if (!chunkBox.isInside(p)) continue;
                    // At z 36 the old surface is taken as just above the path; elsewhere the
                    // heightmap is read. Columns whose surface rises more than 8 above the paving
                    // block are left alone instead of being dug out.
                    int oldSurface = z == 36
                        ? y + 1
                        : world.getHeight(Heightmap.Types.WORLD_SURFACE_WG, p.getX(), p.getZ());
                    if (z == 36 || oldSurface <= y + 1 + 6 + 1) {
                        // Clears at least three blocks of headroom above the path, or up to the
                        // old surface if that is higher.
                        for (int cy = y + 1; cy < Math.max(y + 4, oldSurface); cy++) {
                            BlockPos clear = new BlockPos(p.getX(), cy, p.getZ());
                            if (chunkBox.isInside(clear)) world.setBlock(clear, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
                        }
                        world.setBlock(
                            p,
                            (((x + z) % 4 == 0) ? Blocks.STONE_BRICKS : Blocks.POLISHED_ANDESITE).defaultBlockState(),
                            Block.UPDATE_CLIENTS
                        );
                        // The paving is propped with cobblestone, like the rim.
                        support(world, p.below(), true);
                    }
                }
            }
        }
    }

    /**
     * Walks the 6-block ring around the template's 35 by 43 rectangle. distance is the Chebyshev
     * distance from the 35 by 37 body, so x -3, z 10 gives 3.
     */
    private static void blendSurroundings(
        WorldGenLevel world,
        ChunkGenerator generator,
        BoundingBox chunkBox,
        PoolElementStructurePiece piece,
        int floor
    ) {
        int m = 6;
        RandomState noise = world.getLevel().getChunkSource().randomState();
        int end = ground(generator, world, noise, at(piece, 17, 0, 42));
        for (int x = -m; x < 35 + m; x++) {
            for (int z = -m; z < 43 + m; z++) {
                int dx = Math.max(0, Math.max(-x, x - 34));
                int dz = Math.max(0, Math.max(-z, z - 36));
                int distance = Math.max(dx, dz);
                int edge = floor;

                // Leave the entrance approach itself untouched.
                boolean portal = z >= 36 && z <= 42 && x >= 15 && x <= 19;
                if (portal) continue;
                // South of the body, when the entrance strip is nearer than the body, that
                // distance wins and the target height follows the approach slope instead of the
                // flat floor.
                if (z > 36 && end != Integer.MIN_VALUE) {
                    int gateDistance = Math.max(
                        Math.max(0, Math.max(15 - x, x - 19)),
                        Math.max(0, z - 42)
                    );
                    if (gateDistance < distance) {
                        distance = gateDistance;
                        edge = CastleTerrainPolicy.approachFloor(floor, end, z - 36);
                    }
                }
                // Distance 0 lies inside the body and distance 6 or more lies outside the ring;
                // both are skipped.
                if (distance <= 0 || distance >= m) continue;

                BlockPos column = at(piece, x, 0, z);
                if (!chunkBox.isInside(column)) continue;
                int natural = ground(generator, world, noise, column);
                // Skips water columns and ground more than 12 from the edge height. blendFloor
                // then picks the height for this ring distance, and columns it leaves unchanged
                // are skipped.
                if (natural == Integer.MIN_VALUE
                    || Math.abs(natural - edge) > 12) continue;
                int planned = CastleTerrainPolicy.blendFloor(edge, natural, distance);
                if (planned == natural) continue;

                // Columns whose current surface differs by more than 2 from the noise height are
                // left untouched.
                int actual = world.getHeight(Heightmap.Types.WORLD_SURFACE_WG, column.getX(), column.getZ());
                if (actual > natural + 2
                    || actual < natural - 2) continue;

                // The new top block sits at planned - 1. Air is cleared above it up to the old
                // surface, fill is laid below it when the ground rises, and the top becomes grass,
                // or sand over sandstone in deserts, propped with dirt.
                int top = planned - 1;
                for (int y = planned; y < actual; y++) {
                    world.setBlock(new BlockPos(column.getX(), y, column.getZ()), Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
                }
                BlockPos surface = new BlockPos(column.getX(), top, column.getZ());
                boolean desert = world.getBiome(surface).is(Biomes.DESERT);
                Block fill = desert ? Blocks.SANDSTONE : Blocks.DIRT;
                for (int y = Math.min(actual - 1, top); y < top; y++) {
                    world.setBlock(new BlockPos(column.getX(), y, column.getZ()), fill.defaultBlockState(), Block.UPDATE_CLIENTS);
                }
                if (desert) world.setBlock(surface.below(), fill.defaultBlockState(), Block.UPDATE_CLIENTS);
                world.setBlock(
                    surface,
                    (desert ? Blocks.SAND : Blocks.GRASS_BLOCK).defaultBlockState(),
                    Block.UPDATE_CLIENTS
                );
                support(world, surface.below(), false);
            }
        }
    }

    // Fills the air below a block downwards until solid ground is reached.
    private static void support(WorldGenLevel world, BlockPos start, boolean rim) {
        // Walks down at most 10 blocks from start and stops at the first redstone-conducting block
        // or below the build limit. Rim supports use cobblestone, switching to mossy cobblestone
        // at the top block where (x * 31 + z) mod 5 is 0; other supports use dirt.
        for (int i = 0; i < 10; i++) {
            BlockPos p = start.below(i);
            if (p.getY() < world.getMinBuildHeight() || world.getBlockState(p).isRedstoneConductor(world, p)) break;
            Block block = rim
                ? ((i == 0 && Math.floorMod(p.getX() * 31 + p.getZ(), 5) == 0) ? Blocks.MOSSY_COBBLESTONE : Blocks.COBBLESTONE)
                : Blocks.DIRT;
            world.setBlock(p, block.defaultBlockState(), Block.UPDATE_CLIENTS);
        }
    }
}
