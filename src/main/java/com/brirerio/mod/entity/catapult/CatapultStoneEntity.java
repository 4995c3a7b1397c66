/*
 * Flies a catapult projectile that carries a one-item payload, synced to clients, and handles what
 * happens when it lands. Each server and client tick checks for collisions along the current
 * velocity, then moves the projectile and applies drag and gravity from the CatapultAmmunition
 * profile for its payload. On a hit, the profile picks exactly one outcome: a potion splash, an
 * explosion, fire, or plain block damage. A cobblestone bundle splits into eight fragments, either
 * after a short time in flight or when it hits something before that. The age counter, the
 * fragment flag and the payload are saved with the entity.
 */
package com.brirerio.mod.entity.catapult;

import com.brirerio.mod.catapult.CatapultAmmunition;
import com.brirerio.mod.config.BrireRioConfig;
import com.brirerio.mod.entity.machine.AbstractMedievalMachineEntity;
import com.brirerio.mod.item.PotionPayloadItem;
import com.brirerio.mod.platform.RegisteredContent;
import com.brirerio.mod.registry.ModItems;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ColorParticleOption;
import net.minecraft.core.particles.ItemParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ItemSupplier;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class CatapultStoneEntity extends Projectile implements ItemSupplier {
    /**
     * Synced so that clients can render the projectile through getItem.
     */
    private static final EntityDataAccessor<ItemStack> PAYLOAD = SynchedEntityData.defineId(CatapultStoneEntity.class, EntityDataSerializers.ITEM_STACK);
    /**
     * The number of ticks a bundle flies before the server splits it in mid-air.
     */
    private static final int BUNDLE_SPLIT_TICKS = 12;
    private static final int BUNDLE_FRAGMENT_COUNT = 8;
    private static final float BUNDLE_FRAGMENT_DAMAGE = 60.0F;
    private static final float BUNDLE_FRAGMENT_EXPLOSION_POWER = 0.5F;
    /**
     * The offset per grid step. Across four columns it gives sideways offsets from -0.1725 to
     * 0.1725, and across two rows vertical offsets of ±0.0575.
     */
    private static final double BUNDLE_FRAGMENT_SPREAD = 0.115D;

    /**
     * Counts ticks since the entity spawned or was loaded. Past 600 ticks the projectile is
     * discarded.
     */
    private int ageTicks;
    /**
     * Set only on fragments made by splitCobblestoneBundle. It stops them from splitting again and
     * swaps their hit effects for fixed damage and a small explosion.
     */
    private boolean cobblestoneBundleFragment;

    public CatapultStoneEntity(EntityType<? extends CatapultStoneEntity> type, Level world) {
        super(type, world);
    }

    /**
     * Places a projectile of the registered catapult stone type in the world; setPayload stores
     * only a one-item copy of the stack.
     */
    public CatapultStoneEntity(Level world, double x, double y, double z, ItemStack payload) {
        this(RegisteredContent.catapultStone(), world);
        this.setPos(x, y, z);
        this.setPayload(payload);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // Cobblestone is the default, so an entity built without a payload, or loaded without one,
        // still flies as a stone.
        builder.define(PAYLOAD, new ItemStack(Items.COBBLESTONE));
    }

    public void setPayload(ItemStack stack) {
        // copyWithCount leaves the caller's stack unchanged and keeps exactly one item.
        this.entityData.set(PAYLOAD, stack.copyWithCount(1));
    }

    public ItemStack getPayload() {
        return this.entityData.get(PAYLOAD);
    }

    @Override
    public void tick() {
        super.tick();
        this.ageTicks++;

        // The split happens only on the server, for a non-fragment bundle that has flown at least
        // 12 ticks. The early return skips collision and movement, because the split discards this
        // entity.
        if (!this.level().isClientSide && !this.cobblestoneBundleFragment
                && this.getPayload().is(ModItems.COBBLESTONE_BUNDLE)
                && this.ageTicks >= BUNDLE_SPLIT_TICKS) {
            this.splitCobblestoneBundle((ServerLevel) this.level());
            return;
        }

        // The collision trace runs before the position update, so a fast projectile hits a block
        // or entity on its path instead of passing through it.
        HitResult hit = ProjectileUtil.getHitResultOnMoveVector(this, entity -> this.canHitEntity(entity));
        if (hit.getType() != HitResult.Type.MISS) {
            this.onHit(hit);
        }
        // onHit usually ends in impact, which discards the entity, so moving it after that would
        // be pointless.
        if (this.isRemoved()) {
            return;
        }

        Vec3 velocity = this.getDeltaMovement();
        this.setPos(this.getX() + velocity.x, this.getY() + velocity.y, this.getZ() + velocity.z);
        // The profile is resolved at the current block each tick. For example, drag 0.01 and a
        // gravity multiplier of 1 turn a velocity of (1, 0, 0) into (0.99, -0.05, 0).
        CatapultAmmunition.Profile profile = CatapultAmmunition.resolve(this.getPayload(), this.level(), this.blockPosition());
        this.setDeltaMovement(velocity.scale(1.0D - profile.drag()).add(0.0D, -0.05D * profile.gravityMultiplier(), 0.0D));

        // Removes projectiles that fly too long or fall below the world's minimum build height.
        if (this.ageTicks > 600 || this.getY() < this.level().getMinBuildHeight()) {
            this.discard();
        }
    }

    @Override
    protected void onHitEntity(EntityHitResult hit) {
        super.onHitEntity(hit);
        // The profile's damage still decides whether to hurt the target at all. Fragments carry
        // cobblestone, so cobblestone's profile gates them, but they then deal a fixed 60.
        CatapultAmmunition.Profile profile = CatapultAmmunition.resolve(this.getPayload(), this.level(), hit.getEntity().blockPosition());
        Entity target = hit.getEntity();
        if (profile.damage() > 0.0F) {
            DamageSource source = this.damageSources().thrown(this, this.getOwner());
            target.hurt(source, this.cobblestoneBundleFragment ? BUNDLE_FRAGMENT_DAMAGE : profile.damage());
        }
        // The struck entity is passed on so that explosive splash damage skips it after the direct
        // hit.
        this.impact(hit.getLocation(), target.blockPosition(), target);
    }

    @Override
    protected void onHitBlock(BlockHitResult hit) {
        super.onHitBlock(hit);
        this.impact(hit.getLocation(), hit.getBlockPos(), null);
    }

    /**
     * Only the server applies effects. The first matching flag wins, in the order potion,
     * explosive, fire, then plain, and every path except the bundle split ends in discard.
     */
    private void impact(Vec3 pos, BlockPos blockPos, Entity directTarget) {
        if (this.level() instanceof ServerLevel serverWorld) {
            CatapultAmmunition.Profile profile = CatapultAmmunition.resolve(this.getPayload(), serverWorld, blockPos);
            if (profile.potion()) {
                this.applyPotionPayload(serverWorld, pos);
            } else if (profile.explosive()) {
                this.applyExplosivePayload(serverWorld, pos, directTarget);
            } else if (profile.fire()) {
                this.applyFirePayload(serverWorld, pos, blockPos);
            } else {
                this.spawnImpactParticles(serverWorld, pos);
                if (this.cobblestoneBundleFragment) {
                    serverWorld.explode(this, pos.x, pos.y, pos.z, BUNDLE_FRAGMENT_EXPLOSION_POWER, Level.ExplosionInteraction.TNT);
                } else {
                    // A bundle that hits before its timed split breaks into fragments at the
                    // impact point instead of damaging blocks. splitCobblestoneBundle discards the
                    // entity itself, so this returns early.
                    if (profile.cobblestoneBundle()) {
                        this.splitCobblestoneBundle(serverWorld);
                        return;
                    }
                    this.tryDamageBlocks(serverWorld, blockPos, profile.blockDamage());
                }
            }
        }
        this.discard();
    }

    private void splitCobblestoneBundle(ServerLevel world) {
        Vec3 base = this.getDeltaMovement();
        // Falls back to +Z when the velocity is nearly zero, so normalize never divides by zero.
        Vec3 forward = base.lengthSqr() > 1.0e-6D ? base.normalize() : new Vec3(0.0D, 0.0D, 1.0D);
        // Turning forward 90 degrees in the horizontal plane gives a sideways axis. This is zero
        // for straight-up or straight-down flight, so the +X axis is used then.
        Vec3 side = new Vec3(-forward.z, 0.0D, forward.x);
        if (side.lengthSqr() < 1.0e-6D) {
            side = new Vec3(1.0D, 0.0D, 0.0D);
        } else {
            side = side.normalize();
        }
        // The cross product gives an axis perpendicular to both side and forward, which spreads
        // the second row.
        Vec3 up = side.cross(forward).normalize();

        // Fragments fan out in a 4 x 2 grid perpendicular to the flight direction
        for (int i = 0; i < BUNDLE_FRAGMENT_COUNT; i++) {
            // For i = 5, column 1 and row 1 give horizontal -0.0575 and vertical 0.0575, added to
            // the bundle's own velocity.
            int column = i % 4;
            int row = i / 4;
            double horizontal = (column - 1.5D) * BUNDLE_FRAGMENT_SPREAD;
            double vertical = (row - 0.5D) * BUNDLE_FRAGMENT_SPREAD;
            Vec3 fragmentVelocity = base.add(side.scale(horizontal)).add(up.scale(vertical));

            // Each fragment starts at the bundle's current position with a plain cobblestone
            // payload.
            CatapultStoneEntity fragment = new CatapultStoneEntity(world, this.getX(), this.getY(), this.getZ(),
                    new ItemStack(Items.COBBLESTONE));
            fragment.cobblestoneBundleFragment = true;
            // The owner is copied so that fragment damage and block breaks are credited to whoever
            // fired the bundle.
            fragment.setOwner(this.getOwner());
            fragment.setDeltaMovement(fragmentVelocity);
            world.addFreshEntity(fragment);
        }

        this.discard();
    }

    private void applyPotionPayload(ServerLevel world, Vec3 pos) {
        BrireRioConfig.Catapult config = BrireRioConfig.get().catapult;
        // With no stored potion, no effects or particles are applied, and impact still discards
        // the projectile.
        ItemStack potion = PotionPayloadItem.getStoredPotion(this.getPayload());
        if (potion.isEmpty()) {
            return;
        }

        float radius = config.potionRadius;
        // The box is a cube, so the distance filter trims it to a sphere of the configured radius.
        AABB area = new AABB(pos, pos).inflate(radius);
        List<LivingEntity> targets = world.getEntitiesOfClass(LivingEntity.class, area,
                entity -> entity.isAlive() && entity.distanceToSqr(pos) <= radius * radius);

        for (MobEffectInstance effect : potion.getOrDefault(DataComponents.POTION_CONTENTS, PotionContents.EMPTY).getAllEffects()) {
            boolean beneficial = effect.getEffect().value().isBeneficial();
            // Since && binds tighter than ||, an effect is skipped when it is beneficial and those
            // are disabled, or harmful and those are disabled.
            if (beneficial && !config.allowPositivePotionEffects || !beneficial && !config.allowNegativePotionEffects) {
                continue;
            }
            for (LivingEntity target : targets) {
                double distance = Math.sqrt(target.distanceToSqr(pos));
                // Scale strength from full at the centre down to the configured edge multiplier
                double factor = 1.0D - (distance / radius);
                factor = config.potionEdgeDurationMultiplier + factor * (1.0D - config.potionEdgeDurationMultiplier);
                // Instant effects take the factor as their strength. Lasting effects keep their
                // amplifier, and only their duration is scaled.
                if (effect.getEffect().value().isInstantenous()) {
                    effect.getEffect().value().applyInstantenousEffect(this, this.getOwner(), target, effect.getAmplifier(), factor);
                } else {
                    // For example, 200 ticks × 0.75 gives 150. The floor of 1 keeps a tiny factor
                    // from producing a zero-length effect.
                    int duration = Math.max(1, (int) (effect.getDuration() * factor));
                    target.addEffect(new MobEffectInstance(effect.getEffect(), duration, effect.getAmplifier(),
                            effect.isAmbient(), effect.isVisible(), effect.showIcon()), this.getOwner());
                }
            }
        }

        // The spread of the coloured cloud grows with the radius, while the item particles below
        // use a fixed spread.
        world.sendParticles(ColorParticleOption.create(ParticleTypes.ENTITY_EFFECT,
                        potion.getOrDefault(DataComponents.POTION_CONTENTS, PotionContents.EMPTY).getColor()),
                pos.x, pos.y, pos.z, 80, radius * 0.45D, 0.35D, radius * 0.45D, 0.0D);
        world.sendParticles(new ItemParticleOption(ParticleTypes.ITEM, this.getPayload()), pos.x, pos.y, pos.z,
                20, 0.45D, 0.25D, 0.45D, 0.08D);
    }

    private void applyExplosivePayload(ServerLevel world, Vec3 pos, Entity directTarget) {
        BrireRioConfig config = BrireRioConfig.get();
        // Splash damage is two thirds of the configured TNT damage. A setting of 30 gives 20 at
        // the centre.
        float splashDamage = config.tnt.damage * 0.6666667F;
        double radius = 4.5D;
        DamageSource source = this.damageSources().thrown(this, this.getOwner());
        // Machine entities take splash as well as living ones. The directly hit target is left out
        // because onHitEntity already damaged it.
        for (Entity entity : world.getEntities(this, new AABB(pos, pos).inflate(radius),
                candidate -> (candidate instanceof LivingEntity || candidate instanceof AbstractMedievalMachineEntity)
                        && candidate != directTarget)) {
            double distance = entity.position().distanceTo(pos);
            // Corners of the cube lie beyond the radius. The distance is measured from each
            // entity's position, not from its hitbox.
            if (distance > radius) {
                continue;
            }
            // Example: a distance of 2.25 gives a falloff of 0.5, so 10 damage from 20. Any entity
            // inside the radius takes at least 2.
            float falloff = (float) (1.0D - distance / radius);
            entity.hurt(source, Math.max(2.0F, splashDamage * falloff));
        }
        // Splash damage is dealt before the vanilla explosion, which adds its own damage and block
        // breaking.
        world.explode(this, pos.x, pos.y, pos.z, config.catapult.explosivePayloadExplosionPower,
                Level.ExplosionInteraction.TNT);
    }

    private void applyFirePayload(ServerLevel world, Vec3 pos, BlockPos impactPos) {
        BrireRioConfig.Catapult config = BrireRioConfig.get().catapult;
        this.spawnImpactParticles(world, pos);
        // With mobGriefing off, only the flame and smoke effects are shown, and no blocks change.
        if (!world.getGameRules().getBoolean(GameRules.RULE_MOBGRIEFING)) {
            world.sendParticles(ParticleTypes.FLAME, pos.x, pos.y, pos.z, 55, 0.85D, 0.45D, 0.85D, 0.045D);
            world.sendParticles(ParticleTypes.LARGE_SMOKE, pos.x, pos.y + 0.15D, pos.z, 18, 0.65D, 0.35D, 0.65D, 0.03D);
            return;
        }

        // Blocks are broken first, so the cleared spaces can become air that the ignition pass
        // fills with fire.
        this.breakFirePayloadBlocks(world, impactPos, config.firePayloadMaxBrokenBlocks);
        this.igniteFireArea(world, impactPos, config.firePayloadRadius);
        world.sendParticles(ParticleTypes.FLAME, pos.x, pos.y, pos.z, 55, 0.85D, 0.45D, 0.85D, 0.045D);
        world.sendParticles(ParticleTypes.LARGE_SMOKE, pos.x, pos.y + 0.15D, pos.z, 18, 0.65D, 0.35D, 0.65D, 0.03D);
    }

    private void breakFirePayloadBlocks(ServerLevel world, BlockPos center, int maximumBlocks) {
        if (maximumBlocks <= 0) {
            return;
        }
        // The centre and its six face neighbours, in a fixed order, so a low limit keeps the
        // earliest ones.
        BlockPos[] offsets = {
                BlockPos.ZERO,
                new BlockPos(1, 0, 0),
                new BlockPos(-1, 0, 0),
                new BlockPos(0, 0, 1),
                new BlockPos(0, 0, -1),
                new BlockPos(0, 1, 0),
                new BlockPos(0, -1, 0)
        };

        int broken = 0;
        for (BlockPos offset : offsets) {
            if (broken >= maximumBlocks) {
                break;
            }

            BlockPos target = center.offset(offset);
            BlockState state = world.getBlockState(target);
            // Skips air, unbreakable blocks with negative hardness, and any block with a block
            // entity.
            if (state.isAir() || state.getDestroySpeed(world, target) < 0.0F || world.getBlockEntity(target) != null) {
                continue;
            }

            float hardness = state.getDestroySpeed(world, target);
            float resistance = state.getBlock().getExplosionResistance();
            // Only soft blocks are broken: hardness up to 3 and explosion resistance up to 8.
            if (hardness > 3.0F || resistance > 8.0F) {
                continue;
            }

            // Drops are spawned, and only successful breaks count toward the limit.
            if (world.destroyBlock(target, true, this.getOwner())) {
                broken++;
            }
        }
    }

    private void igniteFireArea(ServerLevel world, BlockPos center, float radius) {
        // The scan half-width is the radius rounded, and never less than 1.
        int r = Math.max(1, Math.round(radius));
        double radiusSq = radius * radius;
        for (int x = -r; x <= r; x++) {
            for (int z = -r; z <= r; z++) {
                double horizontalSq = x * x + z * z;
                if (horizontalSq > radiusSq) {
                    continue;
                }

                // Ignition is more likely close to the impact centre
                double distance = Math.sqrt(horizontalSq);
                double normalized = 1.0D - (distance / radius);
                // The chance falls from 0.52 at the centre to 0.04 at the edge. With radius 4 and
                // distance 2, normalized is 0.5, so the chance is 0.04 + 0.12 = 0.16.
                double chance = 0.04D + 0.48D * normalized * normalized;
                if (world.random.nextDouble() > chance) {
                    continue;
                }

                // Scans from three blocks above down to two below. Fire goes in the highest air
                // block where it can survive, and at most one fire is placed per column.
                for (int y = 3; y >= -2; y--) {
                    BlockPos firePos = center.offset(x, y, z);
                    if (!world.getBlockState(firePos).isAir()) {
                        continue;
                    }

                    BlockState fire = Blocks.FIRE.defaultBlockState();
                    if (fire.canSurvive(world, firePos)) {
                        // Flag 3 updates neighbours and sends the change to clients.
                        world.setBlock(firePos, fire, 3);
                        break;
                    }
                }
            }
        }
    }

    private void spawnImpactParticles(ServerLevel world, Vec3 pos) {
        // Debris particles use the payload's block when it is a block item, and cobblestone
        // otherwise.
        BlockState state = this.getPayload().getItem() instanceof BlockItem blockItem
                ? blockItem.getBlock().defaultBlockState()
                : Blocks.COBBLESTONE.defaultBlockState();
        world.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, state),
                pos.x, pos.y, pos.z, 36, 0.65D, 0.35D, 0.65D, 0.14D);
        world.sendParticles(ParticleTypes.CAMPFIRE_COSY_SMOKE,
                pos.x, pos.y + 0.15D, pos.z, 5, 0.35D, 0.15D, 0.35D, 0.03D);
    }

    private void tryDamageBlocks(ServerLevel world, BlockPos center, float blockDamage) {
        // Block damage needs the config switch, a positive damage value and mobGriefing.
        if (!BrireRioConfig.get().catapult.blockDamageEnabled || blockDamage <= 0.0F) {
            return;
        }
        if (!world.getGameRules().getBoolean(GameRules.RULE_MOBGRIEFING)) {
            return;
        }

        // The radius comes from damage tiers: 10 or more gives 2, 4 or more gives 1, and anything
        // lower hits only the centre block.
        int radius = blockDamage >= 10.0F ? 2 : blockDamage >= 4.0F ? 1 : 0;
        for (int x = -radius; x <= radius; x++) {
            for (int y = -radius; y <= radius; y++) {
                for (int z = -radius; z <= radius; z++) {
                    double distance = Math.sqrt(x * x + y * y + z * z);
                    // The extra 0.25 keeps the cells at exact axis distances, such as (2, 0, 0),
                    // and trims the far corners.
                    if (distance > radius + 0.25D) {
                        continue;
                    }
                    BlockPos target = center.offset(x, y, z);
                    BlockState state = world.getBlockState(target);
                    if (state.isAir() || state.getDestroySpeed(world, target) < 0.0F) {
                        continue;
                    }
                    // Example with radius 2 and distance 2: 1 − (2 / 2.75) × 0.65 ≈ 0.527. The
                    // result never drops below 0.35.
                    float attenuation = radius == 0 ? 1.0F : Math.max(0.35F, 1.0F - (float) (distance / (radius + 0.75D)) * 0.65F);
                    float localDamage = blockDamage * attenuation;
                    // Example: damage 12 at that distance gives 6.33 locally. A block with
                    // hardness 1.5 and explosion resistance 6 needs 1.5 + 0.48 = 1.98, so it
                    // breaks.
                    float resistance = state.getDestroySpeed(world, target) + state.getBlock().getExplosionResistance() * 0.08F;
                    if (localDamage >= resistance) {
                        world.destroyBlock(target, true, this.getOwner());
                    }
                }
            }
        }
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag nbt) {
        // Missing keys read as 0 and false, so an old or partial tag yields a fresh non-fragment
        // stone.
        this.ageTicks = nbt.getInt("Age");
        this.cobblestoneBundleFragment = nbt.getBoolean("CobblestoneBundleFragment");
        // Tag type 10 is a compound. Without one, the payload keeps its default cobblestone.
        if (nbt.contains("Payload", 10)) {
            this.setPayload(ItemStack.parseOptional(this.level().registryAccess(), nbt.getCompound("Payload")));
        }
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag nbt) {
        nbt.putInt("Age", this.ageTicks);
        nbt.putBoolean("CobblestoneBundleFragment", this.cobblestoneBundleFragment);
        // saveOptional writes the stack with the level's registries, which readAdditionalSaveData
        // needs to parse it back.
        nbt.put("Payload", this.getPayload().saveOptional(this.level().registryAccess()));
    }

    @Override
    public ItemStack getItem() {
        // Renderers that use ItemSupplier draw the payload item as the projectile.
        return this.getPayload();
    }
}
