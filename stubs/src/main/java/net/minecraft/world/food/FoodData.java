// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.food;

public class FoodData {
    private int foodLevel = 20;
    private float saturationLevel = 5.0F;
    private float exhaustionLevel;

    public void eat(int nutrition, float saturation) {
        foodLevel = Math.max(0, Math.min(20, nutrition + foodLevel));
        saturationLevel = Math.max(0.0F, Math.min(saturation + saturationLevel, foodLevel));
    }

    public void eat(FoodProperties food) { eat(food.nutrition(), food.saturation()); }

    public int getFoodLevel() { return foodLevel; }

    public void setFoodLevel(int level) { this.foodLevel = level; }

    public float getSaturationLevel() { return saturationLevel; }

    public void setSaturation(float saturation) { this.saturationLevel = saturation; }

    public boolean needsFood() { return foodLevel < 20; }

    public void addExhaustion(float exhaustion) { exhaustionLevel = Math.min(exhaustionLevel + exhaustion, 40.0F); }

    private int tickTimer;

    /**
     * The stand-in's rule: every 4 exhaustion uses a saturation point, or a food point when saturation
     * is gone. Every 4 seconds (80 ticks) a hurt player with food above half heals 1 (at an exhaustion
     * of 4), and a player with no food left loses 1, down to half health.
     */
    public void tick(net.minecraft.world.entity.player.Player player) {
        if (exhaustionLevel >= 4.0F) {
            exhaustionLevel -= 4.0F;
            if (saturationLevel > 0.0F) saturationLevel = Math.max(saturationLevel - 1.0F, 0.0F);
            else foodLevel = Math.max(foodLevel - 1, 0);
        }
        if (++tickTimer < 80) return;
        tickTimer = 0;
        boolean regen = player.level().getGameRules().getBoolean(net.minecraft.world.level.GameRules.RULE_NATURAL_REGENERATION);
        if (regen && foodLevel > 10 && player.getHealth() < player.getMaxHealth()) {
            player.heal(1.0F);
            addExhaustion(4.0F);
        } else if (foodLevel <= 0 && player.getHealth() > player.getMaxHealth() / 2) {
            player.hurt(player.damageSources().starve(), 1.0F);
        }
    }
}
