/*
 * Draws the catapult, field cannon and stationary cannon items by rendering a real entity of the
 * matching type rather than a flat model. renderByItem picks the entity from the stack's item,
 * creates it on first need against the current client level and caches it, and drops all cached
 * entities when that level changes. renderEntity then applies the transform chosen for the display
 * context through ItemTransformUtil and passes the entity to the entity render dispatcher at the
 * origin. Nothing is drawn while no level is loaded.
 */
package com.brirerio.mod.client.render;

import com.brirerio.mod.entity.cannon.FieldCannonEntity;
import com.brirerio.mod.entity.cannon.StationaryCannonEntity;
import com.brirerio.mod.entity.catapult.CatapultEntity;
import com.brirerio.mod.registry.ModEntities;
import com.brirerio.mod.registry.ModItems;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public final class ForgeMachineItemRenderer extends BlockEntityWithoutLevelRenderer {
	/**
	 * Shared instance, built once when the class initialises, using the dispatcher and entity
	 * models of the running client.
	 */
	public static final ForgeMachineItemRenderer INSTANCE = new ForgeMachineItemRenderer();

	/**
	 * Cached preview entities, one per item kind, all created in previewWorld; a null field means
	 * the next render creates it.
	 */
	private CatapultEntity catapult;
	private FieldCannonEntity fieldCannon;
	private StationaryCannonEntity stationaryCannon;
	private Level previewWorld;

	private ForgeMachineItemRenderer() {
		super(Minecraft.getInstance().getBlockEntityRenderDispatcher(), Minecraft.getInstance().getEntityModels());
	}

	@Override
	public void renderByItem(ItemStack stack, ItemDisplayContext mode, PoseStack matrices,
			MultiBufferSource consumers, int light, int overlay) {
		var client = Minecraft.getInstance();
		var world = client.level;
		if (world == null) return;
		// The cached entities belong to the old level, so switching levels clears them all and
		// each is recreated on its next render.
		if (previewWorld != world) {
			previewWorld = world;
			catapult = null;
			fieldCannon = null;
			stationaryCannon = null;
		}

		if (stack.is(ModItems.CATAPULT)) {
			// create can yield null; renderEntity then draws nothing for this stack.
			if (catapult == null) catapult = ModEntities.CATAPULT.create(world);
			renderEntity(catapult, mode, matrices, consumers, light, RenderTransforms.Target.CATAPULT_GUI,
					RenderTransforms.Target.CATAPULT_FIRST_PERSON, RenderTransforms.Target.CATAPULT_THIRD_PERSON,
					RenderTransforms.Target.CATAPULT_FIXED, RenderTransforms.Target.CATAPULT_GROUND);
		} else if (stack.is(ModItems.FIELD_CANNON)) {
			if (fieldCannon == null) fieldCannon = ModEntities.FIELD_CANNON.create(world);
			renderEntity(fieldCannon, mode, matrices, consumers, light, RenderTransforms.Target.FIELD_CANNON_GUI,
					RenderTransforms.Target.FIELD_CANNON_FIRST_PERSON, RenderTransforms.Target.FIELD_CANNON_THIRD_PERSON,
					RenderTransforms.Target.FIELD_CANNON_FIXED, RenderTransforms.Target.FIELD_CANNON_GROUND);
		} else if (stack.is(ModItems.STATIONARY_CANNON)) {
			if (stationaryCannon == null) stationaryCannon = ModEntities.STATIONARY_CANNON.create(world);
			// Yaw, previous yaw and barrel pitch are reset on every render, so the item always
			// shows the same pose and partial-tick interpolation between the two yaw values stays
			// at zero.
			if (stationaryCannon != null) {
				stationaryCannon.setYRot(0f);
				stationaryCannon.yRotO = 0f;
				stationaryCannon.setBarrelPitch(0f);
			}
			// The stationary cannon item uses the FORTRESS_CANNON transform targets.
			renderEntity(stationaryCannon, mode, matrices, consumers, light, RenderTransforms.Target.FORTRESS_CANNON_GUI,
					RenderTransforms.Target.FORTRESS_CANNON_FIRST_PERSON, RenderTransforms.Target.FORTRESS_CANNON_THIRD_PERSON,
					RenderTransforms.Target.FORTRESS_CANNON_FIXED, RenderTransforms.Target.FORTRESS_CANNON_GROUND);
		}
	}

	private static void renderEntity(Entity entity, ItemDisplayContext mode, PoseStack matrices,
			MultiBufferSource consumers, int light, RenderTransforms.Target gui, RenderTransforms.Target first,
			RenderTransforms.Target third, RenderTransforms.Target fixed, RenderTransforms.Target ground) {
		if (entity == null) return;
		var client = Minecraft.getInstance();
		// Push and pop keep the item transform from leaking into whatever the caller draws next.
		matrices.pushPose();
		// false skips the block-renderer centering shift, so the entity is drawn from its own
		// origin after the transform.
		ItemTransformUtil.apply(matrices, ItemTransformUtil.select(mode, gui, first, third, fixed, ground), mode, false);
		// Drawn at the origin with zero yaw, using the client's partial tick so animated parts
		// match the current frame.
		client.getEntityRenderDispatcher().render(entity, 0.0D, 0.0D, 0.0D, 0.0F,
				client.getTimer().getGameTimeDeltaPartialTick(false), matrices, consumers, light);
		matrices.popPose();
	}
}
