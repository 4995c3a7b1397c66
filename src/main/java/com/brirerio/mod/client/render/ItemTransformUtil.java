/*
 * Maps an item display context to its configured transform and applies that transform to a pose
 * stack. select picks one of five targets and looks it up; apply translates, rotates about X, Y
 * then Z, and scales, with a pivot shift for FIXED and an optional centering shift.
 */
package com.brirerio.mod.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.world.item.ItemDisplayContext;

public final class ItemTransformUtil {
	private ItemTransformUtil() {
	}

	public static RenderTransforms.Transform select(ItemDisplayContext mode, RenderTransforms.Target gui,
			RenderTransforms.Target firstPerson, RenderTransforms.Target thirdPerson, RenderTransforms.Target fixed,
			RenderTransforms.Target ground) {
		return switch (mode) {
			case GUI -> RenderTransforms.get(gui);
			case FIRST_PERSON_LEFT_HAND, FIRST_PERSON_RIGHT_HAND -> RenderTransforms.get(firstPerson);
			case THIRD_PERSON_LEFT_HAND, THIRD_PERSON_RIGHT_HAND -> RenderTransforms.get(thirdPerson);
			case FIXED -> RenderTransforms.get(fixed);
			case GROUND -> RenderTransforms.get(ground);
			// Every context without its own case, such as HEAD or NONE, reuses the GUI transform.
			default -> RenderTransforms.get(gui);
		};
	}

	public static void apply(PoseStack matrices, RenderTransforms.Transform transform, ItemDisplayContext mode,
			boolean centerForBlockRenderer) {
		// Translation comes before rotation and scale, so it is in unscaled units and the
		// rotations do not move it.
		matrices.translate(transform.translationX, transform.translationY, transform.translationZ);
		// In FIXED mode the rotations pivot about the block centre rather than its corner, undone
		// again after rotating.
		if (mode == ItemDisplayContext.FIXED) matrices.translate(0.5D, 0.5D, 0.5D);
		matrices.mulPose(Axis.XP.rotationDegrees(transform.rotationX));
		matrices.mulPose(Axis.YP.rotationDegrees(transform.rotationY));
		matrices.mulPose(Axis.ZP.rotationDegrees(transform.rotationZ));
		if (mode == ItemDisplayContext.FIXED) matrices.translate(-0.5D, -0.5D, -0.5D);
		matrices.scale(transform.scale, transform.scale, transform.scale);
		// Applied after scaling, so the shift is in scaled units: with scale 0.5 it moves the
		// model 0.25 on x and z in the outer space.
		if (centerForBlockRenderer) matrices.translate(-0.5D, 0.0D, -0.5D);
	}
}
