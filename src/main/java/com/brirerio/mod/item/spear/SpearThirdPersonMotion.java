/*
 * Turns a swing progress and a count of use ticks into eased pose values for holding a spear in
 * third person. Each value is built from clamped smoothstep ramps over fixed sub-ranges of the
 * input.
 */
package com.brirerio.mod.item.spear;

public final class SpearThirdPersonMotion {
    public static final float ATTACK_HAND_BASE_PITCH = -0.08F;
    public static final float SUPPORT_HAND_BASE_PITCH = -0.30F;

    private SpearThirdPersonMotion() {
    }

    /**
     * Sums three eased ramps: +0.10 by progress 0.15, −0.24 by 0.35 and +0.14 by 1.0. The offset
     * therefore bottoms out at −0.14 after the thrust and returns to 0 at full swing.
     */
    public static float attackArmPitchRadians(float swingProgress) {
        float prepare = phase(swingProgress, 0.0F, 0.15F);
        float thrust = phase(swingProgress, 0.15F, 0.35F);
        float recover = phase(swingProgress, 0.35F, 1.0F);
        return (0.10F * prepare) - (0.24F * thrust) + (0.14F * recover);
    }

    /**
     * Rises from 0 to 1 over progress 0.15–0.35, then falls back to 0 by 1.0.
     */
    public static float attackTravel(float swingProgress) {
        return Math.max(0.0F, phase(swingProgress, 0.15F, 0.35F) - phase(swingProgress, 0.35F, 1.0F));
    }

    /**
     * Reaches 1 after five ticks and stays there.
     */
    public static float braceRaise(float usingTicks) {
        return smooth(usingTicks / 5.0F);
    }

    private static float phase(float value, float start, float end) {
        return smooth((value - start) / (end - start));
    }

    /**
     * Smoothstep, t²(3−2t), with zero slope at both ends, so ramps ease in and out.
     */
    private static float smooth(float value) {
        float t = clamp01(value);
        return t * t * (3.0F - (2.0F * t));
    }

    private static float clamp01(float value) {
        return Math.max(0.0F, Math.min(1.0F, value));
    }
}
