// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.entity.animal.horse;

import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public abstract class AbstractHorse extends Animal {
    public static final int INV_SLOT_SADDLE = 0;
    protected SimpleContainer inventory;
    private boolean tamed;
    private UUID ownerUUID;
    private int temper;
    private boolean eating;
    private boolean standing;

    protected AbstractHorse(EntityType<? extends AbstractHorse> type, Level level) {
        super(type, level);
        createInventory();
    }

    public static AttributeSupplier.Builder createBaseHorseAttributes() {
        return Mob.createMobAttributes().add(Attributes.JUMP_STRENGTH, 0.7).add(Attributes.MAX_HEALTH, 53.0).add(Attributes.MOVEMENT_SPEED, 0.225F)
                .add(Attributes.STEP_HEIGHT, 1.0).add(Attributes.SAFE_FALL_DISTANCE, 6.0).add(Attributes.FALL_DAMAGE_MULTIPLIER, 0.5);
    }

    protected int getInventorySize() { return 2; }

    public int getInventoryColumns() { return 0; }

    /**
     * Vanilla also makes the horse listen to the new container and refreshes its saddle state from
     * it; this stub does neither.
     */
    protected void createInventory() {
        SimpleContainer old = inventory;
        inventory = new SimpleContainer(getInventorySize());
        if (old != null) {
            for (int i = 0; i < Math.min(old.getContainerSize(), inventory.getContainerSize()); i++) inventory.setItem(i, old.getItem(i).copy());
        }
    }

    public boolean isTamed() { return tamed; }

    public void setTamed(boolean tamed) { this.tamed = tamed; }

    public UUID getOwnerUUID() { return ownerUUID; }

    public void setOwnerUUID(UUID ownerUUID) { this.ownerUUID = ownerUUID; }

    public boolean isEating() { return eating; }

    public void setEating(boolean eating) { this.eating = eating; }

    public boolean isStanding() { return standing; }

    public void setStanding(boolean standing) { this.standing = standing; }

    public boolean isSaddleable() { return isAlive() && !isBaby() && isTamed(); }

    /**
     * Vanilla reads a synched flag that the server sets from the saddle slot; here the slot is
     * read directly on either side.
     */
    public boolean isSaddled() { return !inventory.getItem(INV_SLOT_SADDLE).isEmpty(); }

    /**
     * The sound source is ignored: vanilla plays the saddle sound when it is not null.
     */
    public void equipSaddle(ItemStack saddle, SoundSource source) {
        inventory.setItem(INV_SLOT_SADDLE, saddle);
    }

    @Override
    protected boolean isImmobile() {
        return super.isImmobile() && isVehicle() && isSaddled() || isEating() || isStanding();
    }

    @Override
    protected boolean canAddPassenger(Entity passenger) { return getPassengers().isEmpty(); }

    /** With a saddle the rider steers: a player rider, or a mob rider with its own AI. */
    @Override
    public LivingEntity getControllingPassenger() {
        // Without a player rider this returns null, where vanilla falls back to the superclass,
        // which can let a mob rider steer.
        if (isSaddled() && getFirstPassenger() instanceof Player player) return player;
        return null;
    }

    @Override
    public InteractionResult mobInteract(Player player, InteractionHand hand) {
        // Vanilla gives this case to the superclass instead of passing, and before riding lets the
        // held item act on the horse.
        if (isVehicle() || isBaby()) return InteractionResult.PASS;
        if (player.isSecondaryUseActive() && isTamed()) {
            player.openHorseInventory(this, inventory);
            return InteractionResult.sidedSuccess(level().isClientSide);
        }
        ItemStack stack = player.getItemInHand(hand);
        if (!stack.isEmpty() && stack.is(Items.SADDLE) && isSaddleable() && !isSaddled()) {
            equipSaddle(stack.split(1), SoundSource.NEUTRAL);
            return InteractionResult.sidedSuccess(level().isClientSide);
        }
        doPlayerRide(player);
        return InteractionResult.sidedSuccess(level().isClientSide);
    }

    protected void doPlayerRide(Player player) {
        setEating(false);
        setStanding(false);
        if (!level().isClientSide) {
            player.setYRot(getYRot());
            player.setXRot(getXRot());
            player.startRiding(this);
        }
    }

    @Override
    public void travel(Vec3 input) {
        LivingEntity rider = getControllingPassenger();
        if (isAlive() && rider instanceof Player player) {
            setYRot(player.getYRot());
            yRotO = getYRot();
            setXRot(player.getXRot() * 0.5F);
            yBodyRot = getYRot();
            yHeadRot = yBodyRot;
            float strafe = player.xxa * 0.5F;
            float forward = player.zza <= 0.0F ? player.zza * 0.25F : player.zza;
            setSpeed((float) getAttributeValue(Attributes.MOVEMENT_SPEED));
            super.travel(new Vec3(strafe, 0.0, forward));
        } else {
            super.travel(input);
        }
    }

    /** Beside the horse (right, then left) where the rider fits, else on top of it. */
    @Override
    public Vec3 getDismountLocationForPassenger(LivingEntity passenger) {
        float yaw = getYRot() * ((float) Math.PI / 180F);
        double side = (getBbWidth() + passenger.getBbWidth()) / 2.0 + 0.1;
        for (int dir : new int[] {1, -1}) {
            double x = getX() + Math.cos(yaw) * side * dir;
            double z = getZ() + Math.sin(yaw) * side * dir;
            net.minecraft.core.BlockPos feet = net.minecraft.core.BlockPos.containing(x, getY(), z);
            for (int dy = 0; dy <= 1; dy++) {
                net.minecraft.core.BlockPos pos = feet.above(dy);
                if (level().getBlockState(pos).getCollisionShape(level(), pos).isEmpty()
                        && level().getBlockState(pos.above()).getCollisionShape(level(), pos.above()).isEmpty()
                        && !level().getBlockState(pos.below()).getCollisionShape(level(), pos.below()).isEmpty()) {
                    return new Vec3(x, pos.getY(), z);
                }
            }
        }
        return super.getDismountLocationForPassenger(passenger);
    }

    @Override
    protected void dropEquipment() {
        super.dropEquipment();
        if (inventory != null) {
            for (int i = 0; i < inventory.getContainerSize(); i++) {
                ItemStack stack = inventory.getItem(i);
                // Vanilla skips items with Curse of Vanishing.
                if (!stack.isEmpty()) spawnAtLocation(stack);
            }
            inventory.clearContent();
        }
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putBoolean("Tame", isTamed());
        tag.putInt("Temper", temper);
        if (ownerUUID != null) tag.putUUID("Owner", ownerUUID);
        if (!inventory.getItem(INV_SLOT_SADDLE).isEmpty()) tag.put("SaddleItem", inventory.getItem(INV_SLOT_SADDLE).save(registryAccess()));
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        setTamed(tag.getBoolean("Tame"));
        temper = tag.getInt("Temper");
        ownerUUID = tag.hasUUID("Owner") ? tag.getUUID("Owner") : null;
        if (tag.contains("SaddleItem", Tag.TAG_COMPOUND)) {
            inventory.setItem(INV_SLOT_SADDLE, ItemStack.parseOptional(registryAccess(), tag.getCompound("SaddleItem")));
        }
    }
}
