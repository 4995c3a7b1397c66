/*
 * Registers each of the mod's block entity types in the built-in registry as its static field
 * initializes, pairing a constructor with the blocks it may attach to. The fields initialize top
 * to bottom, so registration follows their order. Every ModBlocks field named here is read during
 * that initialization. register triggers all of this by loading the class, then hands a set of the
 * types and two constructors to RegisteredContent.bindCommonBlockEntities.
 */
package com.brirerio.mod.registry;

import com.brirerio.mod.BrireRioCore;
import com.brirerio.mod.block.WheelBlockEntity;
import com.brirerio.mod.block.ammunition.PotionPayloadBlockEntity;
import com.brirerio.mod.block.ammunition.SpecialPayloadBlockEntity;
import com.brirerio.mod.block.garrison.WatchpostBlockEntity;
import com.brirerio.mod.block.machine.guillotine.GuillotineBlockEntity;
import com.brirerio.mod.block.storage.WickerBasketBlockEntity;
import com.brirerio.mod.block.workshop.MachineWorkshopBlockEntity;
import com.brirerio.mod.blockentity.machine.cannon.DecorativeFieldCannonBlockEntity;
import com.brirerio.mod.blockentity.machine.cannon.DecorativeFortressCannonBlockEntity;
import com.brirerio.mod.blockentity.machine.cannon.StationaryCannonBlockEntity;
import com.brirerio.mod.blockentity.machine.catapult.DecorativeCatapultBlockEntity;
import com.brirerio.mod.platform.RegisteredContent;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.entity.BlockEntityType;

public final class ModBlockEntities {
	/**
	 * build(null) passes no data-fixer type; the id "watchpost" under the mod namespace becomes
	 * this type's registry key.
	 */
	public static final BlockEntityType<WatchpostBlockEntity> WATCHPOST =
		Registry.register(
			BuiltInRegistries.BLOCK_ENTITY_TYPE,
			BrireRioCore.id("watchpost"),
			BlockEntityType.Builder.of(WatchpostBlockEntity::new, ModBlocks.WATCHPOST).build(null)
		);

	public static final BlockEntityType<MachineWorkshopBlockEntity> MACHINE_WORKSHOP =
		Registry.register(
			BuiltInRegistries.BLOCK_ENTITY_TYPE,
			BrireRioCore.id("machine_workshop"),
			BlockEntityType.Builder.of(MachineWorkshopBlockEntity::new, ModBlocks.MACHINE_WORKSHOP).build(null)
		);

	/**
	 * One type serves both the explosive and the fire payload blocks, so both create a
	 * SpecialPayloadBlockEntity.
	 */
	public static final BlockEntityType<SpecialPayloadBlockEntity> SPECIAL_PAYLOAD =
		Registry.register(
			BuiltInRegistries.BLOCK_ENTITY_TYPE,
			BrireRioCore.id("special_payload"),
			BlockEntityType.Builder.of(
				SpecialPayloadBlockEntity::new,
				ModBlocks.EXPLOSIVE_PAYLOAD,
				ModBlocks.FIRE_PAYLOAD
			).build(null)
		);

	public static final BlockEntityType<PotionPayloadBlockEntity> POTION_PAYLOAD =
		Registry.register(
			BuiltInRegistries.BLOCK_ENTITY_TYPE,
			BrireRioCore.id("potion_payload"),
			BlockEntityType.Builder.of(PotionPayloadBlockEntity::new, ModBlocks.POTION_PAYLOAD).build(null)
		);

	/**
	 * Both guillotine blocks share this single type.
	 */
	public static final BlockEntityType<GuillotineBlockEntity> GUILLOTINE =
		Registry.register(
			BuiltInRegistries.BLOCK_ENTITY_TYPE,
			BrireRioCore.id("guillotine"),
			BlockEntityType.Builder.of(GuillotineBlockEntity::new, ModBlocks.GUILLOTINE, ModBlocks.ROYAL_GUILLOTINE).build(null)
		);

	public static final BlockEntityType<StationaryCannonBlockEntity> STATIONARY_CANNON =
		Registry.register(
			BuiltInRegistries.BLOCK_ENTITY_TYPE,
			BrireRioCore.id("stationary_cannon"),
			BlockEntityType.Builder.of(StationaryCannonBlockEntity::new, ModBlocks.STATIONARY_CANNON).build(null)
		);

	public static final BlockEntityType<DecorativeFortressCannonBlockEntity> DECORATIVE_FORTRESS_CANNON =
		Registry.register(
			BuiltInRegistries.BLOCK_ENTITY_TYPE,
			BrireRioCore.id("decorative_fortress_cannon"),
			BlockEntityType.Builder.of(DecorativeFortressCannonBlockEntity::new, ModBlocks.DECORATIVE_FORTRESS_CANNON).build(null)
		);

	public static final BlockEntityType<DecorativeFieldCannonBlockEntity> DECORATIVE_FIELD_CANNON =
		Registry.register(
			BuiltInRegistries.BLOCK_ENTITY_TYPE,
			BrireRioCore.id("decorative_field_cannon"),
			BlockEntityType.Builder.of(DecorativeFieldCannonBlockEntity::new, ModBlocks.DECORATIVE_FIELD_CANNON).build(null)
		);

	public static final BlockEntityType<DecorativeCatapultBlockEntity> DECORATIVE_CATAPULT =
		Registry.register(
			BuiltInRegistries.BLOCK_ENTITY_TYPE,
			BrireRioCore.id("decorative_catapult"),
			BlockEntityType.Builder.of(DecorativeCatapultBlockEntity::new, ModBlocks.DECORATIVE_CATAPULT).build(null)
		);

	public static final BlockEntityType<WickerBasketBlockEntity> WICKER_BASKET =
		Registry.register(
			BuiltInRegistries.BLOCK_ENTITY_TYPE,
			BrireRioCore.id("wicker_basket"),
			BlockEntityType.Builder.of(WickerBasketBlockEntity::new, ModBlocks.WICKER_BASKET).build(null)
		);

	public static final BlockEntityType<WheelBlockEntity> WHEEL =
		Registry.register(
			BuiltInRegistries.BLOCK_ENTITY_TYPE,
			BrireRioCore.id("wheel"),
			BlockEntityType.Builder.of(WheelBlockEntity::new, ModBlocks.WHEEL).build(null)
		);

	/**
	 * Static holder, never instantiated.
	 */
	private ModBlockEntities() {
	}

	/**
	 * Calling this forces class initialization and with it every Registry.register above, before
	 * the binding call runs. The two trailing constructor references belong to the WICKER_BASKET
	 * and STATIONARY_CANNON types passed before them.
	 */
	public static void register() {
		RegisteredContent.bindCommonBlockEntities(
			WHEEL,
			SPECIAL_PAYLOAD,
			POTION_PAYLOAD,
			DECORATIVE_FORTRESS_CANNON,
			DECORATIVE_FIELD_CANNON,
			DECORATIVE_CATAPULT,
			GUILLOTINE,
			STATIONARY_CANNON,
			WICKER_BASKET,
			WickerBasketBlockEntity::new,
			StationaryCannonBlockEntity::new
		);
		// Logged only after the binding call has returned.
		BrireRioCore.LOGGER.info("Registering block entities for Medieval Machinery");
	}
}
