// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.damagesource;

import net.minecraft.core.Holder;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;

/** Builds damage sources from the damage type registry (the vanilla types are registered on first use). */
public class DamageSources {
    private final MappedRegistry<DamageType> damageTypes;
    private final DamageSource inFire;
    private final DamageSource inWall;
    private final DamageSource drown;
    private final DamageSource fall;
    private final DamageSource generic;
    private final DamageSource magic;
    private final DamageSource genericKill;

    public DamageSources(RegistryAccess registryAccess) {
        // The RegistryAccess argument is ignored. The stub takes one shared registry by key, or a
        // new one, and registers the vanilla types itself. The game reads the damage type registry
        // from the given RegistryAccess.
        MappedRegistry<DamageType> registry = MappedRegistry.byRegistryKey(Registries.DAMAGE_TYPE);
        if (registry == null) registry = new MappedRegistry<>(Registries.DAMAGE_TYPE);
        DamageTypes.bootstrap(registry);
        this.damageTypes = registry;
        this.inFire = source(DamageTypes.IN_FIRE);
        this.inWall = source(DamageTypes.IN_WALL);
        this.drown = source(DamageTypes.DROWN);
        this.fall = source(DamageTypes.FALL);
        this.generic = source(DamageTypes.GENERIC);
        this.magic = source(DamageTypes.MAGIC);
        this.genericKill = source(DamageTypes.GENERIC_KILL);
    }

    private Holder<DamageType> holder(ResourceKey<DamageType> key) {
        return damageTypes.getHolder(key).orElseThrow(() -> new IllegalStateException("Missing damage type " + key));
    }

    public DamageSource source(ResourceKey<DamageType> key) { return new DamageSource(holder(key)); }

    public DamageSource source(ResourceKey<DamageType> key, Entity entity) { return new DamageSource(holder(key), entity); }

    public DamageSource source(ResourceKey<DamageType> key, Entity direct, Entity causing) { return new DamageSource(holder(key), direct, causing); }

    public DamageSource onFire() { return source(DamageTypes.ON_FIRE); }

    public DamageSource lava() { return source(DamageTypes.LAVA); }

    public DamageSource inWall() { return inWall; }

    public DamageSource drown() { return drown; }

    public DamageSource starve() { return source(DamageTypes.STARVE); }

    public DamageSource fall() { return fall; }

    public DamageSource magic() { return magic; }

    public DamageSource wither() { return source(DamageTypes.WITHER); }

    public DamageSource mobAttack(LivingEntity attacker) { return source(DamageTypes.MOB_ATTACK, attacker); }

    public DamageSource playerAttack(Player attacker) { return source(DamageTypes.PLAYER_ATTACK, attacker); }

    public DamageSource arrow(AbstractArrow arrow, Entity owner) { return source(DamageTypes.ARROW, arrow, owner); }

    public DamageSource thrown(Entity projectile, Entity owner) { return source(DamageTypes.THROWN, projectile, owner); }

    public DamageSource indirectMagic(Entity direct, Entity causing) { return source(DamageTypes.INDIRECT_MAGIC, direct, causing); }

    public DamageSource explosion(Entity direct, Entity causing) {
        return source(causing != null && direct != null ? DamageTypes.PLAYER_EXPLOSION : DamageTypes.EXPLOSION, direct, causing);
    }

    public DamageSource genericKill() { return genericKill; }
}
