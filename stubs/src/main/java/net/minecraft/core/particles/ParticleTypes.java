// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.core.particles;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public class ParticleTypes {
    /**
     * Unlike the game, where every particle type has a codec and stream codec for its options,
     * these types have none, so their options cannot be encoded.
     */
    public static final ParticleType<BlockParticleOption> BLOCK = register("block", ParticleType.<BlockParticleOption>of(false));
    public static final ParticleType<ItemParticleOption> ITEM = register("item", ParticleType.<ItemParticleOption>of(false));
    public static final ParticleType<ColorParticleOption> ENTITY_EFFECT = register("entity_effect", ParticleType.<ColorParticleOption>of(false));
    public static final SimpleParticleType FLAME = simple("flame");
    public static final SimpleParticleType HAPPY_VILLAGER = simple("happy_villager");
    public static final SimpleParticleType CAMPFIRE_COSY_SMOKE = simple("campfire_cosy_smoke", true);
    public static final SimpleParticleType POOF = simple("poof");
    public static final SimpleParticleType END_ROD = simple("end_rod");
    public static final SimpleParticleType CRIT = simple("crit");
    public static final SimpleParticleType WAX_ON = simple("wax_on", true);
    public static final SimpleParticleType SMOKE = simple("smoke");
    public static final SimpleParticleType LARGE_SMOKE = simple("large_smoke");
    public static final SimpleParticleType COMPOSTER = simple("composter");
    public static final SimpleParticleType CLOUD = simple("cloud");
    public static final SimpleParticleType SWEEP_ATTACK = simple("sweep_attack", true);

    private static SimpleParticleType simple(String name) { return simple(name, false); }
    private static SimpleParticleType simple(String name, boolean overrideLimiter) {
        return register(name, new SimpleParticleType(overrideLimiter));
    }
    private static <T extends ParticleType<?>> T register(String name, T type) {
        return Registry.register(BuiltInRegistries.PARTICLE_TYPE, ResourceLocation.withDefaultNamespace(name), type);
    }
}
