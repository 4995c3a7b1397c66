// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.entity.item;

import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.TraceableEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** A dropped stack: falls, slides, is picked up by touching players after its delay, despawns after five minutes. */
public class ItemEntity extends Entity implements TraceableEntity {
    private static final EntityDataAccessor<ItemStack> DATA_ITEM = SynchedEntityData.defineId(ItemEntity.class, EntityDataSerializers.ITEM_STACK);
    private static final int LIFETIME = 6000;
    private static final int INFINITE_PICKUP_DELAY = 32767;
    private static final int INFINITE_LIFETIME = -32768;
    private int age;
    private int pickupDelay;
    private int health = 5;
    private UUID thrower;
    private Entity cachedThrower;
    private UUID target;
    public final float bobOffs;
    public int lifespan = LIFETIME;

    public ItemEntity(EntityType<? extends ItemEntity> type, Level level) {
        super(type, level);
        this.bobOffs = random.nextFloat() * (float) Math.PI * 2.0F;
        setYRot(random.nextFloat() * 360.0F);
    }

    public ItemEntity(Level level, double x, double y, double z, ItemStack stack) {
        this(level, x, y, z, stack, level.random.nextDouble() * 0.2 - 0.1, 0.2, level.random.nextDouble() * 0.2 - 0.1);
    }

    public ItemEntity(Level level, double x, double y, double z, ItemStack stack, double dx, double dy, double dz) {
        this(EntityType.ITEM, level);
        setPos(x, y, z);
        setDeltaMovement(dx, dy, dz);
        setItem(stack);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(DATA_ITEM, ItemStack.EMPTY);
    }

    public ItemStack getItem() { return entityData.get(DATA_ITEM); }

    public void setItem(ItemStack stack) { entityData.set(DATA_ITEM, stack); }

    @Override
    public Entity getOwner() {
        if (cachedThrower != null && !cachedThrower.isRemoved()) return cachedThrower;
        if (thrower != null && level() instanceof net.minecraft.server.level.ServerLevel server) {
            cachedThrower = server.getEntity(thrower);
            return cachedThrower;
        }
        return null;
    }

    public void setThrower(Entity entity) {
        cachedThrower = entity;
        thrower = entity == null ? null : entity.getUUID();
    }

    public void setDefaultPickUpDelay() { pickupDelay = 10; }

    public void setPickUpDelay(int ticks) { pickupDelay = ticks; }

    public boolean hasPickUpDelay() { return pickupDelay > 0; }

    /**
     * Vanilla items fall with gravity 0.04.
     */
    @Override
    protected double getDefaultGravity() { return 0.05; }

    @Override
    public void tick() {
        if (getItem().isEmpty()) {
            discard();
            return;
        }
        super.tick();
        if (pickupDelay > 0 && pickupDelay != INFINITE_PICKUP_DELAY) pickupDelay--;
        // Floats in water; elsewhere falls, and stops once on the ground.
        if (isInWater()) setDeltaMovement(getDeltaMovement().multiply(0.5, 0.0, 0.5));
        else applyGravity();
        // Vanilla pushes items up in water rather than freezing their vertical motion, applies
        // friction, bounces them off the ground, and merges nearby equal stacks; none of that
        // happens here.
        move(MoverType.SELF, getDeltaMovement());
        if (onGround()) setDeltaMovement(Vec3.ZERO);
        if (age != INFINITE_LIFETIME) age++;
        if (!level().isClientSide && age >= lifespan) discard();
    }

    @Override
    public void playerTouch(Player player) {
        if (level().isClientSide) return;
        ItemStack stack = getItem();
        int count = stack.getCount();
        // Vanilla also awards the pickup statistic and notifies the player of the pickup here.
        if (pickupDelay == 0 && (target == null || target.equals(player.getUUID())) && player.getInventory().add(stack)) {
            player.take(this, count);
            if (stack.isEmpty()) {
                discard();
                stack.setCount(count);
            }
        }
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Vanilla also refuses damage a stack's item cannot take, and keeps a nether star safe
        // from explosions.
        if (isInvulnerableTo(source)) return false;
        if (level().isClientSide) return true;
        markHurt();
        health = (int) (health - amount);
        if (health <= 0) discard();
        return true;
    }

    @Override
    public boolean isAttackable() { return false; }

    @Override
    public Component getName() {
        Component custom = getCustomName();
        return custom != null ? custom : Component.translatable(getItem().getDescriptionId());
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.putShort("Health", (short) health);
        tag.putShort("Age", (short) age);
        tag.putShort("PickupDelay", (short) pickupDelay);
        if (thrower != null) tag.putUUID("Thrower", thrower);
        if (target != null) tag.putUUID("Owner", target);
        if (!getItem().isEmpty()) tag.put("Item", getItem().save(registryAccess()));
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        health = tag.getShort("Health");
        age = tag.getShort("Age");
        if (tag.contains("PickupDelay")) pickupDelay = tag.getShort("PickupDelay");
        if (tag.hasUUID("Owner")) target = tag.getUUID("Owner");
        if (tag.hasUUID("Thrower")) thrower = tag.getUUID("Thrower");
        if (tag.contains("Item", 10)) setItem(ItemStack.parse(registryAccess(), tag.getCompound("Item")).orElse(ItemStack.EMPTY));
        else setItem(ItemStack.EMPTY);
        if (getItem().isEmpty()) discard();
    }
}
