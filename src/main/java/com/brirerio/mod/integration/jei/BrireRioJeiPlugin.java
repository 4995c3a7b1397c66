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

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1738;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3955;
import net.minecraft.class_3956;
import net.minecraft.class_465;
import net.minecraft.class_638;
import net.minecraft.class_768;
import net.minecraft.class_8786;
import net.minecraft.class_9279;
import net.minecraft.class_9307;
import net.minecraft.class_9334;

@Environment(EnvType.CLIENT)
@JeiPlugin
public final class BrireRioJeiPlugin implements IModPlugin {
	/**
	 * JEI identifies the plugin by this id, so it must not collide with another plugin's.
	 */
	private static final class_2960 ID =
		class_2960.method_60655("medieval-machinery", "jei_screen_layout");

	@Override
	public class_2960 getPluginUid() {
		return ID;
	}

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
		for (class_1792 item : List.of(
			ModItems.ORDER_HELMET,
			ModItems.ORDER_CHESTPLATE,
			ModItems.ORDER_LEGGINGS,
			ModItems.ORDER_BOOTS,
			ModItems.GENERAL_HELMET,
			ModItems.GENERAL_CHESTPLATE,
			ModItems.GENERAL_LEGGINGS,
			ModItems.GENERAL_BOOTS,
			class_1802.field_8572
		)) {
			// Both methods return the same key, so the current and legacy subtype ids stay in
			// step.
			registration.registerSubtypeInterpreter(
				item,
				new ISubtypeInterpreter<class_1799>() {
					@Override
					public Object getSubtypeData(
						class_1799 stack,
						UidContext context
					) {
						return subtypeKey(stack);
					}

					@Override
					public String getLegacyStringSubtypeInfo(
						class_1799 stack,
						UidContext context
					) {
						return subtypeKey(stack);
					}
				}
			);
		}
	}

	/**
	 * Builds the key that splits these items into separate entries. It is the first component's
	 * text, a "|", then one entry per pattern layer joined by commas. Each entry is the layer's
	 * registry key or "direct", a colon and a second value. A stack with neither component gives
	 * "|".
	 */
	private static String subtypeKey(class_1799 stack) {
		class_9279 data = stack.method_57824(class_9334.field_49628);
		class_9307 patterns =
			stack.method_57824(class_9334.field_49619);
		return (
			data == null ? "" : data.method_57461().toString()
		) + "|" + (
			patterns == null
				? ""
				: patterns
					.comp_2428()
					.stream()
					.map(layer ->
						layer
							.comp_2429()
							.method_40230()
							.map(key -> key.method_29177().toString())
							.orElse("direct")
							+ ":"
							+ layer.comp_2430().method_7792()
					)
					.collect(Collectors.joining(","))
		);
	}

	@Override
	public void registerExtraIngredients(
		IExtraIngredientRegistration registration
	) {
		class_638 world = class_310.method_1551().field_1687;
		// The banners are built from the loaded world, so with none loaded no extra stacks are
		// added.
		if (world == null) return;
		List<class_1799> banners = new ArrayList<>();
		for (OrderStyle style : OrderStyle.values()) {
			if (style != OrderStyle.NONE) {
				banners.add(
					OrderBannerCraftingRecipe.createBanner(
						style,
						1,
						class_310
						.method_1551()
						.field_1687
						.method_30349()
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
		class_310 client = class_310.method_1551();
		// Without a loaded world, neither workshop recipes nor order previews are registered.
		if (client.field_1687 == null) return;
		registration.addRecipes(
			WORKSHOP,
			client
				.field_1687.method_8433()
				.method_30027(ModRecipes.MACHINE_WORKSHOP_TYPE)
				.stream()
				.map(class_8786::comp_1933)
				.toList()
		);
		List<DisplayRecipe> previews = new ArrayList<>();
		for (OrderStyle style : OrderStyle.values()) {
			if (style != OrderStyle.NONE) {
				// Banner previews carry exactly two inputs, because OrderPreviewCategory reads
				// indices 0 and 1 when armor is false. The output banner is built with 16.
				previews.add(
					new DisplayRecipe(
						List.of(
							new class_1799(
								class_1802.field_8539
							),
							new class_1799(
								ModItems.getOrderSigil(style)
							)
						),
						OrderBannerCraftingRecipe.createBanner(
							style,
							16,
							class_310
							.method_1551()
							.field_1687
							.method_30349()
						),
						false
					)
				);
			}
		}
		for (class_8786<class_3955> recipe : client
			.field_1687.method_8433()
			.method_30027(class_3956.field_17545)) {
			if (
				recipe.comp_1933()
					instanceof OrderArmorCraftingRecipe armor
			) {
				// Every style except NONE gets its own preview of each order armor recipe.
				for (OrderStyle style : OrderStyle.values()) {
					if (style != OrderStyle.NONE) {
						List<class_1799> inputs = new ArrayList<>();
						class_1738.class_8051 type =
							armor.getArmorType();
						// Cells are added row by row, so index i = x + 3 * y. OrderPreviewCategory
						// reads them back as i % 3 and i / 3, so both places must keep this order.
						for (int y = 0; y < 3; y++) {
							for (int x = 0; x < 3; x++) {
								// Grid cells used by the armor piece's crafting shape
								boolean occupied = switch (type) {
									// This shape fills the top row and both ends of the middle
									// row, five cells in all.
									case field_41934 -> y == 0 || y == 1 && (
										x == 0 || x == 2
									);
									// Both top corners plus the two lower rows, eight cells.
									case field_41935 -> y == 0 && (
										x == 0 || x == 2
									) || y == 1 || y == 2;
									// The top row plus the outer columns of rows 1 and 2, seven
									// cells.
									case field_41936 -> y == 0 || (
										y == 1 || y == 2
									) && (
										x == 0 || x == 2
									);
									// The outer columns of the first two rows, four cells.
									case field_41937 -> y < 2 && (
										x == 0 || x == 2
									);
									// No cell is occupied, so this type gives an all-empty grid
									// with no sigil. The switch has no default, so a new enum
									// constant won't compile until it gets a case here.
									case field_48838 -> false;
								};
								// The sigil takes exactly one occupied cell: the centre (1,1) for
								// field_41935, the top-left (0,0) for field_41937, and the top
								// middle (1,0) for every other type. All other occupied cells get
								// the material picked by isGeneralRecipe().
								if (!occupied) {
									inputs.add(class_1799.field_8037);
								} else if (
									type
										== class_1738.class_8051.field_41935
										&& x == 1
										&& y == 1
									|| type
										== class_1738.class_8051.field_41937
										&& x == 0
										&& y == 0
									|| type
										!= class_1738.class_8051.field_41937
										&& type
											!= class_1738.class_8051.field_41935
										&& x == 1
										&& y == 0
								) {
									inputs.add(
										new class_1799(
											ModItems.getOrderSigil(style)
										)
									);
								} else {
									inputs.add(
										new class_1799(
											armor.isGeneralRecipe()
												? class_1802.field_8477
												: class_1802.field_8620
										)
									);
								}
							}
						}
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
		registration.addRecipes(ORDER_PREVIEWS, previews);
	}

	@Override
	public void registerRecipeCatalysts(
		IRecipeCatalystRegistration registration
	) {
		// Only the workshop category has a catalyst; order previews list none.
		registration.addRecipeCatalyst(
			new class_1799(ModBlocks.MACHINE_WORKSHOP),
			WORKSHOP
		);
	}

	@Environment(EnvType.CLIENT)
	private static final class WorkshopCategory
		implements IRecipeCategory<MachineWorkshopRecipe> {
		private final IDrawable icon;
		private final IDrawable background;
		private final IDrawableStatic slot;

		private WorkshopCategory(IGuiHelper helper) {
			this.icon = helper.createDrawableItemStack(
				new class_1799(ModBlocks.MACHINE_WORKSHOP)
			);
			// A width of 116 leaves room for the output slot at x 94.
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
		public class_2561 getTitle() {
			return class_2561.method_43471(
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
					// Ingredients are read row-major, so the list must hold width × height
					// entries. For example, at width 3, cell (2,1) is index 5.
					CountedIngredient counted = recipe
						.getCountedIngredients()
						.get(x + y * recipe.getRecipeWidth());
					// Slots are 18 px apart with a 1 px inset, and the background is drawn 1 px up
					// and left so it frames the item. Cell (2,1) lands at (37,19).
					IRecipeSlotBuilder slotBuilder =
						builder
							.addSlot(
								RecipeIngredientRole.INPUT,
								1 + x * 18,
								1 + y * 18
							)
							.setBackground(slot, -1, -1);
					// Empty cells still get a framed slot so the grid shape stays visible.
					if (!counted.isEmpty()) {
						List<class_1799> choices = new ArrayList<>();
						for (
							class_1799 option :
							counted.ingredient().method_8105()
						) {
							// Each option gets the ingredient's count applied before it is listed,
							// so the slot shows the amount needed.
							class_1799 stack = option.method_7972();
							stack.method_7939(counted.count());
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

	@Environment(EnvType.CLIENT)
	private record DisplayRecipe(
		List<class_1799> inputs,
		class_1799 output,
		boolean armor
	) {}

	@Environment(EnvType.CLIENT)
	private static final class OrderPreviewCategory
		implements IRecipeCategory<DisplayRecipe> {
		private final IDrawable background;
		private final IDrawable icon;
		private final IDrawableStatic slot;

		OrderPreviewCategory(IGuiHelper helper) {
			// 58 px tall fits the three-row armor grid: the last row starts at y 37 and its frame
			// ends at 54.
			this.background = helper.createBlankDrawable(116, 58);
			this.icon = helper.createDrawableItemStack(
				new class_1799(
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
		public class_2561 getTitle() {
			return class_2561.method_43471(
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
					class_1799 stack = recipe.inputs().get(i);
					IRecipeSlotBuilder slotBuilder =
						builder
							.addSlot(
								RecipeIngredientRole.INPUT,
								1 + i % 3 * 18,
								1 + i / 3 * 18
							)
							.setBackground(slot, -1, -1);
					// Empty grid cells keep their frame but get no item.
					if (!stack.method_7960()) {
						slotBuilder.addItemStack(stack);
					}
				}
			} else {
				// Banner previews use two input slots, 21 px apart on the middle row.
				builder
					.addSlot(RecipeIngredientRole.INPUT, 9, 19)
					.setBackground(slot, -1, -1)
					.addItemStack(recipe.inputs().get(0));
				builder
					.addSlot(RecipeIngredientRole.INPUT, 30, 19)
					.setBackground(slot, -1, -1)
					.addItemStack(recipe.inputs().get(1));
			}
			builder
				.addSlot(RecipeIngredientRole.OUTPUT, 91, 19)
				.setBackground(slot, -1, -1)
				.addItemStack(recipe.output());
		}
	}

	@Override
	public void onRuntimeAvailable(IJeiRuntime runtime) {
		IRecipeManager recipeManager =
			runtime.getRecipeManager();
		// Order armor recipes are already shown per style in the order previews, so their entries
		// in the standard crafting category are hidden. hideRecipes is skipped when none are
		// found.
		List<class_8786<class_3955>> duplicates =
			recipeManager
				.createRecipeLookup(RecipeTypes.CRAFTING)
				.get()
				.filter(recipe ->
					recipe.comp_1933()
						instanceof OrderArmorCraftingRecipe
				)
				.toList();
		if (!duplicates.isEmpty()) {
			recipeManager.hideRecipes(
				RecipeTypes.CRAFTING,
				duplicates
			);
		}
	}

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

	@Environment(EnvType.CLIENT)
	private static final class
		FullScreenExclusion<
		T extends class_465<?>
	>
		implements IGuiContainerHandler<T> {
		@Override
		public List<class_768> getGuiExtraAreas(T screen) {
			// JEI keeps its overlay out of the extra areas returned here. This one starts at 0,0
			// and is sized by the screen's field_22789 and field_22790.
			return List.of(
				new class_768(
					0,
					0,
					screen.field_22789,
					screen.field_22790
				)
			);
		}
	}

}
