// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.client.model;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.world.entity.HumanoidArm;

public interface ArmedModel {
    /** Moves the pose to the given arm, where a held item is drawn. */
    void translateToHand(HumanoidArm side, PoseStack poseStack);
}
