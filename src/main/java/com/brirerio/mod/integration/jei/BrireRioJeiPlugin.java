/*
 * Connects the mod to JEI (Just Enough Items), the recipe viewer. Subtype interpreters keep order
 * armor and black banners that differ in custom data or banner patterns as separate entries.
 * Banners for every order style are added as extra ingredients. Two categories are registered:
 * workshop recipes read from the loaded level, and order previews built per style. The recipe
 * types held in static fields tie each category to its recipes and catalyst. Once the runtime is
 * available, order armor recipes are hidden from the vanilla crafting category, and two mod
 * screens keep the JEI overlay off entirely.
 */
package com.brirerio.mod.integration.jei;

import com.brirerio.mod.client.garrison.WatchpostScreen;
import com.brirerio.mod.client.npc.SoldierInventoryScreen;
import com.brirerio.mod.npc.organization.OrderStyle;
import com.brirerio.mod.recipe.ModRecipes;
import com.brirerio.mod.recipe.OrderArmorCraftingRecipe;
import com.brirerio.mod.recipe.OrderBannerCraftingRecipe;
import com.brirerio.mod.recipe.workshop.CountedIngredient;
import com.brirerio.mod.recipe.workshop.MachineWorkshopRecipe;
import com.brirerio.mod.registry.ModBlocks;
import com.brirerio.mod.registry.ModItems;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.api.constants.RecipeTypes;
import mezz.jei.api.gui.builder.IRecipeLayoutBuilder;
import mezz.jei.api.gui.builder.IRecipeSlotBuilder;
import mezz.jei.api.gui.drawable.IDrawable;
import mezz.jei.api.gui.drawable.IDrawableStatic;
import mezz.jei.api.gui.handlers.IGuiContainerHandler;
import mezz.jei.api.helpers.IGuiHelper;
import mezz.jei.api.ingredients.subtypes.ISubtypeInterpreter;
import mezz.jei.api.ingredients.subtypes.UidContext;
import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.api.recipe.IRecipeManager;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.category.IRecipeCategory;
import mezz.jei.api.registration.IExtraIngredientRegistration;
import mezz.jei.api.registration.IGuiHandlerRegistration;
import mezz.jei.api.registration.IRecipeCatalystRegistration;
import mezz.jei.api.registration.IRecipeCategoryRegistration;
import mezz.jei.api.registration.IRecipeRegistration;
import mezz.jei.api.registration.ISubtypeRegistration;
import mezz.jei.api.runtime.IJeiRuntime;

import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.client.Minecraft;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.Rect2i;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.block.entity.BannerPatternLayers;
import net.minecraft.core.component.DataComponents;

@JeiPlugin
public final class BrireRioJeiPlugin implements IModPlugin {
	private static final ResourceLocation ID =
		ResourceLocation.fromNamespaceAndPath("medieval-machinery", "jei_screen_layout");

	@Override
	public ResourceLocation getPluginUid() {
		return ID;
	}

	/**
	 * Shared by WorkshopCategory, registerRecipes and registerRecipeCatalysts, so all three must
	 * use this same instance for recipes to land in the right category.
	 */
	private static final RecipeType<MachineWorkshopRecipe> WORKSHOP =
		RecipeType.create(
			"medieval-machinery",
			"machine_workshop",
			MachineWorkshopRecipe.class
		);
	private static final RecipeType<DisplayRecipe> ORDER_PREVIEWS =
		RecipeType.create(
			"medieval-machinery",
			"order_previews",
			DisplayRecipe.class
		);

	@Override
	public void registerItemSubtypes(
		ISubtypeRegistration registration
	) {
		// Each of these nine items gets an interpreter whose key is subtypeKey, so two stacks of
		// the same item with different custom data or pattern layers count as separate ingredients
		// in JEI.
		for (Item item : List.of(
			ModItems.ORDER_HELMET,
			ModItems.ORDER_CHESTPLATE,
			ModItems.ORDER_LEGGINGS,
			ModItems.ORDER_BOOTS,
			ModItems.GENERAL_HELMET,
			ModItems.GENERAL_CHESTPLATE,
			ModItems.GENERAL_LEGGINGS,
			ModItems.GENERAL_BOOTS,
			Items.BLACK_BANNER
		)) {
			registration.registerSubtypeInterpreter(
				item,
				new ISubtypeInterpreter<ItemStack>() {
					@Override
					public Object getSubtypeData(
						ItemStack stack,
						UidContext context
					) {
						return subtypeKey(stack);
					}

					@Override
					public String getLegacyStringSubtypeInfo(
						ItemStack stack,
						UidContext context
					) {
						return subtypeKey(stack);
					}
				}
			);
		}
	}

	/**
	 * The key has two halves joined by "|": the custom data tag as text, then each banner layer as
	 * "pattern:color" joined by commas. A missing component leaves its half empty, so a plain
	 * stack gives "|". A layer whose pattern has no registry key is written as "direct". For
	 * example, no custom data plus one red layer keyed minecraft:stripe_top gives
	 * "|minecraft:stripe_top:red".
	 */
	private static String subtypeKey(ItemStack stack) {
		CustomData data = stack.get(DataComponents.CUSTOM_DATA);
		BannerPatternLayers patterns =
			stack.get(DataComponents.BANNER_PATTERNS);
		return (
			data == null ? "" : data.copyTag().toString()
		) + "|" + (
			patterns == null
				? ""
				: patterns
					.layers()
					.stream()
					.map(layer ->
						layer
							.pattern()
							.unwrapKey()
							.map(key -> key.location().toString())
							.orElse("direct")
							+ ":"
							+ layer.color().getName()
					)
					.collect(Collectors.joining(","))
		);
	}

	@Override
	public void registerExtraIngredients(
		IExtraIngredientRegistration registration
	) {
		// Banner creation needs the level's registry access, so nothing is added while no level is
		// loaded.
		ClientLevel world = Minecraft.getInstance().level;
		if (world == null) return;
		List<ItemStack> banners = new ArrayList<>();
		// One banner of count 1 per style, skipping NONE, so every order banner can be searched
		// even where no recipe produces it.
		for (OrderStyle style : OrderStyle.values()) {
			if (style != OrderStyle.NONE) {
				banners.add(
					OrderBannerCraftingRecipe.createBanner(
						style,
						1,
						Minecraft
						.getInstance()
						.level
						.registryAccess()
					)
				);
			}
		}
		registration.addExtraItemStacks(banners);
	}

	@Override
	public void registerCategories(
		IRecipeCategoryRegistration registration
	) {
		IGuiHelper helper =
			registration.getJeiHelpers().getGuiHelper();
		registration.addRecipeCategories(
			new WorkshopCategory(helper),
			new OrderPreviewCategory(helper)
		);
	}

	@Override
	public void registerRecipes(
		IRecipeRegistration registration
	) {
		Minecraft client = Minecraft.getInstance();
		// Recipes come from the client level's recipe manager; without a level the method returns
		// and neither category gets recipes.
		if (client.level == null) return;
		registration.addRecipes(
			WORKSHOP,
			client
				.level.getRecipeManager()
				.getAllRecipesFor(ModRecipes.MACHINE_WORKSHOP_TYPE)
				.stream()
				.map(RecipeHolder::value)
				.toList()
		);
		// Banner previews show a white banner plus the style's sigil making 16 banners; the false
		// flag selects the two-input layout in OrderPreviewCategory.
		List<DisplayRecipe> previews = new ArrayList<>();
		for (OrderStyle style : OrderStyle.values()) {
			if (style != OrderStyle.NONE) {
				previews.add(
					new DisplayRecipe(
						List.of(
							new ItemStack(
								Items.WHITE_BANNER
							),
							new ItemStack(
								ModItems.getOrderSigil(style)
							)
						),
						OrderBannerCraftingRecipe.createBanner(
							style,
							16,
							Minecraft
							.getInstance()
							.level
							.registryAccess()
						),
						false
					)
				);
			}
		}
		// Each OrderArmorCraftingRecipe becomes one preview per non-NONE style, with its 3x3 grid
		// built here instead of read from the recipe.
		for (RecipeHolder<CraftingRecipe> recipe : client
			.level.getRecipeManager()
			.getAllRecipesFor(net.minecraft.world.item.crafting.RecipeType.CRAFTING)) {
			if (
				recipe.value()
					instanceof OrderArmorCraftingRecipe armor
			) {
				for (OrderStyle style : OrderStyle.values()) {
					if (style != OrderStyle.NONE) {
						List<ItemStack> inputs = new ArrayList<>();
						ArmorItem.Type type =
							armor.getArmorType();
						// Cells are added row by row, so cell (x, y) lands at index x + y * 3,
						// which OrderPreviewCategory.setRecipe turns back into grid positions with
						// i % 3 and i / 3.
						for (int y = 0; y < 3; y++) {
							for (int x = 0; x < 3; x++) {
								// Grid cells used by the armor piece's crafting shape
								boolean occupied = switch (type) {
									case HELMET -> y == 0 || y == 1 && (
										x == 0 || x == 2
									);
									case CHESTPLATE -> y == 0 && (
										x == 0 || x == 2
									) || y == 1 || y == 2;
									case LEGGINGS -> y == 0 || (
										y == 1 || y == 2
									) && (
										x == 0 || x == 2
									);
									case BOOTS -> y < 2 && (
										x == 0 || x == 2
									);
									// BODY marks no cell as occupied, so its preview has nine
									// empty inputs but still gets an output. For HELMET, the
									// occupied cells are all of row 0 plus (0,1) and (2,1): five
									// cells, one sigil at (1,0) and four material cells.
									case BODY -> false;
								};
								// The sigil takes exactly one occupied cell: the centre (1,1) for
								// CHESTPLATE, the top-left (0,0) for BOOTS, and the top
								// middle (1,0) for every other type. All other occupied cells get
								// the material picked by isGeneralRecipe().
								if (!occupied) {
									inputs.add(ItemStack.EMPTY);
								} else if (
									type
										== ArmorItem.Type.CHESTPLATE
										&& x == 1
										&& y == 1
									|| type
										== ArmorItem.Type.BOOTS
										&& x == 0
										&& y == 0
									|| type
										!= ArmorItem.Type.BOOTS
										&& type
											!= ArmorItem.Type.CHESTPLATE
										&& x == 1
										&& y == 0
								) {
									inputs.add(
										new ItemStack(
											ModItems.getOrderSigil(style)
										)
									);
								} else {
									// General recipes are shown with diamonds and the others with
									// iron ingots.
									inputs.add(
										new ItemStack(
											armor.isGeneralRecipe()
												? Items.DIAMOND
												: Items.IRON_INGOT
										)
									);
								}
							}
						}
						// The output comes from the recipe itself for this style, and the true
						// flag makes the category draw the nine-cell grid.
						previews.add(
							new DisplayRecipe(
								inputs,
								armor.createPreviewOutput(style),
								true
							)
						);
					}
				}
			}
		}
		// Both loops feed one list, so banner and armor previews share the ORDER_PREVIEWS
		// category.
		registration.addRecipes(ORDER_PREVIEWS, previews);
	}

	@Override
	public void registerRecipeCatalysts(
		IRecipeCatalystRegistration registration
	) {
		// Linking the workshop block to WORKSHOP lets players open these recipes from the block's
		// item.
		registration.addRecipeCatalyst(
			new ItemStack(ModBlocks.MACHINE_WORKSHOP),
			WORKSHOP
		);
	}

	/**
	 * Displays a workshop recipe as its width-by-height input grid on 18-pixel steps, with the
	 * output slot at the right of a 116 by 78 blank area.
	 */
	private static final class WorkshopCategory
		implements IRecipeCategory<MachineWorkshopRecipe> {
		private final IDrawable icon;
		private final IDrawable background;
		private final IDrawableStatic slot;

		private WorkshopCategory(IGuiHelper helper) {
			this.icon = helper.createDrawableItemStack(
				new ItemStack(ModBlocks.MACHINE_WORKSHOP)
			);
			this.background = helper.createBlankDrawable(
				116,
				78
			);
			this.slot = helper.getSlotDrawable();
		}

		@Override
		public RecipeType<MachineWorkshopRecipe> getRecipeType() {
			return WORKSHOP;
		}

		@Override
		public Component getTitle() {
			return Component.translatable(
				"block.medieval-machinery.machine_workshop"
			);
		}

		@Override
		public IDrawable getBackground() {
			return background;
		}

		@Override
		public IDrawable getIcon() {
			return icon;
		}

		@Override
		public void setRecipe(
			IRecipeLayoutBuilder builder,
			MachineWorkshopRecipe recipe,
			IFocusGroup focuses
		) {
			// The counted ingredient list is read at x + y * width, so it must hold at least width
			// * height entries in row order.
			for (
				int y = 0;
				y < recipe.getRecipeHeight();
				y++
			) {
				for (
					int x = 0;
					x < recipe.getRecipeWidth();
					x++
				) {
					CountedIngredient counted = recipe
						.getCountedIngredients()
						.get(x + y * recipe.getRecipeWidth());
					// The background is drawn one pixel up and left so the 18-pixel slot frame
					// surrounds the 16-pixel item.
					IRecipeSlotBuilder slotBuilder =
						builder
							.addSlot(
								RecipeIngredientRole.INPUT,
								1 + x * 18,
								1 + y * 18
							)
							.setBackground(slot, -1, -1);
					// An empty cell still gets a framed slot, keeping the grid shape visible.
					if (!counted.isEmpty()) {
						List<ItemStack> choices = new ArrayList<>();
						for (
							ItemStack option :
							counted.ingredient().getItems()
						) {
							// Count is set on a copy so the ingredient's own stacks keep their
							// counts. For example, an ingredient with two item options and count 3
							// yields two stacks of 3 that JEI cycles through.
							ItemStack stack = option.copy();
							stack.setCount(counted.count());
							choices.add(stack);
						}
						slotBuilder.addItemStacks(choices);
					}
				}
			}
			builder
				.addSlot(RecipeIngredientRole.OUTPUT, 94, 28)
				.setBackground(slot, -1, -1)
				.addItemStack(recipe.getResultStack());
		}
	}

	/**
	 * When armor is true, inputs is a nine-entry 3x3 grid in row order; when false, it holds at
	 * least two stacks shown side by side.
	 */
	private record DisplayRecipe(
		List<ItemStack> inputs,
		ItemStack output,
		boolean armor
	) {}

	/**
	 * Draws either preview shape on a 116 by 58 area, using the gold sigil as the category icon.
	 */
	private static final class OrderPreviewCategory
		implements IRecipeCategory<DisplayRecipe> {
		private final IDrawable background;
		private final IDrawable icon;
		private final IDrawableStatic slot;

		OrderPreviewCategory(IGuiHelper helper) {
			this.background = helper.createBlankDrawable(116, 58);
			this.icon = helper.createDrawableItemStack(
				new ItemStack(
					ModItems.getOrderSigil(OrderStyle.GOLD)
				)
			);
			this.slot = helper.getSlotDrawable();
		}

		@Override
		public RecipeType<DisplayRecipe> getRecipeType() {
			return ORDER_PREVIEWS;
		}

		@Override
		public Component getTitle() {
			return Component.translatable(
				"itemGroup.medieval-machinery.medieval_machinery"
			);
		}

		@Override
		public IDrawable getBackground() {
			return background;
		}

		@Override
		public IDrawable getIcon() {
			return icon;
		}

		@Override
		public void setRecipe(
			IRecipeLayoutBuilder builder,
			DisplayRecipe recipe,
			IFocusGroup focuses
		) {
			if (recipe.armor()) {
				for (
					int i = 0;
					i < recipe.inputs().size();
					i++
				) {
					ItemStack stack = recipe.inputs().get(i);
					// Index i maps to column i % 3 and row i / 3; for example, i = 4 is the centre
					// cell at pixel (19, 19).
					IRecipeSlotBuilder slotBuilder =
						builder
							.addSlot(
								RecipeIngredientRole.INPUT,
								1 + i % 3 * 18,
								1 + i / 3 * 18
							)
							.setBackground(slot, -1, -1);
					if (!stack.isEmpty()) {
						slotBuilder.addItemStack(stack);
					}
				}
			} else {
				// The two-input layout reads indices 0 and 1 only, so a non-armor preview needs at
				// least two inputs.
				builder
					.addSlot(RecipeIngredientRole.INPUT, 9, 19)
					.setBackground(slot, -1, -1)
					.addItemStack(recipe.inputs().get(0));
				builder
					.addSlot(RecipeIngredientRole.INPUT, 30, 19)
					.setBackground(slot, -1, -1)
					.addItemStack(recipe.inputs().get(1));
			}
			// The output slot sits at one position for both layouts, level with the middle row.
			builder
				.addSlot(RecipeIngredientRole.OUTPUT, 91, 19)
				.setBackground(slot, -1, -1)
				.addItemStack(recipe.output());
		}
	}

	/**
	 * The per-style previews in ORDER_PREVIEWS already cover order armor recipes, so their vanilla
	 * crafting entries are hidden here to avoid showing them twice.
	 */
	@Override
	public void onRuntimeAvailable(IJeiRuntime runtime) {
		IRecipeManager recipeManager =
			runtime.getRecipeManager();
		List<RecipeHolder<CraftingRecipe>> duplicates =
			recipeManager
				.createRecipeLookup(RecipeTypes.CRAFTING)
				.get()
				.filter(recipe ->
					recipe.value()
						instanceof OrderArmorCraftingRecipe
				)
				.toList();
		// hideRecipes is called only when at least one match was found.
		if (!duplicates.isEmpty()) {
			recipeManager.hideRecipes(
				RecipeTypes.CRAFTING,
				duplicates
			);
		}
	}

	/**
	 * Both screens use the same handler, which keeps JEI's overlay off their whole area.
	 */
	@Override
	public void registerGuiHandlers(
		IGuiHandlerRegistration registration
	) {
		registration.addGuiContainerHandler(
			SoldierInventoryScreen.class,
			new FullScreenExclusion<>()
		);
		registration.addGuiContainerHandler(
			WatchpostScreen.class,
			new FullScreenExclusion<>()
		);
	}

	/**
	 * Generic over any container screen and stateless, so one class serves every registration,
	 * with a new instance each time.
	 */
	private static final class
		FullScreenExclusion<
		T extends AbstractContainerScreen<?>
	>
		implements IGuiContainerHandler<T> {
		@Override
		public List<Rect2i> getGuiExtraAreas(T screen) {
			// JEI keeps its overlay out of the extra areas returned here. This one starts at 0,0
			// and is sized by the screen's width and height.
			return List.of(
				new Rect2i(
					0,
					0,
					screen.width,
					screen.height
				)
			);
		}
	}

}
