/*
 * Builds the merchant trade listings for the executioner, machine engineer and royal armorer
 * professions and passes each level's listings to a caller-supplied Registrar. Executioner and
 * machine engineer levels get fixed offers, plus one randomly chosen offer at engineer level 5.
 * The royal armorer borrows the vanilla armorer's listings level by level and wraps each one so
 * that, at offer time, diamond helmet, chestplate, leggings and boots are swapped for order armor
 * made from a sigil stamped with the kingdom binding of the villager's royal smelter job site.
 * Each listing is a lambda that builds its offer only when the game asks for one.
 */
package com.brirerio.mod.registry;

import com.brirerio.mod.item.MedievalArmorItem;
import com.brirerio.mod.item.OrderSigilItem;
import com.brirerio.mod.npc.organization.RoyalSmelterBindingState;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;

import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

import net.minecraft.core.GlobalPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.npc.VillagerProfession;
import net.minecraft.world.entity.npc.VillagerTrades;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.trading.ItemCost;
import net.minecraft.world.item.trading.MerchantOffer;

/**
 * Pure merchant trade definitions for the mod-owned professions.
 */
public final class ModVillagerTradeDefinitions {
	private ModVillagerTradeDefinitions() {
	}

	@FunctionalInterface
	public interface Registrar {
		/**
		 * Receives one profession and level with a consumer that fills that level's listing list,
		 * so where the listings end up is left to the implementation.
		 */
		void register(VillagerProfession profession, int level, Consumer<List<VillagerTrades.ItemListing>> listings);
	}

	/**
	 * Royal armorer levels are registered first, and only for levels the vanilla armorer defines;
	 * then each executioner and machine engineer level from 1 to 5 adds its own listings.
	 */
	public static void register(
		final VillagerProfession executioner,
		final VillagerProfession machineEngineer,
		final VillagerProfession royalArmorer,
		final Registrar registrar
	) {
		registerRoyalArmorerTrades(royalArmorer, registrar);

		registrar.register(executioner, 1, factories -> {
			// MerchantOffer arguments after cost and result are max uses, villager xp and price
			// multiplier: here 12 coal buys 1 emerald, up to 16 times, for 2 xp.
			factories.add((entity, random) -> new MerchantOffer(
				new ItemCost(Items.COAL, 12),
				new ItemStack(Items.EMERALD, 1),
				16,
				2,
				0.05f
			));
			factories.add((entity, random) -> new MerchantOffer(
				new ItemCost(Items.EMERALD, 2),
				new ItemStack(Items.CHAIN, 4),
				12,
				2,
				0.05f
			));
		});

		registrar.register(executioner, 2, factories -> {
			factories.add((entity, random) -> new MerchantOffer(
				new ItemCost(Items.LEATHER, 8),
				new ItemStack(Items.EMERALD, 1),
				12,
				10,
				0.05f
			));
			factories.add((entity, random) -> new MerchantOffer(
				new ItemCost(Items.EMERALD, 4),
				new ItemStack(Items.LANTERN, 2),
				8,
				10,
				0.05f
			));
		});

		registrar.register(executioner, 3, factories -> {
			factories.add((entity, random) -> new MerchantOffer(
				new ItemCost(Items.IRON_INGOT, 6),
				new ItemStack(Items.EMERALD, 1),
				10,
				20,
				0.05f
			));
			factories.add((entity, random) -> new MerchantOffer(
				new ItemCost(Items.EMERALD, 5),
				new ItemStack(Items.IRON_BARS, 8),
				8,
				20,
				0.05f
			));
		});

		registrar.register(executioner, 4, factories -> {
			factories.add((entity, random) -> new MerchantOffer(
				new ItemCost(Items.EMERALD, 7),
				new ItemStack(Items.NAME_TAG, 1),
				6,
				30,
				0.05f
			));
			factories.add((entity, random) -> new MerchantOffer(
				new ItemCost(Items.EMERALD, 6),
				new ItemStack(Items.BOOK, 4),
				8,
				30,
				0.05f
			));
		});

		registrar.register(executioner, 5, factories -> {
			factories.add((entity, random) -> new MerchantOffer(
				new ItemCost(Items.EMERALD, 12),
				new ItemStack(Items.BELL, 1),
				4,
				40,
				0.05f
			));
			factories.add((entity, random) -> new MerchantOffer(
				new ItemCost(Items.EMERALD, 10),
				new ItemStack(Items.CLOCK, 1),
				4,
				40,
				0.05f
			));
		});

		registrar.register(machineEngineer, 1, factories -> {
			factories.add((entity, random) -> new MerchantOffer(
				new ItemCost(Items.OAK_LOG, 16),
				new ItemStack(Items.EMERALD, 1),
				16,
				2,
				0.05f
			));
			factories.add((entity, random) -> new MerchantOffer(
				new ItemCost(Items.SPRUCE_LOG, 16),
				new ItemStack(Items.EMERALD, 1),
				16,
				2,
				0.05f
			));
			factories.add((entity, random) -> new MerchantOffer(
				new ItemCost(Items.BIRCH_LOG, 16),
				new ItemStack(Items.EMERALD, 1),
				16,
				2,
				0.05f
			));
			factories.add((entity, random) -> new MerchantOffer(
				new ItemCost(Items.EMERALD, 1),
				new ItemStack(Items.OAK_FENCE, 8),
				16,
				2,
				0.05f
			));
			factories.add((entity, random) -> new MerchantOffer(
				new ItemCost(Items.EMERALD, 1),
				new ItemStack(Items.SPRUCE_FENCE, 8),
				16,
				2,
				0.05f
			));
		});

		registrar.register(machineEngineer, 2, factories -> {
			factories.add((entity, random) -> new MerchantOffer(
				new ItemCost(Items.RAW_IRON, 4),
				new ItemStack(Items.EMERALD, 1),
				12,
				10,
				0.05f
			));
			factories.add((entity, random) -> new MerchantOffer(
				new ItemCost(Items.EMERALD, 2),
				new ItemStack(Items.IRON_INGOT, 4),
				12,
				10,
				0.05f
			));
		});

		registrar.register(machineEngineer, 3, factories -> {
			factories.add((entity, random) -> new MerchantOffer(
				new ItemCost(Items.EMERALD, 5),
				new ItemStack(Items.IRON_BLOCK, 1),
				8,
				20,
				0.05f
			));
			factories.add((entity, random) -> new MerchantOffer(
				new ItemCost(Items.EMERALD, 1),
				new ItemStack(Items.OAK_SLAB, 12),
				12,
				20,
				0.05f
			));
		});

		registrar.register(machineEngineer, 4, factories -> {
			factories.add((entity, random) -> new MerchantOffer(
				new ItemCost(Items.EMERALD, 2),
				new ItemStack(Items.LEATHER, 4),
				10,
				30,
				0.05f
			));
			factories.add((entity, random) -> new MerchantOffer(
				new ItemCost(Items.EMERALD, 4),
				new ItemStack(Items.LEAD, 2),
				8,
				30,
				0.05f
			));
		});

		registrar.register(machineEngineer, 5, factories -> {
			factories.add((entity, random) -> new MerchantOffer(
				new ItemCost(Items.EMERALD, 24),
				new ItemStack(ModItems.MACHINE_SPANNER, 1),
				4,
				30,
				0.05f
			));
			// nextInt(4) yields 0 to 3, so each new offer picks one of four trades with equal
			// odds; default covers roll 3.
			factories.add((entity, random) -> {
				final int roll = random.nextInt(4);
				return switch (roll) {
					case 0 -> new MerchantOffer(new ItemCost(Items.EMERALD, 8), new ItemStack(Items.PISTON, 4), 6, 30, 0.05f);
					case 1 -> new MerchantOffer(new ItemCost(Items.EMERALD, 7), new ItemStack(Items.CHAIN, 8), 6, 30, 0.05f);
					case 2 -> new MerchantOffer(new ItemCost(Items.EMERALD, 10), new ItemStack(Items.ANVIL, 1), 4, 30, 0.05f);
					default -> new MerchantOffer(new ItemCost(Items.EMERALD, 6), new ItemStack(Items.REDSTONE, 16), 8, 30, 0.05f);
				};
			});
		});
	}

	private static void registerRoyalArmorerTrades(
		final VillagerProfession royalArmorer,
		final Registrar registrar
	) {
		// If the vanilla armorer has no trade table, the royal armorer gets no trades at all.
		final Int2ObjectMap<VillagerTrades.ItemListing[]> vanilla = VillagerTrades.TRADES.get(VillagerProfession.ARMORER);
		if (vanilla == null) {
			return;
		}

		// Only levels 1 to 5 are read, and a level with no vanilla listings gets no register call,
		// so the level 5 diamond offer is lost too if vanilla level 5 is empty.
		for (int level = 1; level <= 5; level++) {
			final VillagerTrades.ItemListing[] delegates = vanilla.get(level);
			if (delegates == null || delegates.length == 0) {
				continue;
			}

			// Effectively final copy of the loop counter so the lambda below can capture it.
			final int tradeLevel = level;
			registrar.register(royalArmorer, tradeLevel, factories -> {
				for (VillagerTrades.ItemListing delegate : delegates) {
					// The vanilla listing is called inside the wrapper each time, so its own
					// randomness (enchantments, prices) is kept before any swap.
					factories.add((entity, random) -> replaceDiamondArmorOffer(entity, delegate.getOffer(entity, random)));
				}
				// Level 5 also sells 1 diamond for 16 emeralds, 4 uses, 30 xp.
				if (tradeLevel == 5) {
					factories.add((entity, random) -> new MerchantOffer(
						new ItemCost(Items.EMERALD, 16),
						new ItemStack(Items.DIAMOND, 1),
						4,
						30,
						0.05f
					));
				}
			});
		}
	}

	/**
	 * Returns null when the vanilla listing produced no offer, and the vanilla offer unchanged
	 * when the result is not diamond armor, the villager has no binding, or the sigil yields an
	 * empty stack.
	 */
	private static MerchantOffer replaceDiamondArmorOffer(
		final Entity merchant,
		final MerchantOffer vanilla
	) {
		if (vanilla == null) {
			return null;
		}

		final ItemStack sold = vanilla.getResult();
		final MedievalArmorItem target = orderArmorForVanillaDiamond(sold);
		if (target == null) {
			return vanilla;
		}

		final RoyalSmelterBindingState.Binding binding = bindingForMerchant(merchant);
		if (binding == null) {
			return vanilla;
		}

		// The sigil item is chosen by the binding's order style and stamped with kingdom id, style
		// and name before it is turned into armor.
		final ItemStack sigil = new ItemStack(ModItems.getOrderSigil(binding.orderStyle()));
		OrderSigilItem.stamp(sigil, binding.kingdomId(), binding.orderStyle(), binding.kingdomName());
		final ItemStack replacement = MedievalArmorItem.createFromSigil(target, sigil);
		if (replacement.isEmpty()) {
			return vanilla;
		}

		// Enchantments and repair cost from the vanilla item are copied so an enchanted diamond
		// offer stays enchanted after the swap.
		if (sold.has(DataComponents.ENCHANTMENTS)) {
			replacement.set(DataComponents.ENCHANTMENTS, sold.get(DataComponents.ENCHANTMENTS));
		}
		if (sold.has(DataComponents.REPAIR_COST)) {
			replacement.set(DataComponents.REPAIR_COST, sold.get(DataComponents.REPAIR_COST));
		}

		// Costs, max uses, xp and price multiplier are taken from the vanilla offer; only the sold
		// item differs.
		return new MerchantOffer(
			vanilla.getItemCostA(),
			vanilla.getItemCostB(),
			replacement,
			vanilla.getMaxUses(),
			vanilla.getXp(),
			vanilla.getPriceMultiplier()
		);
	}

	/**
	 * Maps each of the four diamond armor pieces to its order counterpart; any other item gives
	 * null, which keeps the vanilla offer.
	 */
	private static MedievalArmorItem orderArmorForVanillaDiamond(final ItemStack stack) {
		if (stack.is(Items.DIAMOND_HELMET)) {
			return ModItems.ORDER_HELMET;
		}
		if (stack.is(Items.DIAMOND_CHESTPLATE)) {
			return ModItems.ORDER_CHESTPLATE;
		}
		if (stack.is(Items.DIAMOND_LEGGINGS)) {
			return ModItems.ORDER_LEGGINGS;
		}
		if (stack.is(Items.DIAMOND_BOOTS)) {
			return ModItems.ORDER_BOOTS;
		}
		return null;
	}

	private static RoyalSmelterBindingState.Binding bindingForMerchant(final Entity merchant) {
		// Bindings are looked up only for a villager on the server side, since the binding state
		// is read from a ServerLevel.
		if (!(merchant instanceof Villager villager) || !(villager.level() instanceof ServerLevel world)) {
			return null;
		}
		final Optional<GlobalPos> jobSite = villager.getBrain().getMemoryInternal(MemoryModuleType.JOB_SITE);
		if (jobSite.isEmpty()) {
			return null;
		}
		final GlobalPos global = jobSite.get();
		// A job site in another dimension would otherwise be checked against this world's block at
		// the same coordinates.
		if (!global.dimension().equals(world.dimension())) {
			return null;
		}
		// The villager's job site must still be a royal smelter block; a broken or replaced block
		// gives no binding.
		if (!world.getBlockState(global.pos()).is(ModBlocks.ROYAL_SMELTER)) {
			return null;
		}
		// Lookup is by the smelter's block position in this world's binding state.
		return RoyalSmelterBindingState.get(world).get(global.pos());
	}
}
