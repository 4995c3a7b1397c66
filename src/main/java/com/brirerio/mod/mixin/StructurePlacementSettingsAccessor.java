/*
 * A mixin invoker interface that lets code read a StructurePlacement's placement settings by
 * casting the placement to this interface.
 */
package com.brirerio.mod.mixin;

import java.util.Optional;

import net.minecraft.core.Vec3i;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacement;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(StructurePlacement.class)
public interface StructurePlacementSettingsAccessor {
    @Invoker("locateOffset")
    Vec3i mm$getLocateOffset();

    @Invoker("frequencyReductionMethod")
    StructurePlacement.FrequencyReductionMethod mm$getFrequencyReductionMethod();

    @Invoker("frequency")
    float mm$getFrequency();

    @Invoker("salt")
    int mm$getSalt();

    @Invoker("exclusionZone")
    Optional<StructurePlacement.ExclusionZone> mm$getExclusionZone();
}
