// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world;

/** How hard a place is right now: the level difficulty, raised with the days played. */
public class DifficultyInstance {
    private final float effectiveDifficulty;

    public DifficultyInstance(Difficulty base, long levelTime, long chunkInhabitedTime, float moonBrightness) {
        this.effectiveDifficulty = calculate(base, levelTime, chunkInhabitedTime, moonBrightness);
    }

    /** The difficulty id, raised by up to half over the first 60 in-game days and by moonlight. */
    private static float calculate(Difficulty difficulty, long levelTime, long inhabited, float moon) {
        if (difficulty == Difficulty.PEACEFUL) return 0.0F;
        float age = Math.max(0.0F, Math.min(1.0F, levelTime / (60.0F * 24000.0F)));
        return difficulty.getId() * (1.0F + 0.5F * age + 0.1F * Math.max(0.0F, Math.min(1.0F, moon)));
    }
}
