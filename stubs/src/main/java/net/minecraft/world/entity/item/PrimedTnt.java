// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.entity.item;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.TraceableEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** Lit TNT: falls, counts its fuse down and explodes with power 4. */
public class PrimedTnt extends Entity implements TraceableEntity {
    private static final int DEFAULT_FUSE_TIME = 80;
    private LivingEntity owner;
    private int fuse = DEFAULT_FUSE_TIME;

    public PrimedTnt(EntityType<? extends PrimedTnt> type, Level level) {
        super(type, level);
    }

    public PrimedTnt(Level level, double x, double y, double z, LivingEntity owner) {
        this(EntityType.TNT, level);
        setPos(x, y, z);
        // A small hop straight up.
        setDeltaMovement(0.0, 0.2, 0.0);
        xo = x;
        yo = y;
        zo = z;
        this.owner = owner;
    }

    /**
     * Vanilla syncs the fuse here; this stub defines nothing.
     */
    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    @Override
    public boolean isPickable() { return !isRemoved(); }

    /**
     * Vanilla TNT uses gravity 0.04.
     */
    @Override
    protected double getDefaultGravity() { return 0.05; }

    @Override
    public void tick() {
        super.tick();
        applyGravity();
        // Vanilla then slows motion by 0.98 each tick and, on the ground, bounces it instead of
        // stopping.
        move(MoverType.SELF, getDeltaMovement());
        // Stops on the ground; in the air it keeps its motion.
        if (onGround()) setDeltaMovement(Vec3.ZERO);
        int left = --fuse;
        if (left <= 0) {
            discard();
            if (!level().isClientSide) explode();
        }
    }

    protected void explode() {
        level().explode(this, getX(), getY(0.0625), getZ(), 4.0F, Level.ExplosionInteraction.TNT);
    }

    @Override
    public LivingEntity getOwner() { return owner; }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.putShort("fuse", (short) fuse);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        fuse = tag.getShort("fuse");
    }
}
