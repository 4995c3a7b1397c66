/*
 * Routes built-in item rendering for the mod's special items to their own static renderers. Stacks
 * are tested in a fixed order and the first match wins; order-shield items are recognised through
 * the shield renderer's own supports check. Any other stack goes to a plain vanilla
 * BlockEntityWithoutLevelRenderer built the first time one is needed.
 */
package com.brirerio.mod.client.render;

import com.brirerio.mod.client.ammunition.SpecialPayloadBuiltinItemRenderer;
import com.brirerio.mod.client.cannon.DecorativeFortressCannonBuiltinItemRenderer;
import com.brirerio.mod.client.catapult.DecorativeCatapultBuiltinItemRenderer;
import com.brirerio.mod.client.fieldcannon.DecorativeFieldCannonBuiltinItemRenderer;
import com.brirerio.mod.client.guillotine.RoyalGuillotineBuiltinItemRenderer;
import com.brirerio.mod.client.item.OrderShieldBuiltinItemRenderer;
import com.brirerio.mod.client.storage.WickerBasketBuiltinItemRenderer;
import com.brirerio.mod.client.wheel.WheelBuiltinItemRenderer;
import com.brirerio.mod.registry.ModBlocks;
import com.brirerio.mod.registry.ModItems;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

public final class ForgeSpecialItemRenderer extends BlockEntityWithoutLevelRenderer {
	public static final ForgeSpecialItemRenderer INSTANCE = new ForgeSpecialItemRenderer();

	/**
	 * Created lazily in renderByItem and kept for later fallback calls.
	 */
	private BlockEntityWithoutLevelRenderer vanillaFallback;

	private ForgeSpecialItemRenderer() {
		super(Minecraft.getInstance().getBlockEntityRenderDispatcher(), Minecraft.getInstance().getEntityModels());
	}

	@Override
	public void renderByItem(ItemStack stack, ItemDisplayContext mode, PoseStack matrices,
			MultiBufferSource consumers, int light, int overlay) {
		// Both payload items share one renderer, which receives the stack to tell them apart.
		if (stack.is(ModItems.EXPLOSIVE_PAYLOAD) || stack.is(ModItems.FIRE_PAYLOAD)) {
			SpecialPayloadBuiltinItemRenderer.render(stack, mode, matrices, consumers, light, overlay);
		} else if (stack.is(ModBlocks.WHEEL.asItem())) {
			WheelBuiltinItemRenderer.render(stack, mode, matrices, consumers, light, overlay);
		} else if (stack.is(ModBlocks.WICKER_BASKET.asItem())) {
			WickerBasketBuiltinItemRenderer.render(stack, mode, matrices, consumers, light, overlay);
		} else if (stack.is(ModBlocks.ROYAL_GUILLOTINE.asItem())) {
			RoyalGuillotineBuiltinItemRenderer.render(stack, mode, matrices, consumers, light, overlay);
		} else if (stack.is(ModBlocks.DECORATIVE_CATAPULT.asItem())) {
			DecorativeCatapultBuiltinItemRenderer.render(stack, mode, matrices, consumers, light, overlay);
		} else if (stack.is(ModBlocks.DECORATIVE_FIELD_CANNON.asItem())) {
			DecorativeFieldCannonBuiltinItemRenderer.render(stack, mode, matrices, consumers, light, overlay);
		} else if (stack.is(ModBlocks.DECORATIVE_FORTRESS_CANNON.asItem())) {
			DecorativeFortressCannonBuiltinItemRenderer.render(stack, mode, matrices, consumers, light, overlay);
		} else if (OrderShieldBuiltinItemRenderer.supports(stack.getItem())) {
			OrderShieldBuiltinItemRenderer.render(stack, mode, matrices, consumers, light, overlay);
		} else {
			// The reload call fills in the models the vanilla renderer sets up on resource reload,
			// so they exist before its first render; it runs only here, when the fallback is
			// created.
			if (vanillaFallback == null) {
				var client = Minecraft.getInstance();
				vanillaFallback = new BlockEntityWithoutLevelRenderer(client.getBlockEntityRenderDispatcher(),
						client.getEntityModels());
				vanillaFallback.onResourceManagerReload(client.getResourceManager());
			}
			vanillaFallback.renderByItem(stack, mode, matrices, consumers, light, overlay);
		}
	}
}
