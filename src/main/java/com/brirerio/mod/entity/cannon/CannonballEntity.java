/*
 * Server-side cannonball projectile whose impact depends on its ammunition item. Every hit damages
 * living entities and medieval machines within 1.5 blocks of the ball. Heavy iron shots also break
 * weak blocks along their path, and TNT shots explode before the ball is removed. In flight, the
 * ball is discarded once it strays too far horizontally from its launch point or lives past 600
 * ticks. Ammunition, launch X/Z and range are saved to NBT so these checks still hold after a
 * reload.
 */
package com.brirerio.mod.entity.cannon;

import com.brirerio.mod.config.BrireRioConfig;
import com.brirerio.mod.entity.machine.AbstractMedievalMachineEntity;
import com.brirerio.mod.platform.RegisteredContent;
import com.brirerio.mod.registry.ModItems;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

public final class CannonballEntity extends ThrowableItemProjectile {
    /**
     * Defaults to stone so an entity built by the type-only constructor still has valid
     * ammunition.
     */
    private Item ammunition = ModItems.STONE_CANNONBALL;
    private double launchX;
    private double launchZ;
    /**
     * Range the shot was fired with; it is only used to derive the despawn radius in tick.
     */
    private float maximumRange = 18.0F;

    public CannonballEntity(EntityType<? extends CannonballEntity> type, Level world) {
        super(type, world);
    }

    /**
     * Any item rejected by ModItems.isCannonball falls back to stone; the launch X/Z recorded here
     * anchor the distance check in tick.
     */
    public CannonballEntity(Level world, double x, double y, double z, Item ammunition, float maximumRange) {
        super(RegisteredContent.cannonball(), x, y, z, world);
        this.ammunition = ModItems.isCannonball(ammunition) ? ammunition : ModItems.STONE_CANNONBALL;
        setItem(new ItemStack(this.ammunition));
        this.launchX = x;
        this.launchZ = z;
        this.maximumRange = maximumRange;
    }

    @Override protected Item getDefaultItem() { return ModItems.STONE_CANNONBALL; }

    @Override
    public void tick() {
        super.tick();
        if (!level().isClientSide) {
            double dx = getX() - launchX;
            double dz = getZ() - launchZ;
            // Despawn radius is four times the range plus 32 blocks; e.g. range 18 gives 18*4+32 =
            // 104, so the ball is removed once its squared horizontal distance reaches 10816.
            double safetyRange = maximumRange * 4.0 + 32.0;
            if (dx * dx + dz * dz >= safetyRange * safetyRange || tickCount > 600) discard();
        }
    }

    /**
     * Per-tick gravity used by the throwable projectile physics.
     */
    @Override protected double getDefaultGravity() { return 0.05000000074505806; }

    @Override
    protected void onHitEntity(EntityHitResult hit) {
        super.onHitEntity(hit);
        // Damage, effects and removal run only on the server; the client only gets the base hit
        // handling.
        if (level().isClientSide) return;
        applyImpactDamage(hit.getEntity());
        createImpactEffect();
        finishImpact();
    }

    @Override
    protected void onHitBlock(BlockHitResult hit) {
        super.onHitBlock(hit);
        if (level().isClientSide) return;
        // A block hit has no direct target, so only entities inside the impact box are damaged.
        applyImpactDamage(null);
        if (ammunition == ModItems.HEAVY_IRON_CANNONBALL) damageBlocksInFlightDirection(hit);
        createImpactEffect();
        finishImpact();
    }

    private void applyImpactDamage(Entity directTarget) {
        if (!(level() instanceof ServerLevel serverWorld)) return;

        BrireRioConfig config = BrireRioConfig.get();
        // Damage comes from the config entry matching the ammunition; any other cannonball uses
        // the stone value.
        float impactDamage = ammunition == ModItems.HEAVY_IRON_CANNONBALL ? config.heavyIron.damage
                : ammunition == ModItems.IRON_CANNONBALL ? config.iron.damage
                : ammunition == ModItems.TNT_CANNONBALL ? (float) config.tnt.damage
                : config.stone.damage;
        DamageSource source = damageSources().thrown(this, getOwner());
        Vec3 impact = position();
        // A 3x3x3 box centred on the ball's current position.
        AABB impactArea = new AABB(impact.x - 1.5, impact.y - 1.5, impact.z - 1.5,
                impact.x + 1.5, impact.y + 1.5, impact.z + 1.5);

        // The ball itself is excluded from the query, and each living entity or medieval machine
        // in the box is hurt once.
        for (Entity entity : serverWorld.getEntities(this, impactArea,
                candidate -> candidate instanceof LivingEntity || candidate instanceof AbstractMedievalMachineEntity)) {
            entity.hurt(source, impactDamage);
        }
        // The directly hit entity may lie outside the impact area; damage it as well in that case.
        if (directTarget != null && !directTarget.getBoundingBox().intersects(impactArea)) {
            directTarget.hurt(source, impactDamage);
        }
    }

    private void damageBlocksInFlightDirection(BlockHitResult hit) {
        if (!(level() instanceof ServerLevel serverWorld)) return;
        Vec3 velocity = getDeltaMovement();
        // If the ball has almost stopped, the path falls back to pointing into the struck face,
        // opposite its normal.
        if (velocity.lengthSqr() < 1.0E-5) velocity = Vec3.atLowerCornerOf(hit.getDirection().getOpposite().getNormal());
        Vec3 direction = velocity.normalize();
        // Samples are taken every 0.35 blocks, starting 0.15 before the hit point and going up to
        // 2.4 beyond that start, which gives seven samples at most and no more than four broken
        // blocks.
        Vec3 start = hit.getLocation().subtract(direction.scale(0.15));
        int broken = 0;
        BlockPos previous = null;
        for (double distance = 0.0; distance <= 2.4 && broken < 4; distance += 0.35) {
            BlockPos pos = BlockPos.containing(start.add(direction.scale(distance)));
            // Consecutive samples often land in the same block; skipping the repeat avoids testing
            // it twice.
            if (pos.equals(previous)) continue;
            previous = pos;
            BlockState state = serverWorld.getBlockState(pos);
            // Air and unbreakable blocks (negative destroy speed) are passed over without ending
            // the path.
            if (state.isAir() || state.getDestroySpeed(serverWorld, pos) < 0.0F) continue;
            BlockEntity blockEntity = serverWorld.getBlockEntity(pos);
            float hardness = state.getDestroySpeed(serverWorld, pos);
            float blastResistance = state.getBlock().getExplosionResistance();
            // The first block with a block entity, hardness above 4 or blast resistance above 12
            // stops the penetration entirely, so nothing behind it breaks.
            if (blockEntity != null || hardness > 4.0F || blastResistance > 12.0F) {
                return;
            }
            // Blocks are destroyed with drops and attributed to the owner; only successful breaks
            // count toward the limit.
            if (serverWorld.destroyBlock(pos, true, getOwner())) broken++;
        }
    }

    private void finishImpact() {
        // TNT shells explode with power 4 and TNT block interaction before the ball is removed.
        if (ammunition == ModItems.TNT_CANNONBALL) {
            level().explode(this, getX(), getY(), getZ(), 4.0F, Level.ExplosionInteraction.TNT);
        }
        discard();
    }

    private void createImpactEffect() {
        if (!(level() instanceof ServerLevel serverWorld)) return;
        // TNT shots get more particles and a louder sound, and iron shots use a lower-pitched
        // anvil sound; all other shots use deepslate break.
        int particleCount = ammunition == ModItems.TNT_CANNONBALL ? 24 : 14;
        serverWorld.sendParticles(ParticleTypes.POOF, getX(), getY(), getZ(), particleCount, 0.28, 0.22, 0.28, 0.08);
        serverWorld.sendParticles(ParticleTypes.CAMPFIRE_COSY_SMOKE, getX(), getY(), getZ(),
                ammunition == ModItems.TNT_CANNONBALL ? 10 : 5, 0.2, 0.2, 0.2, 0.035);
        serverWorld.playSound(null, getX(), getY(), getZ(),
                ammunition == ModItems.IRON_CANNONBALL || ammunition == ModItems.HEAVY_IRON_CANNONBALL
                        ? SoundEvents.ANVIL_LAND : SoundEvents.DEEPSLATE_BREAK,
                SoundSource.BLOCKS,
                ammunition == ModItems.TNT_CANNONBALL ? 1.6F : 1.35F,
                ammunition == ModItems.IRON_CANNONBALL || ammunition == ModItems.HEAVY_IRON_CANNONBALL ? 0.55F : 0.72F);
    }

    public Item getAmmunitionItem() { return ammunition; }

    @Override
    public void addAdditionalSaveData(CompoundTag nbt) {
        super.addAdditionalSaveData(nbt);
        // Stored as the item's registry id string so readAdditionalSaveData can look it up again.
        nbt.putString("Ammunition", BuiltInRegistries.ITEM.getKey(ammunition).toString());
        nbt.putDouble("LaunchX", launchX);
        nbt.putDouble("LaunchZ", launchZ);
        nbt.putFloat("MaximumRange", maximumRange);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag nbt) {
        super.readAdditionalSaveData(nbt);
        // Saves without launch coordinates use the current position, which restarts the range
        // check from where the ball was loaded.
        launchX = nbt.contains("LaunchX") ? nbt.getDouble("LaunchX") : getX();
        launchZ = nbt.contains("LaunchZ") ? nbt.getDouble("LaunchZ") : getZ();
        // A missing range keeps the current value, which starts at 18.
        if (nbt.contains("MaximumRange")) maximumRange = nbt.getFloat("MaximumRange");
        if (nbt.contains("Ammunition")) {
            Item loaded = BuiltInRegistries.ITEM.get(ResourceLocation.parse(nbt.getString("Ammunition")));
            // Unknown ids or items that are not cannonballs leave the existing ammunition and item
            // unchanged.
            if (ModItems.isCannonball(loaded)) {
                ammunition = loaded;
                setItem(new ItemStack(ammunition));
            }
        }
    }
}
