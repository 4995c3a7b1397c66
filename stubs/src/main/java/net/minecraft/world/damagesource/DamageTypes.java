// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.damagesource;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.TagKey;

public interface DamageTypes {
    ResourceKey<DamageType> IN_FIRE = key("in_fire");
    ResourceKey<DamageType> CAMPFIRE = key("campfire");
    ResourceKey<DamageType> LIGHTNING_BOLT = key("lightning_bolt");
    ResourceKey<DamageType> ON_FIRE = key("on_fire");
    ResourceKey<DamageType> LAVA = key("lava");
    ResourceKey<DamageType> HOT_FLOOR = key("hot_floor");
    ResourceKey<DamageType> IN_WALL = key("in_wall");
    ResourceKey<DamageType> CRAMMING = key("cramming");
    ResourceKey<DamageType> DROWN = key("drown");
    ResourceKey<DamageType> STARVE = key("starve");
    ResourceKey<DamageType> CACTUS = key("cactus");
    ResourceKey<DamageType> FALL = key("fall");
    ResourceKey<DamageType> FLY_INTO_WALL = key("fly_into_wall");
    ResourceKey<DamageType> FELL_OUT_OF_WORLD = key("out_of_world");
    ResourceKey<DamageType> GENERIC = key("generic");
    ResourceKey<DamageType> MAGIC = key("magic");
    ResourceKey<DamageType> WITHER = key("wither");
    ResourceKey<DamageType> DRAGON_BREATH = key("dragon_breath");
    ResourceKey<DamageType> DRY_OUT = key("dry_out");
    ResourceKey<DamageType> SWEET_BERRY_BUSH = key("sweet_berry_bush");
    ResourceKey<DamageType> FREEZE = key("freeze");
    ResourceKey<DamageType> STALAGMITE = key("stalagmite");
    ResourceKey<DamageType> FALLING_BLOCK = key("falling_block");
    ResourceKey<DamageType> FALLING_ANVIL = key("falling_anvil");
    ResourceKey<DamageType> FALLING_STALACTITE = key("falling_stalactite");
    ResourceKey<DamageType> STING = key("sting");
    ResourceKey<DamageType> MOB_ATTACK = key("mob_attack");
    ResourceKey<DamageType> MOB_ATTACK_NO_AGGRO = key("mob_attack_no_aggro");
    ResourceKey<DamageType> PLAYER_ATTACK = key("player_attack");
    ResourceKey<DamageType> ARROW = key("arrow");
    ResourceKey<DamageType> TRIDENT = key("trident");
    ResourceKey<DamageType> MOB_PROJECTILE = key("mob_projectile");
    ResourceKey<DamageType> FIREWORKS = key("fireworks");
    ResourceKey<DamageType> FIREBALL = key("fireball");
    ResourceKey<DamageType> UNATTRIBUTED_FIREBALL = key("unattributed_fireball");
    ResourceKey<DamageType> WITHER_SKULL = key("wither_skull");
    ResourceKey<DamageType> THROWN = key("thrown");
    ResourceKey<DamageType> INDIRECT_MAGIC = key("indirect_magic");
    ResourceKey<DamageType> THORNS = key("thorns");
    ResourceKey<DamageType> EXPLOSION = key("explosion");
    ResourceKey<DamageType> PLAYER_EXPLOSION = key("player_explosion");
    ResourceKey<DamageType> SONIC_BOOM = key("sonic_boom");
    ResourceKey<DamageType> BAD_RESPAWN_POINT = key("bad_respawn_point");
    ResourceKey<DamageType> OUTSIDE_BORDER = key("outside_border");
    ResourceKey<DamageType> GENERIC_KILL = key("generic_kill");

    private static ResourceKey<DamageType> key(String name) {
        return ResourceKey.create(Registries.DAMAGE_TYPE, ResourceLocation.withDefaultNamespace(name));
    }

    /** Registers the vanilla damage types (message id, exhaustion) and fills the vanilla damage type tags. */
    static void bootstrap(MappedRegistry<DamageType> registry) {
        Object[][] types = {
            {IN_FIRE, "inFire", 0.1F}, {CAMPFIRE, "inFire", 0.1F}, {LIGHTNING_BOLT, "lightningBolt", 0.1F}, {ON_FIRE, "onFire", 0.0F},
            {LAVA, "lava", 0.1F}, {HOT_FLOOR, "hotFloor", 0.1F}, {IN_WALL, "inWall", 0.0F}, {CRAMMING, "cramming", 0.0F},
            {DROWN, "drown", 0.0F}, {STARVE, "starve", 0.0F}, {CACTUS, "cactus", 0.1F}, {FALL, "fall", 0.0F},
            {FLY_INTO_WALL, "flyIntoWall", 0.0F}, {FELL_OUT_OF_WORLD, "outOfWorld", 0.0F}, {GENERIC, "generic", 0.0F},
            {MAGIC, "magic", 0.0F}, {WITHER, "wither", 0.0F}, {DRAGON_BREATH, "dragonBreath", 0.0F}, {DRY_OUT, "dryout", 0.1F},
            {SWEET_BERRY_BUSH, "sweetBerryBush", 0.1F}, {FREEZE, "freeze", 0.0F}, {STALAGMITE, "stalagmite", 0.0F},
            {FALLING_BLOCK, "fallingBlock", 0.1F}, {FALLING_ANVIL, "anvil", 0.1F}, {FALLING_STALACTITE, "fallingStalactite", 0.1F},
            {STING, "sting", 0.1F}, {MOB_ATTACK, "mob", 0.1F}, {MOB_ATTACK_NO_AGGRO, "mob", 0.1F}, {PLAYER_ATTACK, "player", 0.1F},
            {ARROW, "arrow", 0.1F}, {TRIDENT, "trident", 0.1F}, {MOB_PROJECTILE, "mob", 0.1F}, {FIREWORKS, "fireworks", 0.1F},
            {FIREBALL, "fireball", 0.1F}, {UNATTRIBUTED_FIREBALL, "onFire", 0.1F}, {WITHER_SKULL, "witherSkull", 0.1F},
            {THROWN, "thrown", 0.1F}, {INDIRECT_MAGIC, "indirectMagic", 0.0F}, {THORNS, "thorns", 0.1F},
            {EXPLOSION, "explosion", 0.1F}, {PLAYER_EXPLOSION, "explosion.player", 0.1F}, {SONIC_BOOM, "sonic_boom", 0.0F},
            {BAD_RESPAWN_POINT, "badRespawnPoint", 0.1F}, {OUTSIDE_BORDER, "outsideBorder", 0.0F}, {GENERIC_KILL, "genericKill", 0.0F},
        };
        for (Object[] t : types) {
            @SuppressWarnings("unchecked")
            ResourceKey<DamageType> k = (ResourceKey<DamageType>) t[0];
            // Every type here gets the two-argument record constructor, so all share one scaling
            // and HURT effects. In the game, fire types use BURNING, drown DROWNING, freeze
            // FREEZING, thorns THORNS and sweet berry bush POKING, and explosions scale ALWAYS.
            if (!registry.containsKey(k)) registry.register(k, new DamageType((String) t[1], (Float) t[2]));
        }
        tag(DamageTypeTags.IS_FIRE, IN_FIRE, CAMPFIRE, ON_FIRE, LAVA, HOT_FLOOR, FIREBALL, UNATTRIBUTED_FIREBALL);
        tag(DamageTypeTags.IS_EXPLOSION, EXPLOSION, PLAYER_EXPLOSION, FIREWORKS, BAD_RESPAWN_POINT);
        tag(DamageTypeTags.IS_PROJECTILE, ARROW, TRIDENT, MOB_PROJECTILE, FIREBALL, UNATTRIBUTED_FIREBALL, WITHER_SKULL, THROWN, FIREWORKS);
        tag(DamageTypeTags.IS_FALL, FALL, STALAGMITE);
        tag(DamageTypeTags.IS_DROWNING, DROWN);
        tag(DamageTypeTags.IS_FREEZING, FREEZE);
        tag(DamageTypeTags.IS_LIGHTNING, LIGHTNING_BOLT);
        tag(DamageTypeTags.BYPASSES_ARMOR, ON_FIRE, IN_WALL, CRAMMING, DROWN, FLY_INTO_WALL, GENERIC, WITHER, DRAGON_BREATH, STARVE,
                FALL, FREEZE, STALAGMITE, MAGIC, INDIRECT_MAGIC, FELL_OUT_OF_WORLD, GENERIC_KILL, SONIC_BOOM, OUTSIDE_BORDER);
        tag(DamageTypeTags.BYPASSES_SHIELD, ON_FIRE, IN_WALL, CRAMMING, DROWN, FLY_INTO_WALL, GENERIC, WITHER, DRAGON_BREATH, STARVE,
                FALL, FREEZE, STALAGMITE, MAGIC, INDIRECT_MAGIC, FELL_OUT_OF_WORLD, GENERIC_KILL, SONIC_BOOM, OUTSIDE_BORDER,
                FALLING_ANVIL, FALLING_STALACTITE);
        tag(DamageTypeTags.BYPASSES_INVULNERABILITY, FELL_OUT_OF_WORLD, GENERIC_KILL);
        tag(DamageTypeTags.BYPASSES_EFFECTS, STARVE);
        tag(DamageTypeTags.BYPASSES_RESISTANCE, FELL_OUT_OF_WORLD, GENERIC_KILL);
        tag(DamageTypeTags.BYPASSES_ENCHANTMENTS, SONIC_BOOM);
        tag(DamageTypeTags.NO_ANGER, MOB_ATTACK_NO_AGGRO);
        tag(DamageTypeTags.NO_KNOCKBACK, EXPLOSION, PLAYER_EXPLOSION, BAD_RESPAWN_POINT, IN_FIRE, LIGHTNING_BOLT, ON_FIRE, LAVA,
                HOT_FLOOR, IN_WALL, CRAMMING, DROWN, STARVE, CACTUS, FALL, FLY_INTO_WALL, FELL_OUT_OF_WORLD, MAGIC, WITHER,
                DRAGON_BREATH, DRY_OUT, SWEET_BERRY_BUSH, FREEZE, STALAGMITE, OUTSIDE_BORDER, GENERIC_KILL, CAMPFIRE);
    }

    @SafeVarargs
    private static void tag(TagKey<DamageType> tag, ResourceKey<DamageType>... keys) {
        // Tags are filled in code by adding ids to the TagKey itself. In the game, damage type
        // tags come from data pack tag files bound to the registry.
        for (ResourceKey<DamageType> k : keys) tag.addId(k.location());
    }
}
