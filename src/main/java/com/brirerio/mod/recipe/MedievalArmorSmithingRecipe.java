/*
 * Defines a smithing recipe with fixed slots: the netherite upgrade template in slot 0, a medieval
 * armor piece whose tier is not yet netherite-upgraded in slot 1, and a netherite ingot in slot 2.
 * The output is MedievalArmorItem.upgradeToNetherite of the slot 1 stack. The three is*Ingredient
 * predicates drive both matches and craft. The nested Serializer stores only the recipe id, so the
 * ingredients are fixed in code rather than read from recipe data.
 */
package com.brirerio.mod.recipe;

import com.brirerio.mod.item.MedievalArmorItem;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.HolderLookup;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.SmithingRecipe;
import net.minecraft.world.item.crafting.SmithingRecipeInput;
import net.minecraft.world.level.Level;

/**
 * Smithing-table netherite upgrade for any medieval armor piece: template + armor + netherite
 * ingot gives the same piece upgraded to the netherite tier.
 */
public final class MedievalArmorSmithingRecipe implements SmithingRecipe {
	/**
	 * The only state the recipe carries; both the codec and the stream codec round-trip exactly
	 * this value.
	 */
	private final ResourceLocation id;

	public MedievalArmorSmithingRecipe(ResourceLocation id) {
		this.id = id;
	}

	@Override
	public boolean isTemplateIngredient(ItemStack stack) {
		return stack.is(Items.NETHERITE_UPGRADE_SMITHING_TEMPLATE);
	}

	@Override
	public boolean isBaseIngredient(ItemStack stack) {
		// Excluding tiers that are already netherite-upgraded keeps the same piece from being
		// upgraded a second time.
		return MedievalArmorItem.isMedievalArmor(stack) && !MedievalArmorItem.getTier(stack).isNetheriteUpgraded();
	}

	@Override
	public boolean isAdditionIngredient(ItemStack stack) {
		return stack.is(Items.NETHERITE_INGOT);
	}

	@Override
	public boolean matches(SmithingRecipeInput inventory, Level world) {
		// Protects the getItem calls below from an input with fewer than three slots.
		if (inventory.size() < 3) {
			return false;
		}

		return this.isTemplateIngredient(inventory.getItem(0))
			&& this.isBaseIngredient(inventory.getItem(1))
			&& this.isAdditionIngredient(inventory.getItem(2));
	}

	/**
	 * Repeats the full match so that a direct call with non-matching input returns EMPTY instead
	 * of upgrading whatever is in slot 1.
	 */
	public ItemStack craft(SmithingRecipeInput inventory, HolderLookup.Provider registryManager) {
		if (inventory.size() >= 3
			&& this.isTemplateIngredient(inventory.getItem(0))
			&& this.isBaseIngredient(inventory.getItem(1))
			&& this.isAdditionIngredient(inventory.getItem(2))) {
			return MedievalArmorItem.upgradeToNetherite(inventory.getItem(1));
		}

		return ItemStack.EMPTY;
	}

	@Override
	public ItemStack getResultItem(HolderLookup.Provider registryManager) {
		// The result depends on the base stack, so no fixed preview is given.
		return ItemStack.EMPTY;
	}

	public ResourceLocation getId() {
		return id;
	}

	@Override
	public RecipeSerializer<?> getSerializer() {
		return ModRecipes.MEDIEVAL_ARMOR_SMITHING;
	}

	@Override
	public ItemStack assemble(SmithingRecipeInput input, HolderLookup.Provider provider) {
		return craft(input, provider);
	}

	public static final class Serializer implements RecipeSerializer<MedievalArmorSmithingRecipe> {
		public static final Serializer INSTANCE = new Serializer();

		/**
		 * Reads and writes a single field, recipe_id, mapping it to the constructor on decode and
		 * back through getId on encode.
		 */
		private static final MapCodec<MedievalArmorSmithingRecipe> CODEC = ResourceLocation.CODEC
			.fieldOf("recipe_id")
			.xmap(MedievalArmorSmithingRecipe::new, MedievalArmorSmithingRecipe::getId);

		/**
		 * The network form is just the resource location, the same data the codec carries, so both
		 * sides rebuild an equal recipe.
		 */
		private static final StreamCodec<RegistryFriendlyByteBuf, MedievalArmorSmithingRecipe> PACKET =
			StreamCodec.of(
				(buf, recipe) -> buf.writeResourceLocation(recipe.getId()),
				buf -> new MedievalArmorSmithingRecipe(buf.readResourceLocation()));

		private Serializer() {
		}

		@Override
		public MapCodec<MedievalArmorSmithingRecipe> codec() {
			return CODEC;
		}

		@Override
		public StreamCodec<RegistryFriendlyByteBuf, MedievalArmorSmithingRecipe> streamCodec() {
			return PACKET;
		}
	}
}
