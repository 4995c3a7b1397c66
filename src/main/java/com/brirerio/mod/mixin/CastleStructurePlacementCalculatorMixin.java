/*
 * Runs after the world generator's structure state is built and rewrites its structure-set list
 * around the castle set. Other sets pass through unchanged and in order. The castle set is dropped
 * when disabled. It is kept as is when its random-spread placement already matches, rebuilt with
 * the configured spacing when it does not, and kept with a warning when its placement is another
 * kind. The field is then replaced with an immutable copy and the settings are logged.
 */
package com.brirerio.mod.mixin;

import com.brirerio.mod.BrireRioCore;
import com.brirerio.mod.config.BrireRioConfig;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Applies the configured castle spacing (separation = spacing / 2) to the castle structure set,
 * or drops the set entirely when castles are disabled.
 */
@Mixin(ChunkGeneratorStructureState.class)
public abstract class CastleStructurePlacementCalculatorMixin {
    /**
     * Shadowed as mutable so the injected code can assign a new list to this final field.
     */
    @Shadow
    @Final
    @Mutable
    private List<Holder<StructureSet>> possibleStructureSets;

    @Inject(method = "<init>", at = @At("RETURN"))
    private void mm$configureCastles(RandomState noiseConfig, BiomeSource biomeSource,
            long structureSeed, long concentricRingSeed,
            List<Holder<StructureSet>> original, CallbackInfo ci) {
        ResourceLocation castleSetId = BrireRioCore.id("dragon_knight_castles");
        // Worlds without the castle set return here, leaving the list and the log untouched.
        if (original.stream().noneMatch(entry -> entry.is(castleSetId))) {
            return;
        }

        BrireRioConfig config = BrireRioConfig.get();
        boolean enabled = config.dragonKnightCastlesEnabled;
        // Clamps the config to 16..256 chunks. For example, 40 stays 40 with separation 20, 8
        // becomes 16 with separation 8, and 300 becomes 256 with separation 128.
        int spacing = Math.max(16, Math.min(256, config.dragonKnightCastleSpacingChunks));
        int separation = spacing / 2;

        ArrayList<Holder<StructureSet>> updated = new ArrayList<>(original.size());
        for (Holder<StructureSet> entry : original) {
            if (!entry.is(castleSetId)) {
                updated.add(entry);
                continue;
            }
            if (!enabled) {
                continue;
            }
            StructureSet set = entry.value();
            if (set.placement() instanceof RandomSpreadStructurePlacement spread) {
                // The original holder is reused when nothing would change.
                if (spacing == spread.spacing() && separation == spread.separation()) {
                    updated.add(entry);
                    continue;
                }
                // Copies locate offset, frequency settings, salt and exclusion zone through the
                // accessor, so only spacing and separation differ from the original placement.
                StructurePlacementSettingsAccessor settings = (StructurePlacementSettingsAccessor) spread;
                RandomSpreadStructurePlacement placement = new RandomSpreadStructurePlacement(
                        settings.mm$getLocateOffset(),
                        settings.mm$getFrequencyReductionMethod(),
                        settings.mm$getFrequency(),
                        settings.mm$getSalt(),
                        settings.mm$getExclusionZone(),
                        spacing,
                        separation,
                        spread.spreadType());
                // The rebuilt set is wrapped as a direct holder rather than a registry reference.
                updated.add(Holder.direct(new StructureSet(set.structures(), placement)));
            } else {
                BrireRioCore.LOGGER.warn(
                        "Castle spacing config requires random_spread; keeping custom placement");
                updated.add(entry);
            }
        }
        this.possibleStructureSets = List.copyOf(updated);
        BrireRioCore.LOGGER.info(
                "Castle worldgen: enabled={}, spacing={} chunks, separation={} chunks",
                enabled, spacing, separation);
    }
}
