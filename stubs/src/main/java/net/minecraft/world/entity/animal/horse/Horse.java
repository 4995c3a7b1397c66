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

    /** Rolls the horse's random health, speed and jump strength. */
    @Override
    public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty, MobSpawnType spawnType, SpawnGroupData data) {
        getAttribute(Attributes.MAX_HEALTH).setBaseValue(15.0F + random.nextInt(8) + random.nextInt(9));
        getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue((0.45F + random.nextDouble() * 0.3 + random.nextDouble() * 0.3 + random.nextDouble() * 0.3) * 0.25);
        getAttribute(Attributes.JUMP_STRENGTH).setBaseValue(0.4F + random.nextDouble() * 0.2 + random.nextDouble() * 0.2 + random.nextDouble() * 0.2);
        setHealth(getMaxHealth());
        return super.finalizeSpawn(level, difficulty, spawnType, data);
    }
}
