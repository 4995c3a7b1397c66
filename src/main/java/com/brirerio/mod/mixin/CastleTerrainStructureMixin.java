/*
 * Hooks two stages of structure generation and acts only when this structure is registered as
 * dragon_knight_small. Each generation point found is passed to the castle terrain selector. If
 * that yields nothing, the search runs again up to four more times, and a thread-local flag stops
 * those nested searches from retrying in turn. After a chunk's pieces are placed, the terrain
 * helper finishes that chunk.
 */
package com.brirerio.mod.mixin;

import com.brirerio.mod.BrireRioCore;
import com.brirerio.mod.npc.organization.DragonKnightCastleTerrain;

import java.util.Optional;

import net.minecraft.core.registries.Registries;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.pieces.PiecesContainer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Lets {@link DragonKnightCastleTerrain} vet the castle's generation point (retrying a few times
 * when it is rejected) and finish the terrain of each chunk after the pieces are placed.
 */
@Mixin(Structure.class)
public abstract class CastleTerrainStructureMixin {
    /**
     * Set only while the retry loop runs on this thread. Nested findValidGenerationPoint calls
     * return through this same hook, see the flag and skip retrying.
     */
    @Unique
    private static final ThreadLocal<Boolean> mm$retryingCastle = new ThreadLocal<>();
    @Unique
    private static final int mm$maxAlternateAttempts = 4;

    @Inject(method = "findValidGenerationPoint", at = @At("RETURN"), cancellable = true)
    private void mm$selectCastleTerrain(Structure.GenerationContext context,
            CallbackInfoReturnable<Optional<Structure.GenerationStub>> cir) {
        if (!BrireRioCore.id("dragon_knight_small")
                .equals(context.registryAccess().registryOrThrow(Registries.STRUCTURE)
                        .getKey((Structure) (Object) this))) {
            return;
        }
        // An empty result stays empty; otherwise select decides whether the position survives.
        Optional<Structure.GenerationStub> chosen = cir.getReturnValue()
                .flatMap(position -> DragonKnightCastleTerrain.select(context, position));
        if (chosen.isEmpty() && !Boolean.TRUE.equals(mm$retryingCastle.get())) {
            mm$retryingCastle.set(true);
            try {
                // Each retry re-enters this hook, so its result has already been through select.
                // The loop stops at the first non-empty one.
                for (int attempt = 0; attempt < mm$maxAlternateAttempts && chosen.isEmpty(); attempt++) {
                    chosen = ((Structure) (Object) this).findValidGenerationPoint(context);
                }
            } finally {
                // Removed in finally so an exception cannot leave the flag set and turn off
                // retries for later castles on this thread.
                mm$retryingCastle.remove();
            }
        }
        cir.setReturnValue(chosen);
    }

    @Inject(method = "afterPlace", at = @At("TAIL"))
    private void mm$finishCastleTerrain(WorldGenLevel level, StructureManager structureManager,
            ChunkGenerator generator, RandomSource random, BoundingBox generationBounds,
            ChunkPos chunkPos, PiecesContainer pieces, CallbackInfo ci) {
        // Same registry-key check as above, read through the level's registry access.
        if (!BrireRioCore.id("dragon_knight_small")
                .equals(level.registryAccess().registryOrThrow(Registries.STRUCTURE)
                        .getKey((Structure) (Object) this))) {
            return;
        }
        DragonKnightCastleTerrain.finishChunk(level, generator, generationBounds, pieces);
    }
}
