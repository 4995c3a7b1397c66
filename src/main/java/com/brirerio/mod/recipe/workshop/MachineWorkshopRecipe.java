/*
 * Defines a shaped crafting recipe for a workshop grid of at most 4 by 4 cells, where each cell
 * holds a CountedIngredient, together with the codec and packet form that load and sync it. The
 * serializer turns a pattern and a key map into a row-major ingredient list, checking sizes and
 * keys, and it can also rebuild a pattern from that list. Matching slides the recipe over the grid
 * at every offset, trying the plain layout and then the horizontally mirrored one, and reports the
 * first fit as a Match. requiredCountForSlot then uses that Match to tell how many items a given
 * container slot must supply.
 */
package com.brirerio.mod.recipe.workshop;

import com.brirerio.mod.recipe.ModRecipes;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.IntFunction;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingBookCategory;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;

public final class MachineWorkshopRecipe implements CraftingRecipe {
	/**
	 * Upper bounds of the workshop grid: fromDefinition and read reject larger patterns, and
	 * matches embeds its input in a grid of this size.
	 */
	public static final int MAX_WIDTH = 4;
	public static final int MAX_HEIGHT = 4;

	private final ResourceLocation id;
	private final String group;
	private final int width;
	private final int height;
	/**
	 * Row-major and width * height long, so cell (x, y) is at x + y * width; blank pattern cells
	 * hold CountedIngredient.EMPTY.
	 */
	private final NonNullList<CountedIngredient> ingredients;
	private final ItemStack output;

	public MachineWorkshopRecipe(ResourceLocation id, String group, int width, int height, NonNullList<CountedIngredient> ingredients, ItemStack output) {
		this.id = id;
		this.group = group;
		this.width = width;
		this.height = height;
		this.ingredients = ingredients;
		this.output = output;
	}

	/**
	 * An input wider or taller than 4 makes the loop bounds negative, so the loops never run and
	 * the result is false. A 2 by 2 input is tried at 9 origins.
	 */
	@Override
	public boolean matches(CraftingInput inventory, Level world) {
		// Try every placement of the input inside the full workshop grid.
		for (int y = 0; y <= MAX_HEIGHT - inventory.height(); y++) {
			for (int x = 0; x <= MAX_WIDTH - inventory.width(); x++) {
				// Effectively final copies, so the lambda below can capture them.
				int originX = x;
				int originY = y;
				if (findMatch(MAX_WIDTH, MAX_HEIGHT, slot -> {
					// Maps a slot of the virtual 4 by 4 grid back to an input cell. For example,
					// with origin (1,1), slot 6 is grid cell (2,1) and input cell (1,0); cells
					// outside the input read as EMPTY.
					int craftX = slot % MAX_WIDTH - originX;
					int craftY = slot / MAX_WIDTH - originY;
					return craftX < 0 || craftY < 0 || craftX >= inventory.width() || craftY >= inventory.height()
						? ItemStack.EMPTY
						: inventory.getItem(craftX + craftY * inventory.width());
				}).isPresent()) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Entry point for a real crafting container; the offsets it reports are relative to that
	 * container's own width.
	 */
	public Optional<Match> findMatch(CraftingContainer inventory) {
		return findMatch(inventory.getWidth(), inventory.getHeight(), ((Container) inventory)::getItem);
	}

	private Optional<Match> findMatch(int invWidth, int invHeight, IntFunction<ItemStack> stackAt) {
		// A grid smaller than the recipe has no valid placement.
		if (invWidth < width || invHeight < height) {
			return Optional.empty();
		}

		// Offsets are scanned row by row, left to right, so the first hit is the top-most
		// placement, and among those the left-most.
		for (int offsetY = 0; offsetY <= invHeight - height; offsetY++) {
			for (int offsetX = 0; offsetX <= invWidth - width; offsetX++) {
				// When both layouts would fit at the same offset, the unmirrored one wins.
				if (matchesAt(invWidth, invHeight, stackAt, offsetX, offsetY, false)) {
					return Optional.of(new Match(offsetX, offsetY, false));
				}

				if (matchesAt(invWidth, invHeight, stackAt, offsetX, offsetY, true)) {
					return Optional.of(new Match(offsetX, offsetY, true));
				}
			}
		}

		return Optional.empty();
	}

	/**
	 * Checks every grid cell, not only the recipe footprint. Cells outside the footprint are
	 * tested against CountedIngredient.EMPTY, so whatever may surround the pattern is whatever
	 * that ingredient accepts.
	 */
	private boolean matchesAt(int invWidth, int invHeight, IntFunction<ItemStack> stackAt, int offsetX, int offsetY, boolean mirrored) {
		for (int y = 0; y < invHeight; y++) {
			for (int x = 0; x < invWidth; x++) {
				int recipeX = x - offsetX;
				int recipeY = y - offsetY;
				CountedIngredient ingredient = CountedIngredient.EMPTY;

				if (recipeX >= 0 && recipeY >= 0 && recipeX < width && recipeY < height) {
					// Mirroring flips columns only. With width 3, recipe column 0 reads ingredient
					// column 2, and column 1 stays where it is.
					int actualX = mirrored ? width - 1 - recipeX : recipeX;
					ingredient = ingredients.get(actualX + recipeY * width);
				}

				// Stops at the first cell that fails.
				if (!ingredient.test(stackAt.apply(x + y * invWidth))) {
					return false;
				}
			}
		}

		return true;
	}

	/**
	 * Turns the slot into coordinates using the container width, then subtracts the match offset.
	 * For example, width 4, slot 6 and offset (1,0) give recipe cell (1,1). Slots outside the
	 * footprint need 0 items. The Match must come from findMatch on a container of the same width.
	 */
	public int requiredCountForSlot(CraftingContainer inventory, Match match, int slot) {
		int craftX = slot % inventory.getWidth();
		int craftY = slot / inventory.getWidth();
		int recipeX = craftX - match.offsetX();
		int recipeY = craftY - match.offsetY();
		if (recipeX < 0 || recipeY < 0 || recipeX >= width || recipeY >= height) {
			return 0;
		}

		int actualX = match.mirrored() ? width - 1 - recipeX : recipeX;
		return ingredients.get(actualX + recipeY * width).count();
	}

	/**
	 * Returns a copy, so changes to the crafted stack never reach the stored output.
	 */
	public ItemStack craft(CraftingInput inventory, HolderLookup.Provider registryManager) {
		return output.copy();
	}

	@Override
	public boolean canCraftInDimensions(int width, int height) {
		return width >= this.width && height >= this.height;
	}

	@Override
	public ItemStack getResultItem(HolderLookup.Provider registryManager) {
		return output;
	}

	public ItemStack getResultStack() {
		return output.copy();
	}

	@Override
	public NonNullList<Ingredient> getIngredients() {
		NonNullList<Ingredient> vanillaIngredients = NonNullList.withSize(ingredients.size(), Ingredient.EMPTY);
		for (int i = 0; i < ingredients.size(); i++) {
			CountedIngredient counted = ingredients.get(i);
			if (!counted.isEmpty()) {
				vanillaIngredients.set(i, counted.ingredient());
			}
		}
		return vanillaIngredients;
	}

	public ResourceLocation getId() {
		return id;
	}

	@Override
	public String getGroup() {
		return group;
	}

	@Override
	public CraftingBookCategory category() {
		return CraftingBookCategory.MISC;
	}

	@Override
	public boolean isIncomplete() {
		for (CountedIngredient ingredient : ingredients) {
			if (!ingredient.isEmpty()) {
				return false;
			}
		}
		return true;
	}

	@Override
	public boolean isSpecial() {
		return false;
	}

	@Override
	public RecipeType<?> getType() {
		return ModRecipes.MACHINE_WORKSHOP_TYPE;
	}

	@Override
	public RecipeSerializer<?> getSerializer() {
		return ModRecipes.MACHINE_WORKSHOP_SHAPED;
	}

	public int getRecipeWidth() {
		return width;
	}

	public int getRecipeHeight() {
		return height;
	}

	public NonNullList<CountedIngredient> getCountedIngredients() {
		return ingredients;
	}

	@Override
	public ItemStack assemble(CraftingInput input, HolderLookup.Provider provider) {
		return craft(input, provider);
	}

	public static final class Serializer implements RecipeSerializer<MachineWorkshopRecipe> {
		/**
		 * Intermediate form in which pattern rows are made of one-character keys and the key map
		 * gives each character's CountedIngredient.
		 */
		private record Definition(ResourceLocation id, String group, List<String> pattern, Map<String, CountedIngredient> key, ItemStack result) {
		}

		/**
		 * recipe_id, pattern, key and result are required; group defaults to an empty string.
		 */
		private static final MapCodec<Definition> DEFINITION = RecordCodecBuilder.mapCodec(instance -> instance.group(
			ResourceLocation.CODEC.fieldOf("recipe_id").forGetter(Definition::id),
			Codec.STRING.optionalFieldOf("group", "").forGetter(Definition::group),
			Codec.STRING.listOf().fieldOf("pattern").forGetter(Definition::pattern),
			Codec.unboundedMap(Codec.STRING, CountedIngredient.CODEC).fieldOf("key").forGetter(Definition::key),
			ItemStack.STRICT_CODEC.fieldOf("result").forGetter(Definition::result)
		).apply(instance, Definition::new));

		private static MachineWorkshopRecipe fromDefinition(Definition def) {
			// Height is checked before getFirst, so an empty pattern list fails with this message
			// instead of from the list call.
			int height = def.pattern().size();
			if (height < 1 || height > MAX_HEIGHT) {
				throw new IllegalArgumentException("Workshop pattern height must be 1-4");
			}

			int width = def.pattern().getFirst().length();
			if (width < 1 || width > MAX_WIDTH) {
				throw new IllegalArgumentException("Workshop pattern width must be 1-4");
			}

			NonNullList<CountedIngredient> ingredients = NonNullList.withSize(width * height, CountedIngredient.EMPTY);

			// Each key must be a single character other than a space, because a space marks an
			// empty cell.
			for (String key : def.key().keySet()) {
				if (key.length() != 1 || key.equals(" ")) {
					throw new IllegalArgumentException("Invalid workshop key");
				}
			}

			for (int y = 0; y < height; y++) {
				String row = def.pattern().get(y);
				if (row.length() != width) {
					throw new IllegalArgumentException("Workshop pattern rows must have equal width");
				}

				for (int x = 0; x < width; x++) {
					String key = row.substring(x, x + 1);
					// A space leaves the cell as CountedIngredient.EMPTY.
					if (key.equals(" ")) {
						continue;
					}

					CountedIngredient ingredient = def.key().get(key);
					if (ingredient == null) {
						throw new IllegalArgumentException("Undefined workshop key: " + key);
					}
					ingredients.set(x + y * width, ingredient);
				}
			}

			return new MachineWorkshopRecipe(def.id(), def.group(), width, height, ingredients, def.result());
		}

		/**
		 * Rebuilds a pattern by giving each non-empty cell its own letter, 'A' plus its slot
		 * index. A 4 by 4 grid therefore uses 'A' to 'P', and no two cells share a key even when
		 * their ingredients are equal.
		 */
		private static Definition toDefinition(MachineWorkshopRecipe recipe) {
			Map<String, CountedIngredient> keys = new LinkedHashMap<>();
			List<String> rows = new ArrayList<>();
			for (int y = 0; y < recipe.height; y++) {
				StringBuilder row = new StringBuilder();
				for (int x = 0; x < recipe.width; x++) {
					int slot = x + y * recipe.width;
					CountedIngredient ing = recipe.ingredients.get(slot);
					if (ing.isEmpty()) {
						row.append(' ');
					} else {
						char key = (char) ('A' + slot);
						row.append(key);
						keys.put(String.valueOf(key), ing);
					}
				}
				rows.add(row.toString());
			}
			return new Definition(recipe.id, recipe.group, rows, keys, recipe.output);
		}

		/**
		 * Converts the IllegalArgumentExceptions from fromDefinition into DataResult errors with
		 * the same message, so a bad recipe file gives a codec error instead of a thrown
		 * exception.
		 */
		private static final MapCodec<MachineWorkshopRecipe> CODEC = DEFINITION.flatXmap(
			def -> {
				try {
					return DataResult.success(fromDefinition(def));
				} catch (IllegalArgumentException ex) {
					return DataResult.error(ex::getMessage);
				}
			},
			recipe -> DataResult.success(toDefinition(recipe))
		);

		private static final StreamCodec<RegistryFriendlyByteBuf, MachineWorkshopRecipe> PACKET_CODEC =
			StreamCodec.of(Serializer::write, Serializer::read);

		@Override
		public MapCodec<MachineWorkshopRecipe> codec() {
			return CODEC;
		}

		@Override
		public StreamCodec<RegistryFriendlyByteBuf, MachineWorkshopRecipe> streamCodec() {
			return PACKET_CODEC;
		}

		/**
		 * Reads fields in exactly the order write emits them. The dimensions are checked before
		 * width * height is used to size the ingredient list.
		 */
		private static MachineWorkshopRecipe read(RegistryFriendlyByteBuf buf) {
			ResourceLocation id = buf.readResourceLocation();
			int width = buf.readVarInt();
			int height = buf.readVarInt();
			if (width < 1 || width > MAX_WIDTH || height < 1 || height > MAX_HEIGHT) {
				throw new IllegalArgumentException("Invalid workshop dimensions");
			}
			// Caps the group string at 32767 characters.
			String group = buf.readUtf(32767);
			NonNullList<CountedIngredient> ingredients = NonNullList.withSize(width * height, CountedIngredient.EMPTY);
			for (int i = 0; i < ingredients.size(); i++) {
				ingredients.set(i, CountedIngredient.fromPacket(buf));
			}
			ItemStack output = ItemStack.STREAM_CODEC.decode(buf);
			return new MachineWorkshopRecipe(id, group, width, height, ingredients, output);
		}

		/**
		 * Ingredients are written row-major with no count prefix, because read derives the count
		 * from width and height.
		 */
		private static void write(RegistryFriendlyByteBuf buf, MachineWorkshopRecipe recipe) {
			buf.writeResourceLocation(recipe.id);
			buf.writeVarInt(recipe.width);
			buf.writeVarInt(recipe.height);
			buf.writeUtf(recipe.group);
			for (CountedIngredient ingredient : recipe.ingredients) {
				ingredient.write(buf);
			}
			ItemStack.STREAM_CODEC.encode(buf, recipe.output);
		}
	}

	/**
	 * Top-left offset of the recipe within the matched grid, plus whether it matched flipped
	 * horizontally; requiredCountForSlot needs all three.
	 */
	public record Match(int offsetX, int offsetY, boolean mirrored) {
	}
}
