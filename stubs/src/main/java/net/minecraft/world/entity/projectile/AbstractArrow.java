// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.entity.projectile;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** An arrow: flies with gravity, hurts what it hits by speed times base damage, sticks in blocks. */
public abstract class AbstractArrow extends Projectile {
    public Pickup pickup = Pickup.DISALLOWED;
    protected boolean inGround;
    protected int inGroundTime;
    private BlockState lastState;
    private double baseDamage = 2.0;
    private boolean critArrow;
    private int life;
    private ItemStack pickupItemStack;
    private ItemStack firedFromWeapon;
    private SoundEvent soundEvent = SoundEvents.ARROW_HIT;

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, Level level) {
        super(type, level);
        this.pickupItemStack = getDefaultPickupItem();
        this.firedFromWeapon = ItemStack.EMPTY;
    }

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, double x, double y, double z, Level level, ItemStack pickupItem, ItemStack firedFromWeapon) {
        this(type, level);
        this.pickupItemStack = pickupItem.copy();
        this.firedFromWeapon = firedFromWeapon == null ? ItemStack.EMPTY : firedFromWeapon.copy();
        setPos(x, y, z);
    }

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, LivingEntity owner, Level level, ItemStack pickupItem, ItemStack firedFromWeapon) {
        this(type, owner.getX(), owner.getEyeY() - 0.1F, owner.getZ(), level, pickupItem, firedFromWeapon);
        setOwner(owner);
        if (owner instanceof Player player) pickup = player.getAbilities().instabuild ? Pickup.CREATIVE_ONLY : Pickup.ALLOWED;
    }

    /**
     * The body is empty in this stub and defines no synced data, unlike Minecraft, which registers
     * entity data here so that clients see the crit flag and the pierce level.
     */
    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    protected abstract ItemStack getDefaultPickupItem();

    protected ItemStack getPickupItem() { return pickupItemStack.copy(); }

    public void setBaseDamage(double damage) { this.baseDamage = damage; }

    public double getBaseDamage() { return baseDamage; }

    public void setCritArrow(boolean crit) { this.critArrow = crit; }

    @Override
    protected double getDefaultGravity() { return 0.05; }

    @Override
    public void tick() {
        super.tick();
        Vec3 motion = getDeltaMovement();
        BlockPos pos = blockPosition();
        BlockState state = level().getBlockState(pos);
        if (!state.isAir()) {
            var shape = state.getCollisionShape(level(), pos);
            if (!shape.isEmpty()) {
                Vec3 here = position();
                for (var box : shape.toAabbs()) {
                    if (box.move(pos).contains(here)) {
                        inGround = true;
                        break;
                    }
                }
            }
        }
        if (inGround) {
            // The block it stuck in is gone: it drops. Otherwise it lies there for a minute.
            if (lastState != state && shouldFall()) {
                inGround = false;
                setDeltaMovement(Vec3.ZERO);
                life = 0;
            } else if (!level().isClientSide) {
                if (++life >= 1200) discard();
            }
            inGroundTime++;
            return;
        }
        inGroundTime = 0;
        Vec3 from = position();
        HitResult hit = ProjectileUtil.getHitResultOnMoveVector(this, this::canHitEntity);
        if (hit.getType() != HitResult.Type.MISS && !isRemoved()) {
            onHit(hit);
            hasImpulse = true;
        }
        if (isRemoved()) return;
        motion = getDeltaMovement();
        if (!inGround) {
            double x = getX() + motion.x;
            double y = getY() + motion.y;
            double z = getZ() + motion.z;
            updateRotation();
            // The drag and gravity (getDefaultGravity) that the mod's archers assume when they aim; water slows it more.
            float drag = isInWater() ? 0.6F : 0.99F;
            setDeltaMovement(motion.scale(drag));
            applyGravity();
            setPos(x, y, z);
        }
    }

    private boolean shouldFall() {
        BlockPos pos = blockPosition();
        return inGround && level().getBlockState(pos).getCollisionShape(level(), pos).isEmpty();
    }

    /** Damage is the arrow's speed times its base damage (rounded up); a critical arrow does half as much again. */
    @Override
    protected void onHitEntity(EntityHitResult hit) {
        super.onHitEntity(hit);
        Entity target = hit.getEntity();
        int amount = Mth.ceil(getDeltaMovement().length() * baseDamage);
        // This stub always adds a fixed half, whereas Minecraft adds a random bonus of up to about
        // half the damage for a critical arrow.
        if (critArrow) amount += amount / 2;
        Entity owner = getOwner();
        DamageSource source = damageSources().arrow(this, owner != null ? owner : this);
        if (owner instanceof LivingEntity living) living.setLastHurtMob(target);
        int fire = target.getRemainingFireTicks();
        if (isOnFire()) target.igniteForSeconds(5.0F);
        if (target.hurt(source, amount)) {
            if (target instanceof LivingEntity living) doPostHurtEffects(living);
            playSound(soundEvent, 1.0F, 1.0F);
            discard();
        } else {
            // Not hurt (blocked, say): it bounces back slowly.
            target.setRemainingFireTicks(fire);
            setDeltaMovement(getDeltaMovement().scale(-0.1));
            setYRot(getYRot() + 180.0F);
            yRotO += 180.0F;
        }
    }

    @Override
    protected void onHitBlock(BlockHitResult hit) {
        lastState = level().getBlockState(hit.getBlockPos());
        super.onHitBlock(hit);
        // Sticks a little way into the block it hit.
        Vec3 at = hit.getLocation().add(getDeltaMovement().normalize().scale(0.05));
        setDeltaMovement(Vec3.ZERO);
        setPos(at.x, at.y, at.z);
        playSound(soundEvent, 1.0F, 1.0F);
        inGround = true;
        setCritArrow(false);
    }

    protected void doPostHurtEffects(LivingEntity target) {
    }

    @Override
    public void playerTouch(Player player) {
        // This stub has no shake-time wait, unlike Minecraft, which lets a stuck arrow be picked
        // up only after its shaking has stopped.
        if (!level().isClientSide && (inGround || isNoPhysics())) {
            boolean taken = pickup == Pickup.ALLOWED && player.getInventory().add(getPickupItem())
                    || pickup == Pickup.CREATIVE_ONLY && player.getAbilities().instabuild;
            if (taken) {
                player.take(this, 1);
                discard();
            }
        }
    }

    public boolean isNoPhysics() { return noPhysics; }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putShort("life", (short) life);
        tag.putBoolean("inGround", inGround);
        tag.putByte("pickup", (byte) pickup.ordinal());
        tag.putDouble("damage", baseDamage);
        tag.putBoolean("crit", critArrow);
        tag.put("item", pickupItemStack.save(registryAccess()));
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        life = tag.getShort("life");
        inGround = tag.getBoolean("inGround");
        if (tag.contains("damage", 99)) baseDamage = tag.getDouble("damage");
        pickup = Pickup.byOrdinal(tag.getByte("pickup"));
        critArrow = tag.getBoolean("crit");
        if (tag.contains("item", 10)) pickupItemStack = ItemStack.parse(registryAccess(), tag.getCompound("item")).orElse(getDefaultPickupItem());
    }

    public enum Pickup {
        DISALLOWED, ALLOWED, CREATIVE_ONLY;

        public static Pickup byOrdinal(int ordinal) {
            if (ordinal < 0 || ordinal > values().length) ordinal = 0;
            return values()[ordinal];
        }
    }
}
