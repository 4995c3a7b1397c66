/*
 * Registers three point-of-interest types, each matching every block state of one mod block, and
 * three villager professions whose job-site predicates accept only the matching POI key.
 * registerPois fills the POI fields and registerProfessions fills the profession fields; both stay
 * null until their method runs. The professions are what ModVillagerTradeDefinitions receives, and
 * the executioner is also handed to RegisteredContent.
 */
package com.brirerio.mod.registry;

import com.google.common.collect.ImmutableSet;
import com.brirerio.mod.BrireRioCore;
import com.brirerio.mod.platform.RegisteredContent;

import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.ai.village.poi.PoiType;
import net.minecraft.world.entity.npc.VillagerProfession;

public final class ModVillagers {
	public static final ResourceKey<PoiType> GUILLOTINE_POI_KEY =
		ResourceKey.create(Registries.POINT_OF_INTEREST_TYPE, BrireRioCore.id("guillotine"));
	public static final ResourceKey<PoiType> MACHINE_WORKSHOP_POI_KEY =
		ResourceKey.create(Registries.POINT_OF_INTEREST_TYPE, BrireRioCore.id("machine_workshop"));
	public static final ResourceKey<PoiType> ROYAL_SMELTER_POI_KEY =
		ResourceKey.create(Registries.POINT_OF_INTEREST_TYPE, BrireRioCore.id("royal_smelter"));

	public static PoiType GUILLOTINE_POI;
	public static PoiType MACHINE_WORKSHOP_POI;
	public static PoiType ROYAL_SMELTER_POI;

	public static VillagerProfession EXECUTIONER;
	public static VillagerProfession MACHINE_ENGINEER;
	public static VillagerProfession ROYAL_ARMORER;

	private ModVillagers() {
	}

	/**
	 * PoiType arguments 1, 1 are max tickets and valid range, so one villager can claim each
	 * block.
	 */
	public static void registerPois() {
		GUILLOTINE_POI = Registry.register(
			BuiltInRegistries.POINT_OF_INTEREST_TYPE,
			BrireRioCore.id("guillotine"),
			new PoiType(Set.copyOf(ModBlocks.GUILLOTINE.getStateDefinition().getPossibleStates()), 1, 1)
		);
		MACHINE_WORKSHOP_POI = Registry.register(
			BuiltInRegistries.POINT_OF_INTEREST_TYPE,
			BrireRioCore.id("machine_workshop"),
			new PoiType(Set.copyOf(ModBlocks.MACHINE_WORKSHOP.getStateDefinition().getPossibleStates()), 1, 1)
		);
		ROYAL_SMELTER_POI = Registry.register(
			BuiltInRegistries.POINT_OF_INTEREST_TYPE,
			BrireRioCore.id("royal_smelter"),
			new PoiType(Set.copyOf(ModBlocks.ROYAL_SMELTER.getStateDefinition().getPossibleStates()), 1, 1)
		);
	}

	/**
	 * Null-safe test that a job-site holder carries the given POI key.
	 */
	private static boolean poi(Holder<PoiType> e, ResourceKey<PoiType> k) {
		return e != null && e.is(k);
	}

	public static void registerProfessions() {
		EXECUTIONER =
			reg("executioner", GUILLOTINE_POI_KEY, SoundEvents.CHAIN_PLACE);
		MACHINE_ENGINEER =
			reg("machine_engineer", MACHINE_WORKSHOP_POI_KEY, SoundEvents.ANVIL_USE);
		ROYAL_ARMORER =
			reg("royal_armorer", ROYAL_SMELTER_POI_KEY, SoundEvents.BLASTFURNACE_FIRE_CRACKLE);
		// Runs after EXECUTIONER is assigned; calling it earlier would pass null.
		RegisteredContent.bindExecutionerProfession(EXECUTIONER);
	}

	/**
	 * The same predicate serves as both held and acquirable job site, requested items and
	 * secondary POI blocks are empty, and the sound plays while the villager works.
	 */
	private static VillagerProfession reg(String id, ResourceKey<PoiType> k, SoundEvent sound) {
		return Registry.register(BuiltInRegistries.VILLAGER_PROFESSION, BrireRioCore.id(id),
			new VillagerProfession(id, e -> poi(e, k), e -> poi(e, k), ImmutableSet.of(),
				ImmutableSet.of(), sound));
	}
}
