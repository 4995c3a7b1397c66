/*
 * Holds the entity age at which each of five one-shot animations (spear, melee, till, plant,
 * harvest) last started, and turns a current, possibly partial-tick, age into a 0 to 1 progress
 * value. Starting an animation again overwrites its start age. A result of -1 tells the caller
 * that the animation is not playing.
 */
package com.brirerio.mod.npc.entity;

import net.minecraft.util.Mth;

/**
 * Compact animation timeline state for soldier combat and farming poses.
 */
final class MedievalSoldierAnimationState {
    /**
     * Integer.MIN_VALUE marks an animation that has never started; progress() tests for it before
     * doing any arithmetic.
     */
    private int spearStartAge = Integer.MIN_VALUE;
    private int meleeStartAge = Integer.MIN_VALUE;
    private int farmTillStartAge = Integer.MIN_VALUE;
    private int farmPlantStartAge = Integer.MIN_VALUE;
    private int farmHarvestStartAge = Integer.MIN_VALUE;

    void startSpear(int age) { spearStartAge = age; }
    void startMelee(int age) { meleeStartAge = age; }
    void startFarmTill(int age) { farmTillStartAge = age; }
    void startFarmPlant(int age) { farmPlantStartAge = age; }
    void startFarmHarvest(int age) { farmHarvestStartAge = age; }

    float spearProgress(float age, float duration) { return progress(age, spearStartAge, duration); }
    float meleeProgress(float age, float duration) { return progress(age, meleeStartAge, duration); }
    float farmTillProgress(float age, float duration) { return progress(age, farmTillStartAge, duration); }
    float farmPlantProgress(float age, float duration) { return progress(age, farmPlantStartAge, duration); }
    float farmHarvestProgress(float age, float duration) { return progress(age, farmHarvestStartAge, duration); }

    /**
     * Example: start 100, age 110.5 and duration 20 give elapsed 10.5 and progress 0.525. At age
     * 121, elapsed 21 exceeds the duration and the result is -1, as it is for an age earlier than
     * the start.
     */
    private static float progress(float age, int start, float duration) {
        if (start == Integer.MIN_VALUE) return -1.0F;
        float elapsed = age - start;
        if (elapsed < 0.0F || elapsed > duration) return -1.0F;
        return Mth.clamp(elapsed / duration, 0.0F, 1.0F);
    }
}
