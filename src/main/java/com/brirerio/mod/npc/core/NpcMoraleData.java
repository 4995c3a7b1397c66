/*
 * Keeps a morale value clamped to 0–100 that starts at 50; each update call moves it by hunger and
 * health.
 */
package com.brirerio.mod.npc.core;

public final class NpcMoraleData {
    public static final float MIN = 0.0f;
    public static final float MAX = 100.0f;
    public static final float DEFAULT = 50.0f;
    public static final float NORMAL_RECOVERY_CEILING = 65.0f;

    private float morale = DEFAULT;

    public float get() { return morale; }

    public void set(float value) { morale = clamp(value); }

    public void add(float amount) { set(morale + amount); }

    /**
     * VERY_HUNGRY always takes 2. HUNGRY takes 1 but never below 35, and leaves values already at
     * or below 35 alone. Otherwise, satiety or health of at least 85% adds 2 only while below 65,
     * so 64 becomes 66.
     */
    public void update(NpcHungerState hunger, float healthFraction) {
        float next = morale;
        if (hunger == NpcHungerState.VERY_HUNGRY) {
            next -= 2.0f;
        } else if (hunger == NpcHungerState.HUNGRY) {
            if (next > 35.0f) next = Math.max(35.0f, next - 1.0f);
        } else if (hunger == NpcHungerState.SATIATED || healthFraction >= 0.85f) {
            if (next < NORMAL_RECOVERY_CEILING) next += 2.0f;
        }
        set(next);
    }

    public static float clamp(float value) {
        return Math.max(MIN, Math.min(MAX, value));
    }
}
