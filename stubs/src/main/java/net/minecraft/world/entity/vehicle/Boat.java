// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.entity.vehicle;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Boat extends VehicleEntity {
    public Boat(EntityType<? extends Boat> type, Level level) {
        super(type, level);
    }

    @Override
    protected void defineSynchedData(net.minecraft.network.syncher.SynchedEntityData.Builder builder) {
    }

    @Override
    public boolean canBeCollidedWith() { return true; }

    @Override
    public boolean isPickable() { return !isRemoved(); }

    @Override
    protected boolean canAddPassenger(net.minecraft.world.entity.Entity passenger) { return getPassengers().size() < 2; }

    /**
     * Only falls and slides here, keeping nine tenths of its speed each tick; the game's boat also
     * floats, paddles and steers.
     */
    @Override
    public void tick() {
        super.tick();
        applyGravity();
        move(net.minecraft.world.entity.MoverType.SELF, getDeltaMovement());
        setDeltaMovement(getDeltaMovement().scale(0.9));
    }

    @Override
    protected double getDefaultGravity() { return 0.04; }

    @Override
    protected void addAdditionalSaveData(net.minecraft.nbt.CompoundTag tag) {
    }

    @Override
    protected void readAdditionalSaveData(net.minecraft.nbt.CompoundTag tag) {
    }
}
