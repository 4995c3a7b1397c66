// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.entity.animal.horse;

import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;

public class Horse extends AbstractHorse {
    public Horse(EntityType<? extends Horse> type, Level level) {
        super(type, level);
    }

    /** Rolls the horse's health (20-30), speed (0.2-0.3) and jump strength (0.5-0.9), each evenly. */
    @Override
    public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty, MobSpawnType spawnType, SpawnGroupData data) {
        // Vanilla sums several random draws, so health runs 15 to 30 and clusters mid-range; it
        // picks coat and markings.
        getAttribute(Attributes.MAX_HEALTH).setBaseValue(20 + random.nextInt(11));
        getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(0.2 + random.nextDouble() * 0.1);
        getAttribute(Attributes.JUMP_STRENGTH).setBaseValue(0.5 + random.nextDouble() * 0.4);
        setHealth(getMaxHealth());
        return super.finalizeSpawn(level, difficulty, spawnType, data);
    }
}
