// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.entity.ai.attributes;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;

/**
 * getSupplier checks the mod map first, then a small fixed table in which zombified piglins reuse
 * the zombie supplier. Minecraft's table covers every vanilla living type and gives zombified
 * piglins their own values, with higher attack damage.
 */
public class DefaultAttributes {
    private static final Map<EntityType<?>, AttributeSupplier> SUPPLIERS = new HashMap<>();
    // Filled by NeoForge's EntityAttributeCreationEvent (the start hands this map to the event).
    private static final Map<EntityType<? extends LivingEntity>, AttributeSupplier> MOD_SUPPLIERS = new HashMap<>();

    static {
        SUPPLIERS.put(EntityType.PLAYER, Player.createAttributes().build());
        SUPPLIERS.put(EntityType.VILLAGER, Mob.createMobAttributes().add(Attributes.MOVEMENT_SPEED, 0.5).add(Attributes.FOLLOW_RANGE, 48.0).build());
        SUPPLIERS.put(EntityType.HORSE, net.minecraft.world.entity.animal.horse.AbstractHorse.createBaseHorseAttributes().build());
        AttributeSupplier zombie = Monster.createMonsterAttributes().add(Attributes.FOLLOW_RANGE, 35.0).add(Attributes.MOVEMENT_SPEED, 0.23).add(Attributes.ATTACK_DAMAGE, 3.0).add(Attributes.ARMOR, 2.0).build();
        SUPPLIERS.put(EntityType.ZOMBIE, zombie);
        SUPPLIERS.put(EntityType.ZOMBIFIED_PIGLIN, zombie);
        SUPPLIERS.put(EntityType.SKELETON, Monster.createMonsterAttributes().add(Attributes.MOVEMENT_SPEED, 0.25).build());
        SUPPLIERS.put(EntityType.CREEPER, Monster.createMonsterAttributes().add(Attributes.MOVEMENT_SPEED, 0.25).build());
        SUPPLIERS.put(EntityType.ENDERMAN, Monster.createMonsterAttributes().add(Attributes.MAX_HEALTH, 40.0).add(Attributes.MOVEMENT_SPEED, 0.3).add(Attributes.ATTACK_DAMAGE, 7.0).add(Attributes.FOLLOW_RANGE, 64.0).build());
        SUPPLIERS.put(EntityType.SLIME, Monster.createMonsterAttributes().add(Attributes.MOVEMENT_SPEED, 0.2).build());
        SUPPLIERS.put(EntityType.GHAST, Mob.createMobAttributes().add(Attributes.MAX_HEALTH, 10.0).add(Attributes.FOLLOW_RANGE, 100.0).build());
    }

    public static AttributeSupplier getSupplier(EntityType<? extends LivingEntity> type) {
        AttributeSupplier mod = MOD_SUPPLIERS.get(type);
        return mod != null ? mod : SUPPLIERS.get(type);
    }

    /** NeoForge's side of the table: the map EntityAttributeCreationEvent puts mod entity attributes into. */
    public static Map<EntityType<? extends LivingEntity>, AttributeSupplier> modSuppliers() {
        return MOD_SUPPLIERS;
    }
}
