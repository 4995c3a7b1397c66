/*
 * Simulates a soldier's hunger on the server and heals the soldier when well fed. Each tick() adds
 * a small base exhaustion, adds exhaustion for horizontal movement, turns every 4 points of
 * exhaustion into the loss of one saturation point (or one food point once saturation is empty),
 * and then heals an injured, well-fed soldier who is out of combat. eat() restores food, and
 * saturation is capped at the food level. When food crosses a speed-penalty tier or a hunger-state
 * boundary, a dirty flag is set, and callers read and clear it through the consume methods.
 */
package com.brirerio.mod.npc.core;

import com.brirerio.mod.npc.entity.MedievalSoldierEntity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.food.FoodProperties;

public final class NpcHungerData {
    public static final int MAX_FOOD = 20;
    public static final int SATIATED_THRESHOLD = 18;
    public static final int HUNGRY_THRESHOLD = 10;
    public static final int VERY_HUNGRY_THRESHOLD = 5;
    public static final int SLOW_FOOD_THRESHOLD = 6;
    public static final int VERY_SLOW_FOOD_THRESHOLD = 2;

    private int foodLevel = MAX_FOOD;
    private float saturationLevel = 5.0f;
    private float exhaustion;
    private double lastX;
    private double lastZ;
    private boolean positionInitialized;
    private int regenerationTicks;
    /**
     * Both flags start true, so the first consume call after construction reports a change and
     * callers apply the initial penalty and warning state.
     */
    private boolean speedPenaltyDirty = true;
    private boolean warningStateDirty = true;

    /** A well-fed, injured soldier out of combat regains 0.5 health every 100 ticks. */
    private static final int REGEN_INTERVAL_TICKS = 100;
    private static final float REGEN_HEALTH = 0.5f;
    private static final float REGEN_EXHAUSTION = 1.5f;

    /**
     * Tiers by food level: 0–2 gives 2, 3–6 gives 1, and 7 or more gives 0.
     */
    private static int movementPenaltyTier(int food) {
        if (food <= VERY_SLOW_FOOD_THRESHOLD) return 2;
        if (food <= SLOW_FOOD_THRESHOLD) return 1;
        return 0;
    }

    /**
     * Ranges: 18–20 is SATIATED, 11–17 NORMAL, 6–10 HUNGRY and 0–5 VERY_HUNGRY, so food 10 already
     * counts as HUNGRY.
     */
    private static NpcHungerState stateForFood(int food) {
        if (food >= SATIATED_THRESHOLD) return NpcHungerState.SATIATED;
        if (food > HUNGRY_THRESHOLD) return NpcHungerState.NORMAL;
        if (food > VERY_HUNGRY_THRESHOLD) return NpcHungerState.HUNGRY;
        return NpcHungerState.VERY_HUNGRY;
    }

    /**
     * Only sets flags and never clears them. For example, food 7→6 changes tier 0 to 1 and sets
     * the speed flag. Food 6→5 stays in tier 1 but goes from HUNGRY to VERY_HUNGRY, so only the
     * warning flag is set.
     */
    private void changedFoodLevel(int oldFood) {
        if (movementPenaltyTier(oldFood) != movementPenaltyTier(foodLevel)) {
            speedPenaltyDirty = true;
        }
        if (stateForFood(oldFood) != stateForFood(foodLevel)) {
            warningStateDirty = true;
        }
    }

    /**
     * Read-and-clear: a second call with no food change in between returns false.
     */
    public boolean consumeSpeedPenaltyChange() {
        boolean result = speedPenaltyDirty;
        speedPenaltyDirty = false;
        return result;
    }

    public boolean consumeWarningStateChange() {
        boolean result = warningStateDirty;
        warningStateDirty = false;
        return result;
    }

    public int getFoodLevel() { return foodLevel; }
    public float getSaturationLevel() { return saturationLevel; }

    public NpcHungerState getState() {
        return stateForFood(foodLevel);
    }

    public boolean needsFood() {
        return foodLevel <= HUNGRY_THRESHOLD;
    }

    /** Wounds are more urgent than maintaining the odd hunger point above Hungry. */
    public boolean shouldEat(MedievalSoldierEntity soldier) {
        if (needsFood()) return true;
        if (soldier == null) return false;
        if (soldier.getHealth() >= soldier.getMaxHealth()) return false;
        return foodLevel <= SATIATED_THRESHOLD;
    }

    /**
     * Turns the item's absolute saturation into a per-point modifier, which the other overload
     * multiplies back by nutrition×2. For example, nutrition 6 and saturation 7.2 give modifier
     * 0.6 and a gain of 7.2. Math.max guards against division by zero when nutrition is 0, and
     * that case then returns early.
     */
    public void eat(FoodProperties food) {
        if (food == null) return;
        eat(food.nutrition(), food.saturation() / (2.0f * Math.max(1, food.nutrition())));
    }

    public void eat(int hunger, float saturationModifier) {
        int restored = Math.max(0, hunger);
        if (restored <= 0) return;
        int oldFood = foodLevel;
        foodLevel = Math.min(MAX_FOOD, foodLevel + restored);
        changedFoodLevel(oldFood);
        // The gain uses the requested amount, not what fit under MAX_FOOD: food 15 eating 8 ends
        // at 20 but gains saturation for 8 points, and the total is then capped at the new food
        // level.
        float saturationGain = restored * Math.max(0f, saturationModifier) * 2f;
        saturationLevel = Math.min(foodLevel, saturationLevel + saturationGain);
    }

    public void tick(MedievalSoldierEntity soldier) {
        // Order matters: this tick's exhaustion is spent before regeneration checks wellFed, and
        // regeneration's own exhaustion is spent on the next tick.
        if (soldier == null || soldier.level().isClientSide) return;
        addExhaustion(0.0015f);
        tickMovementExhaustion(soldier);
        processExhaustion();
        tickNaturalRegeneration(soldier);
    }

    /**
     * The counter only grows over consecutive eligible ticks, and any ineligible tick resets it.
     * Combat means having a target, or a living last attacker within 12 blocks (squared distance
     * below 144).
     */
    private void tickNaturalRegeneration(MedievalSoldierEntity soldier) {
        boolean injured = soldier.getHealth() < soldier.getMaxHealth();
        boolean wellFed = foodLevel >= SATIATED_THRESHOLD;
        boolean activeCombat = soldier.getTarget() != null;
        LivingEntity attacker = soldier.getLastHurtByMob();
        if (!activeCombat && attacker != null && attacker.isAlive() && soldier.distanceToSqr(attacker) < 12.0 * 12.0) {
            activeCombat = true;
        }
        if (!injured || !wellFed || activeCombat) {
            regenerationTicks = 0;
            return;
        }
        if (++regenerationTicks < REGEN_INTERVAL_TICKS) return;
        regenerationTicks = 0;
        soldier.heal(REGEN_HEALTH);
        addExhaustion(REGEN_EXHAUSTION);
    }

    /**
     * The first call after construction or readNbt only records a baseline, so a position jump on
     * load costs nothing. Exhaustion is double with a target: 0.2 blocks per tick adds 0.002
     * without a target and 0.004 with one.
     */
    private void tickMovementExhaustion(MedievalSoldierEntity soldier) {
        if (!positionInitialized) {
            lastX = soldier.getX();
            lastZ = soldier.getZ();
            positionInitialized = true;
            return;
        }
        double dx = soldier.getX() - lastX;
        double dz = soldier.getZ() - lastZ;
        double horizontalDistance = Math.sqrt(dx * dx + dz * dz);
        lastX = soldier.getX();
        lastZ = soldier.getZ();
        if (horizontalDistance <= 0.001) return;
        float factor = soldier.getTarget() == null ? 0.01f : 0.02f;
        addExhaustion((float) horizontalDistance * factor);
    }

    /**
     * Non-positive amounts are ignored, and the cap of 40 limits processExhaustion to 10 steps.
     */
    public void addExhaustion(float amount) {
        if (amount <= 0) return;
        exhaustion = Math.min(40f, exhaustion + amount);
    }

    /**
     * A remainder below 4 carries over, and at food 0 the exhaustion is still spent. For example,
     * exhaustion 9.5, saturation 0.5 and food 12: the first step takes saturation to 0, the second
     * takes food to 11, and 1.5 is left.
     */
    private void processExhaustion() {
        int oldFood = foodLevel;
        while (exhaustion >= 4f) {
            exhaustion -= 4f;
            if (saturationLevel > 0f) {
                saturationLevel = Math.max(0f, saturationLevel - 1f);
            } else if (foodLevel > 0) {
                foodLevel--;
            }
        }
        if (foodLevel != oldFood) changedFoodLevel(oldFood);
    }

    /**
     * The position baseline, regeneration timer and dirty flags are not saved; they are rebuilt
     * after loading.
     */
    public CompoundTag toNbt() {
        CompoundTag nbt = new CompoundTag();
        nbt.putInt("Food", foodLevel);
        nbt.putFloat("Saturation", saturationLevel);
        nbt.putFloat("Exhaustion", exhaustion);
        return nbt;
    }

    /**
     * Food is clamped to 0–20 first, so the saturation clamp uses the loaded food level. Missing
     * or wrongly typed keys keep the current values. Resetting the baseline and marking both flags
     * dirty makes the first tick skip movement and makes callers reapply penalties.
     */
    public void readNbt(CompoundTag nbt) {
        if (nbt == null) return;
        if (nbt.contains("Food", Tag.TAG_INT)) foodLevel = Math.max(0, Math.min(MAX_FOOD, nbt.getInt("Food")));
        if (nbt.contains("Saturation", Tag.TAG_FLOAT)) saturationLevel = Math.max(0f, Math.min(foodLevel, nbt.getFloat("Saturation")));
        if (nbt.contains("Exhaustion", Tag.TAG_FLOAT)) exhaustion = Math.max(0f, Math.min(40f, nbt.getFloat("Exhaustion")));
        positionInitialized = false;
        regenerationTicks = 0;
        speedPenaltyDirty = true;
        warningStateDirty = true;
    }
}
