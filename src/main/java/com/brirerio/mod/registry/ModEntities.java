/*
 * Creates the mod's entity types and registers them in the built-in entity-type registry, each
 * from an EntityType.Builder that sets hitbox size, client tracking range and update interval. The
 * private generic register runs once per field during class initialization. The public no-argument
 * register is called at startup, forces that initialization, and then passes all six types to
 * RegisteredContent.bindEntities.
 */
package com.brirerio.mod.registry;

import com.brirerio.mod.BrireRioCore;
import com.brirerio.mod.entity.cannon.CannonballEntity;
import com.brirerio.mod.entity.cannon.FieldCannonEntity;
import com.brirerio.mod.entity.cannon.StationaryCannonEntity;
import com.brirerio.mod.entity.catapult.CatapultEntity;
import com.brirerio.mod.entity.catapult.CatapultStoneEntity;
import com.brirerio.mod.npc.entity.MedievalSoldierEntity;
import com.brirerio.mod.platform.RegisteredContent;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;

public final class ModEntities {
    /**
     * sized(0.38F, 0.38F) is hitbox width and height in blocks, clientTrackingRange(6) is measured
     * in chunks, and updateInterval(1) syncs the entity to clients every tick.
     */
    public static final EntityType<CannonballEntity> CANNONBALL = register("cannonball",
            EntityType.Builder.of(CannonballEntity::new, MobCategory.MISC).sized(0.38F, 0.38F).clientTrackingRange(6).updateInterval(1)
    );
    public static final EntityType<FieldCannonEntity> FIELD_CANNON = register("field_cannon",
            EntityType.Builder.of(FieldCannonEntity::new, MobCategory.MISC).sized(2.1F, 1.85F).clientTrackingRange(6).updateInterval(1)
    );
    public static final EntityType<StationaryCannonEntity> STATIONARY_CANNON = register("stationary_cannon",
            EntityType.Builder.of(StationaryCannonEntity::new, MobCategory.MISC).sized(2.05F, 1.65F).clientTrackingRange(6).updateInterval(1)
    );
    /**
     * Tracked out to 8 chunks, farther than the other types, which use 6.
     */
    public static final EntityType<CatapultStoneEntity> CATAPULT_STONE = register("catapult_stone",
            EntityType.Builder.of(CatapultStoneEntity::new, MobCategory.MISC).sized(0.55F, 0.55F).clientTrackingRange(8).updateInterval(1)
    );
    public static final EntityType<CatapultEntity> CATAPULT = register("catapult",
            EntityType.Builder.of(CatapultEntity::new, MobCategory.MISC).sized(3.75F, 2.95F).clientTrackingRange(6).updateInterval(1)
    );
    /**
     * Uses CREATURE instead of MISC and updateInterval(2), so clients get position updates every
     * second tick.
     */
    public static final EntityType<MedievalSoldierEntity> SOLDIER = register("soldier",
            EntityType.Builder.of(MedievalSoldierEntity::new, MobCategory.CREATURE).sized(0.6F, 1.95F).clientTrackingRange(6).updateInterval(2)
    );

    private ModEntities() {
    }

    /**
     * Builds the namespaced id twice: once as the registry key and once, as a string, for
     * builder.build. The cast returns the registered value typed as EntityType<T>.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Entity> EntityType<T> register(String path, EntityType.Builder<T> builder) {
        return (EntityType<T>) Registry.register(BuiltInRegistries.ENTITY_TYPE, BrireRioCore.id(path), builder.build(BrireRioCore.id(path).toString()));
    }

    /**
     * Reading the static fields here guarantees the registrations above have already run before
     * the types are bound.
     */
    public static void register() {
        RegisteredContent.bindEntities(
                CANNONBALL,
                FIELD_CANNON,
                STATIONARY_CANNON,
                CATAPULT_STONE,
                CATAPULT,
                SOLDIER
        );
        BrireRioCore.LOGGER.info("Registering Forge entities for Medieval Machinery");
    }
}
