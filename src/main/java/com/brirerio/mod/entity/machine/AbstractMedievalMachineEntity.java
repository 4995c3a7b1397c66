/*
 * Provides the shared server-driven behaviour of drivable, damageable machine entities:
 * synchronized health, crew station yaw and wheel angle, a single operator claim, queued movement
 * and aim input, NPC maintenance with iron ingots, structural damage, rider placement and saving.
 * Operator input arrives through the interface methods, is checked against the current operator
 * and stored in queued fields. Each server tick then re-checks the operator and rider pairing,
 * applies the queued input, and runs gravity, movement and friction before the subclass hook. On
 * the client, tick instead eases a visual yaw that the prediction methods can push ahead of the
 * synchronized yaw. Subclasses supply the dropped item and aim handling, and may override the
 * protected tuning getters and NBT hooks.
 */
package com.brirerio.mod.entity.machine;

import com.brirerio.mod.entity.cannon.CannonballEntity;
import com.brirerio.mod.machine.control.BrireRioControlRegistry;
import com.brirerio.mod.machine.control.BrireRioOperable;
import com.brirerio.mod.machine.control.BrireRioOperator;
import com.brirerio.mod.machine.core.MachineCrewAction;
import com.brirerio.mod.machine.core.MachineCrewResourceAccess;
import com.brirerio.mod.machine.core.MachineCrewRole;
import com.brirerio.mod.machine.core.MachineCrewSupplyNeed;
import com.brirerio.mod.machine.core.MachineCrewWorkContext;
import com.brirerio.mod.npc.entity.MedievalSoldierEntity;
import com.brirerio.mod.npc.machine.NpcMachineSupplyBatchPolicy;
import com.brirerio.mod.registry.ModItems;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * Shared base for large Medieval Machinery entities.
 */
public abstract class AbstractMedievalMachineEntity extends Entity implements GeoEntity, BrireRioOperable {
    /**
     * Returned by getMaximumHealth unless a subclass overrides it, and is therefore also the
     * starting value of the synchronized health.
     */
    public static final int DEFAULT_MAX_HEALTH = 200;
    /**
     * Health restored by each iron ingot used in NPC maintenance, and the divisor when counting
     * how many ingots a repair needs.
     */
    public static final int REPAIR_PER_IRON_INGOT = 20;

    /**
     * Synchronized structural health; setHealth keeps it within 0 and getMaximumHealth().
     */
    private static final EntityDataAccessor<Integer> HEALTH = SynchedEntityData.defineId(
        AbstractMedievalMachineEntity.class,
        EntityDataSerializers.INT
    );

    /** Stable world-facing crew station yaw. */
    private static final EntityDataAccessor<Float> BASE_YAW = SynchedEntityData.defineId(
        AbstractMedievalMachineEntity.class,
        EntityDataSerializers.FLOAT
    );

    /** Continuous accumulated wheel angle, wrapped for compact synchronization. */
    private static final EntityDataAccessor<Float> WHEEL_ROTATION = SynchedEntityData.defineId(
        AbstractMedievalMachineEntity.class,
        EntityDataSerializers.FLOAT
    );

    /**
     * The single operator claim for this machine; every input path is checked against it through
     * isOperatedBy, and it is saved with the entity.
     */
    private final BrireRioOperator operator = new BrireRioOperator();
    private final AnimatableInstanceCache animationCache = GeckoLibUtil.createInstanceCache(this);

    /**
     * Queued values are written by the input handlers and consumed once on the next server tick,
     * so when several inputs arrive within one tick only the last one counts.
     */
    private boolean controlInputQueued;
    private float queuedForward;
    private float queuedSideways;
    /**
     * The movement input actually replayed each server tick until controlTimeoutTicks runs out.
     */
    private float controlForward;
    private float controlSideways;
    /**
     * Ticks during which the last movement input keeps being replayed without new input; it is
     * reset to 20 whenever new input is applied.
     */
    private int controlTimeoutTicks;
    /**
     * Signed speed along the facing direction in blocks per tick, ramped up or down in
     * applyOperatorMovement and capped by getMaximumDriveSpeed().
     */
    private float driveSpeed;
    private boolean aimInputQueued;
    private float queuedAimYaw;
    private float queuedAimPitch;

    /**
     * Remembers only the most recent arrow that hit and the tick of that hit, so the same arrow
     * entity is counted once per 10 ticks; the sentinel values are replaced on the first arrow
     * hit.
     */
    private int lastOrdinaryProjectileDamageTick = Integer.MIN_VALUE;
    private int lastOrdinaryProjectileEntityId = Integer.MIN_VALUE;
    /**
     * Client-only smoothed yaw with its previous-tick value for partial-tick interpolation; it is
     * set lazily from the synchronized yaw on first use.
     */
    private float clientVisualYaw;
    private float previousClientVisualYaw;
    private boolean clientVisualYawInitialized;
    /**
     * While above zero, tickClientInterpolation leaves the locally predicted yaw alone instead of
     * easing it toward the synchronized yaw.
     */
    private int clientSteeringPredictionTicks;
    /**
     * Player who claimed the machine while sneaking; ensureOperatorPassenger mounts them once they
     * stop sneaking, or releases them when pendingMountTicks runs out.
     */
    private UUID pendingPlayerMount;
    private int pendingMountTicks;

    protected AbstractMedievalMachineEntity(final EntityType<? extends AbstractMedievalMachineEntity> type, final Level world) {
        super(type, world);
    }

    /**
     * Lets the machine climb full one-block steps while driving.
     */
    @Override
    public float maxUpStep() {
        return 1.05F;
    }

    @Override
    protected void defineSynchedData(final SynchedEntityData.Builder builder) {
        // The maximum health is read while the Entity constructor builds the data tracker, before
        // subclass fields are set, so an override of getMaximumHealth must not depend on instance
        // fields.
        builder.define(HEALTH, getMaximumHealth());
        builder.define(BASE_YAW, 0.0F);
        builder.define(WHEEL_ROTATION, 0.0F);
        // Runs after the base accessors are defined, so subclasses add their own entries to the
        // same builder.
        this.initMachineDataTracker(builder);
    }

    protected void initMachineDataTracker(final SynchedEntityData.Builder builder) {
        // Concrete machines may add their own synchronized state.
    }

    /**
     * Clients only smooth visuals and return early; all movement, input and operator checks run on
     * the server.
     */
    @Override
    public void tick() {
        super.tick();

        if (this.level().isClientSide) {
            this.tickClientInterpolation();
            this.tickMachineClient();
            return;
        }

        // The operator is validated before input is applied, so a released or invalid operator's
        // queued controls are cleared rather than driven.
        this.ensureOperatorPassenger();
        this.applyQueuedControlInput();

        // Adds 0.08 blocks per tick of downward acceleration each tick.
        if (!this.isNoGravity()) {
            this.setDeltaMovement(this.getDeltaMovement().add(0.0, -0.08, 0.0));
        }

        this.move(MoverType.SELF, this.getDeltaMovement());
        // Horizontal drag of 0.78 and vertical drag of 0.98 per tick; for example, 0.09 horizontal
        // speed becomes about 0.070 after drag.
        this.setDeltaMovement(this.getDeltaMovement().multiply(0.78, 0.98, 0.78));

        // On the ground, horizontal speed is cut again by 0.55 (0.070 becomes about 0.039), and
        // vertical speed is flipped and damped by -0.35, so a landing leaves only a small upward
        // bounce.
        if (this.onGround()) {
            this.setDeltaMovement(this.getDeltaMovement().multiply(0.55, -0.35, 0.55));
        }

        // The cast holds because client-side ticks have already returned.
        this.tickMachineServer((ServerLevel) this.level());
    }

    protected void tickMachineClient() {
        // Optional per-machine client-only work.
    }

    protected abstract ItemStack createDroppedStack();

    /**
     * Wears the machine by the given fraction of its maximum health (at least 1, never below 1 health)
     * and returns its portable item form.
     */
    public final ItemStack createDismantledStack(final float healthFraction) {
        // Wear is rounded and never below 1. For example, max 200 with fraction 0.1 gives 20, and
        // a fraction of 0 or less still gives 1. Health never drops under 1, so 15 health with 20
        // wear leaves 1.
        final int wear = Math.max(1, Math.round(this.getMaximumHealth() * Math.max(0.0F, healthFraction)));
        this.setHealth(Math.max(1, this.getHealth() - wear));
        return this.createDroppedStack();
    }

    protected void tickMachineServer(final ServerLevel world) {
        // Optional per-machine server-only work.
    }

    @Override
    public MachineCrewAction brireRio$getNpcCrewAction(
        final Entity npc,
        final MachineCrewRole role,
        final MachineCrewWorkContext context
    ) {
        // Maintenance only takes priority for the MAINTENANCE role while health is below the
        // maintenance threshold; every other case uses the interface default.
        if (role == MachineCrewRole.MAINTENANCE && this.brireRio$needsNpcMaintenance()) {
            return MachineCrewAction.MAINTAIN;
        }

        return BrireRioOperable.super.brireRio$getNpcCrewAction(npc, role, context);
    }

    @Override
    public List<MachineCrewSupplyNeed> brireRio$getNpcCrewSupplyNeeds(
        final Entity npc,
        final MachineCrewRole role,
        final MachineCrewWorkContext context
    ) {
        // Supplies are requested only for a maintenance crew member that can report its resources,
        // on a machine that needs repair.
        if (role != MachineCrewRole.MAINTENANCE) {
            return List.of();
        }
        if (!this.brireRio$needsNpcMaintenance()) {
            return List.of();
        }
        if (!(npc instanceof MachineCrewResourceAccess resourceAccess)) {
            return List.of();
        }

        final int carried = resourceAccess.brireRio$countMachineResource(Items.IRON_INGOT);
        // An NPC already carrying at least one ingot requests nothing more, so supplies are
        // fetched only when it has run out.
        if (carried >= 1) {
            return List.of();
        }

        // Missing health is rounded up to whole ingots, at least 1. For example, 130 of 200 health
        // misses 70, and (70 + 19) / 20 = 4 ingots.
        final int missingHealth = Math.max(0, this.getMaximumHealth() - this.getHealth());
        final int ingotsNeeded = Math.max(
            1,
            (missingHealth + REPAIR_PER_IRON_INGOT - 1) / REPAIR_PER_IRON_INGOT
        );
        // Each transfer is capped both by the batch policy and by the ingots actually needed; the
        // need asks for at least 1 ingot.
        final int maximumPerTransfer = Math.min(NpcMachineSupplyBatchPolicy.maintenanceIngots(), ingotsNeeded);
        return List.of(new MachineCrewSupplyNeed(Items.IRON_INGOT, 1, maximumPerTransfer));
    }

    @Override
    public boolean brireRio$performNpcCrewAction(
        final Entity npc,
        final MachineCrewRole role,
        final MachineCrewAction action,
        final MachineCrewWorkContext context
    ) {
        // The ingot is consumed before the repair; the maintenance check above guarantees health
        // is below maximum, so the repair restores some health, up to 20.
        if (role == MachineCrewRole.MAINTENANCE && action == MachineCrewAction.MAINTAIN) {
            if (!this.brireRio$needsNpcMaintenance()) {
                return false;
            }
            if (!(npc instanceof MachineCrewResourceAccess resourceAccess)) {
                return false;
            }
            if (!resourceAccess.brireRio$consumeMachineResource(Items.IRON_INGOT, 1)) {
                return false;
            }

            final int repaired = this.repair(REPAIR_PER_IRON_INGOT);
            if (repaired <= 0) {
                return false;
            }

            this.playSound(SoundEvents.IRON_GOLEM_REPAIR, 0.85F, 1.05F);
            // Particles are sent only from a server level, where sendParticles exists.
            if (this.level() instanceof ServerLevel serverWorld) {
                serverWorld.sendParticles(ParticleTypes.WAX_ON, this.getX(), this.getY(0.55), this.getZ(), 8, 0.35, 0.25, 0.35, 0.04);
            }
            return true;
        }

        return BrireRioOperable.super.brireRio$performNpcCrewAction(npc, role, action, context);
    }

    /**
     * The threshold is 90% of max health rounded down and at least 1. With 200 max, 179 health
     * needs maintenance and 180 does not.
     */
    protected boolean brireRio$needsNpcMaintenance() {
        return this.getHealth() < Math.max(1, (int) Math.floor(this.getMaximumHealth() * 0.90D));
    }

    /**
     * Eases the client visual yaw toward the synchronized yaw, except while a local prediction is
     * being held.
     */
    private void tickClientInterpolation() {
        if (!this.clientVisualYawInitialized) {
            this.clientVisualYaw = this.getYRot();
            this.previousClientVisualYaw = this.clientVisualYaw;
            this.clientVisualYawInitialized = true;
        }

        // The previous value is saved before any change, so getVisualYaw can interpolate across
        // the tick even when prediction skips easing.
        this.previousClientVisualYaw = this.clientVisualYaw;
        if (this.clientSteeringPredictionTicks > 0) {
            this.clientSteeringPredictionTicks--;
            // A local predicted steering input has already stepped this frame.
            return;
        }

        // Moves 12% of the shortest angular distance each tick. For example, visual 0 and synced
        // 50 gives 6 on the next tick.
        this.clientVisualYaw = Mth.rotLerp(0.12F, this.clientVisualYaw, this.getYRot());
    }

    /** Queues authenticated operator aiming; it is applied on the next server {@link #tick()}. */
    public final void setAimTarget(final UUID operatorUuid, final float absoluteYaw, final float pitch) {
        if (!this.isOperatedBy(operatorUuid)
            || !Float.isFinite(absoluteYaw)
            || !Float.isFinite(pitch)) {
            return;
        }

        this.queuedAimYaw = Mth.wrapDegrees(absoluteYaw);
        this.queuedAimPitch = this.clampAimPitch(pitch);
        this.aimInputQueued = true;
    }

    /** Machine-specific pitch limits; the default leaves the pitch unchanged. */
    protected float clampAimPitch(final float pitch) {
        return pitch;
    }

    /** Machine-specific visual or aiming behavior applied only after operator identity was verified. */
    protected abstract void applyAimTarget(float absoluteYaw, float pitch);

    /**
     * Same checks as aiming; each axis is clamped to -1..1 and held until the next server tick.
     */
    private void queueOperatorMovement(final UUID operatorUuid, final float forward, final float sideways) {
        if (!this.isOperatedBy(operatorUuid)
            || !Float.isFinite(forward)
            || !Float.isFinite(sideways)) {
            return;
        }

        this.queuedForward = Mth.clamp(forward, -1.0F, 1.0F);
        this.queuedSideways = Mth.clamp(sideways, -1.0F, 1.0F);
        this.controlInputQueued = true;
    }

    /**
     * Aim is applied before movement. New movement input is held for 20 more ticks, so one input
     * keeps driving for 21 ticks in all before both axes fall to zero.
     */
    private void applyQueuedControlInput() {
        if (this.aimInputQueued) {
            this.applyAimTarget(this.queuedAimYaw, this.queuedAimPitch);
            this.aimInputQueued = false;
        }

        if (this.controlInputQueued) {
            this.controlForward = this.queuedForward;
            this.controlSideways = this.queuedSideways;
            this.controlTimeoutTicks = 20;
            this.controlInputQueued = false;
        } else if (this.controlTimeoutTicks > 0) {
            this.controlTimeoutTicks--;
        } else {
            this.controlForward = 0.0F;
            this.controlSideways = 0.0F;
        }

        // Without an operator no drive step runs, so driveSpeed keeps its value and only drag and
        // ground friction slow the machine.
        final UUID operatorUuid = this.operator.getUuid();
        if (operatorUuid != null) {
            this.applyOperatorMovement(operatorUuid, this.controlForward, this.controlSideways);
        }
    }

    /**
     * Applies steering and accelerated travel only if the supplied UUID is the current authenticated
     * operator.
     */
    public void applyOperatorMovement(final UUID operatorUuid, final float forwardInput, final float sidewaysInput) {
        // Checks the operator again because this method is public and also called directly.
        if (!this.isOperatedBy(operatorUuid)
            || !Float.isFinite(forwardInput)
            || !Float.isFinite(sidewaysInput)) {
            return;
        }

        // The drive direction sign flips forward input for models whose native travel direction is
        // reversed.
        final float forward = Mth.clamp(forwardInput, -1.0F, 1.0F) * this.getDriveDirectionSign();
        final float turn = Mth.clamp(sidewaysInput, -1.0F, 1.0F);

        // Turning by getSteeringSpeed() degrees per tick at full input (0.5 by default); yRotO is
        // set first so the turn interpolates, and the crew station yaw follows the new heading.
        if (Math.abs(turn) >= 0.01F) {
            this.yRotO = this.getYRot();
            final float newYaw = Mth.wrapDegrees(this.getYRot() + turn * this.getSteeringSpeed());
            this.setYRot(newYaw);
            this.setBaseYaw(newYaw);
        }

        // Releasing forward input stops the machine at once. Otherwise speed first decays by 0.005
        // toward zero, then gains 0.010 in the input direction. From rest this gives 0.010, 0.015,
        // 0.020 and so on, reaching the 0.09 cap on the 17th tick. Reversing from 0.09 drops it to
        // 0.075.
        if (Math.abs(forward) <= 0.01F) {
            this.driveSpeed = 0.0F;
        } else {
            this.driveSpeed = approachZero(this.driveSpeed, 0.005F);
            if (forward > 0.01F) {
                this.driveSpeed = Math.min(this.getMaximumDriveSpeed(), this.driveSpeed + 0.010F);
            } else {
                this.driveSpeed = Math.max(-this.getMaximumDriveSpeed(), this.driveSpeed - 0.010F);
            }
        }

        // Converts the heading to Minecraft's facing vector (-sin, cos). Vertical velocity is kept
        // so gravity still applies, and hasImpulse flags the velocity change for synchronization.
        final double yaw = Math.toRadians(this.getYRot());
        final double motionX = -Math.sin(yaw) * this.driveSpeed;
        final double motionZ = Math.cos(yaw) * this.driveSpeed;
        final Vec3 horizontalMotion = new Vec3(motionX, 0.0, motionZ);
        this.addWheelTravel(horizontalMotion);
        this.setDeltaMovement(motionX, this.getDeltaMovement().y, motionZ);
        this.hasImpulse = true;
    }

    /** Native travel direction of the visual model. */
    protected float getDriveDirectionSign() {
        return 1.0F;
    }

    protected float getMaximumDriveSpeed() {
        return 0.09F;
    }

    protected float getSteeringSpeed() {
        return 0.5F;
    }

    /**
     * Steps the value toward zero by amount without crossing it.
     */
    private static float approachZero(final float value, final float amount) {
        if (value > 0.0F) {
            return Math.max(0.0F, value - amount);
        }
        if (value < 0.0F) {
            return Math.min(0.0F, value + amount);
        }
        return 0.0F;
    }

    /**
     * Turns the wheels by horizontal travel: distance divided by 0.72 gives radians, which are
     * converted to degrees, signed by whether motion points along the facing direction, then
     * scaled by the multiplier. For example, 0.09 blocks gives about 7.16 degrees times 0.45,
     * which is about 3.2. Movement under 1e-5 is ignored.
     */
    private void addWheelTravel(final Vec3 movement) {
        final double distance = Math.sqrt(movement.x * movement.x + movement.z * movement.z);
        if (distance < 1.0E-5D) {
            return;
        }

        final Vec3 forward = new Vec3(-Math.sin(Math.toRadians(this.getYRot())), 0.0, Math.cos(Math.toRadians(this.getYRot())));
        final float sign = movement.dot(forward) < 0.0 ? -1.0F : 1.0F;
        this.setWheelRotation(this.getWheelRotation() + (float) Math.toDegrees(distance / 0.72D) * sign * this.getWheelRotationMultiplier());
    }

    protected float getWheelRotationMultiplier() {
        return 0.45F;
    }

    /**
     * Only a server level can resolve the UUID to an entity, so on clients this always returns
     * false.
     */
    public boolean tryClaimOperator(final UUID playerUuid) {
        final Entity entity = this.level() instanceof ServerLevel serverWorld ? serverWorld.getEntity(playerUuid) : null;
        return entity != null && this.tryClaimOperator(entity);
    }

    /** Claims the machine for an operator; soldiers operate on foot, other operators ride it. */
    public boolean tryClaimOperator(final Entity entity) {
        // After a successful claim the operator is turned to face along the machine plus the body
        // yaw offset. Soldiers leave any vehicle and work on foot. A sneaking player is mounted
        // later. Anyone else is force-mounted, and the claim is undone if mounting fails. The
        // result reports whether the entity is now riding this machine.
        if (entity != null && this.operator.tryClaim(entity)) {
            final float machineYaw = Mth.wrapDegrees(this.getYRot() + this.getOperatorBodyYawOffset());
            entity.setYRot(machineYaw);
            entity.setXRot(0.0F);
            if (entity instanceof LivingEntity living) {
                living.setYHeadRot(machineYaw);
                living.setYBodyRot(machineYaw);
            }
            if (entity instanceof MedievalSoldierEntity) {
                if (entity.isPassenger()) {
                    entity.stopRiding();
                }
                return true;
            }
            if (entity instanceof ServerPlayer player && player.isShiftKeyDown()) {
                // A sneaking player is mounted later, once they stop sneaking.
                this.pendingPlayerMount = player.getUUID();
                this.pendingMountTicks = 80;
                return true;
            }
            if (entity.getVehicle() != this && !entity.startRiding(this, true)) {
                this.operator.release(entity.getUUID());
                return false;
            }
            return entity.getVehicle() == this;
        }
        return false;
    }

    /**
     * Keeps the operator claim, the control session and the rider in agreement each server tick,
     * releasing whichever side has become invalid.
     */
    private void ensureOperatorPassenger() {
        if (!(this.level() instanceof ServerLevel serverWorld)) {
            return;
        }

        final UUID operatorUuid = this.operator.getUuid();
        // Iterates a copy because stopRiding removes entries from the passenger list. A player
        // rider must be the operator and hold a control session for this entity in this dimension;
        // other riders are not checked here.
        for (final Entity passenger : List.copyOf(this.getPassengers())) {
            if (passenger instanceof ServerPlayer player) {
                final var session = BrireRioControlRegistry.get(player.getUUID());
                final boolean valid = this.operator.isOperatedBy(player.getUUID())
                    && session != null
                    && session.entityId() == this.getId()
                    && session.world().equals(this.level().dimension());
                if (!valid) {
                    passenger.stopRiding();
                }
            }
        }

        if (operatorUuid == null) {
            this.pendingPlayerMount = null;
            return;
        }
        // An operator that cannot be found in this level, or has been removed, loses the claim;
        // its control session is not stopped here.
        final Entity operatorEntity = serverWorld.getEntity(operatorUuid);
        if (operatorEntity == null || operatorEntity.isRemoved()) {
            this.operator.forceRelease();
            this.pendingPlayerMount = null;
            this.clearVehicleControls();
            return;
        }

        // A soldier loses the claim once it is no longer assigned as this machine's operator, and
        // is always kept off any vehicle; the riding check below does not apply to soldiers.
        if (operatorEntity instanceof MedievalSoldierEntity soldier) {
            if (!soldier.brireRio$isAssignedTo(this.getUUID(), MachineCrewRole.OPERATOR)) {
                this.operator.forceRelease();
                this.clearVehicleControls();
            }
            if (operatorEntity.isPassenger()) {
                operatorEntity.stopRiding();
            }
            return;
        }
        if (operatorEntity instanceof ServerPlayer player) {
            final var session = BrireRioControlRegistry.get(operatorUuid);
            final boolean valid = session != null
                && session.entityId() == this.getId()
                && session.world().equals(this.level().dimension());
            if (!valid) {
                this.releaseOperator(operatorUuid);
                BrireRioControlRegistry.stop(operatorUuid);
                return;
            }

            // The countdown is decremented before the check, so a player who keeps sneaking is
            // released after 80 ticks together with their control session.
            if (operatorUuid.equals(this.pendingPlayerMount)) {
                if (--this.pendingMountTicks <= 0) {
                    this.releaseOperator(operatorUuid);
                    BrireRioControlRegistry.stop(operatorUuid);
                    return;
                }
                if (player.isShiftKeyDown()) {
                    // Wait until the player stops sneaking before mounting.
                    return;
                }
                // The pending mark is cleared before mounting, so from the next tick the normal
                // riding check below applies.
                this.pendingPlayerMount = null;
                if (player.isPassenger()) {
                    player.stopRiding();
                }
                if (!player.startRiding(this, true)) {
                    this.releaseOperator(operatorUuid);
                    BrireRioControlRegistry.stop(operatorUuid);
                }
                return;
            }
        }

        // A player whose mount is no longer pending, or any other operator, must still be riding
        // this machine, or both the claim and the control session end.
        if (operatorEntity.getVehicle() != this) {
            this.releaseOperator(operatorUuid);
            BrireRioControlRegistry.stop(operatorUuid);
        }
    }

    /**
     * Only the current operator can release. Their rider entry is removed and controls are cleared
     * before the claim itself is released, and the result of that release is returned.
     */
    public boolean releaseOperator(final UUID playerUuid) {
        if (!this.operator.isOperatedBy(playerUuid)) {
            return false;
        }

        this.pendingPlayerMount = null;
        this.pendingMountTicks = 0;
        for (final Entity passenger : this.getPassengers()) {
            if (passenger.getUUID().equals(playerUuid)) {
                passenger.stopRiding();
            }
        }
        this.clearVehicleControls();
        return this.operator.release(playerUuid);
    }

    public boolean isOperatedBy(final UUID playerUuid) {
        return this.operator.isOperatedBy(playerUuid);
    }

    /**
     * Horizontal velocity is zeroed but vertical velocity is kept, so a released machine still
     * falls.
     */
    protected final void clearVehicleControls() {
        this.controlInputQueued = false;
        this.aimInputQueued = false;
        this.controlForward = 0.0F;
        this.controlSideways = 0.0F;
        this.controlTimeoutTicks = 0;
        this.driveSpeed = 0.0F;
        this.setDeltaMovement(0.0, this.getDeltaMovement().y, 0.0);
    }

    @Override
    public Entity asEntity() {
        return this;
    }

    @Override
    public boolean brireRio$claim(final Entity candidate) {
        return this.tryClaimOperator(candidate);
    }

    @Override
    public boolean brireRio$release(final UUID operatorUuid) {
        return this.releaseOperator(operatorUuid);
    }

    @Override
    public BrireRioOperator brireRio$getOperator() {
        return this.operator;
    }

    @Override
    public void brireRio$setAim(final UUID operatorUuid, final float yaw, final float pitch) {
        this.setAimTarget(operatorUuid, yaw, pitch);
    }

    @Override
    public void brireRio$move(final UUID operatorUuid, final float forward, final float sideways) {
        this.queueOperatorMovement(operatorUuid, forward, sideways);
    }

    @Override
    public float brireRio$getNpcForwardInputSign() {
        return this.getDriveDirectionSign();
    }

    /** Applies common NBT data when a machine is placed from its portable item. */
    public void loadFromItem(final CompoundTag nbt) {
        // Only health is taken from the item data, and setHealth clamps it to the valid range.
        if (nbt.contains("Health")) {
            this.setHealth(nbt.getInt("Health"));
        }
    }

    public int getMaximumHealth() {
        return DEFAULT_MAX_HEALTH;
    }

    public int getHealth() {
        return this.entityData.get(HEALTH);
    }

    public void setHealth(final int health) {
        // For example, -5 becomes 0 and 250 becomes 200 with the default maximum.
        this.entityData.set(HEALTH, Mth.clamp(health, 0, this.getMaximumHealth()));
    }

    /**
     * Negative amounts are treated as zero, and the result is the health actually gained after
     * clamping. For example, 190 plus 20 returns 10.
     */
    public int repair(final int amount) {
        final int old = this.getHealth();
        this.setHealth(old + Math.max(0, amount));
        return this.getHealth() - old;
    }

    public float getBaseYaw() {
        return this.entityData.get(BASE_YAW);
    }

    public void setBaseYaw(final float yaw) {
        this.entityData.set(BASE_YAW, yaw);
    }

    public float getWheelRotation() {
        return this.entityData.get(WHEEL_ROTATION);
    }

    protected void setWheelRotation(final float degrees) {
        // Wrapping keeps the accumulated angle within -180 to 180, so the synchronized value never
        // grows; the visible wheel angle is the same either way.
        this.entityData.set(WHEEL_ROTATION, Mth.wrapDegrees(degrees));
    }

    /**
     * Clients report a hit without changing health, so the server's synchronized health is the
     * only health that changes. A creative-mode player source turns any counted hit into full
     * maximum damage, but a hit that counts as zero still does nothing. At zero health the destroy
     * hook runs, then the entity is discarded without dropping anything here.
     */
    @Override
    public boolean hurt(final DamageSource source, final float amount) {
        if (this.isInvulnerableTo(source) || amount <= 0.0F || this.isRemoved()) {
            return false;
        }
        if (this.level().isClientSide) {
            return true;
        }

        int damage = this.calculateStructuralDamage(source, amount);
        if (damage <= 0) {
            return false;
        }
        if (source.getEntity() instanceof Player player && player.getAbilities().instabuild) {
            damage = this.getMaximumHealth();
        }

        this.setHealth(this.getHealth() - damage);
        this.markHurt();
        if (this.getHealth() <= 0) {
            this.onMachineDestroyed();
            this.discard();
        } else {
            this.playSound(SoundEvents.IRON_GOLEM_DAMAGE, 0.75F, 0.95F);
        }
        return true;
    }

    /**
     * Converts incoming damage into structural damage. Cannonballs deal fixed damage by ammunition,
     * an arrow deals 1 and the same arrow entity cannot hit again within 10 ticks.
     */
    protected int calculateStructuralDamage(final DamageSource source, final float amount) {
        // Cases are checked in order, so a cannonball always deals its fixed damage even when the
        // damage is marked as an explosion. Unlisted cannonball ammunition deals 8.
        final Entity projectile = source.getDirectEntity();
        if (projectile instanceof CannonballEntity cannonball) {
            final Item shot = cannonball.getAmmunitionItem();
            if (shot == ModItems.HEAVY_IRON_CANNONBALL) {
                return 28;
            }
            if (shot == ModItems.IRON_CANNONBALL) {
                return 12;
            }
            if (shot == ModItems.TNT_CANNONBALL) {
                return 18;
            }
            return 8;
        }
        if (source.is(DamageTypeTags.IS_EXPLOSION)) {
            // Explosions deal 85% rounded up, kept within 4..24. For example, 10 damage gives 9.
            return Mth.clamp(Mth.ceil(amount * 0.85F), 4, 24);
        }
        if (projectile instanceof AbstractArrow) {
            // Only the last arrow is remembered, so two different arrows hitting one after the
            // other both count.
            if (projectile.getId() == this.lastOrdinaryProjectileEntityId
                && this.tickCount - this.lastOrdinaryProjectileDamageTick < 10) {
                return 0;
            }
            this.lastOrdinaryProjectileEntityId = projectile.getId();
            this.lastOrdinaryProjectileDamageTick = this.tickCount;
            return 1;
        }
        if (projectile instanceof Projectile) {
            // Other projectiles deal 15% rounded up within 1..6, for example 20 damage gives 3.
            // Any other source deals 65% within 1..20, for example 7 damage gives 5.
            return Mth.clamp(Mth.ceil(amount * 0.15F), 1, 6);
        }
        return Mth.clamp(Mth.ceil(amount * 0.65F), 1, 20);
    }

    /**
     * Plays break sounds and, in a server level, bursts of smoke and oak plank particles.
     */
    protected void onMachineDestroyed() {
        this.playSound(SoundEvents.WOOD_BREAK, 1.35F, 0.72F);
        this.playSound(SoundEvents.CHAIN_BREAK, 1.10F, 0.62F);
        if (this.level() instanceof ServerLevel serverWorld) {
            serverWorld.sendParticles(ParticleTypes.POOF, this.getX(), this.getY(0.5), this.getZ(), 28, 0.9, 0.7, 0.9, 0.08);
            serverWorld.sendParticles(
                new BlockParticleOption(ParticleTypes.BLOCK, Blocks.OAK_PLANKS.defaultBlockState()),
                this.getX(),
                this.getY(0.45),
                this.getZ(),
                42,
                1.0,
                0.65,
                1.0,
                0.12
            );
        }
    }

    /**
     * Allows one rider at most.
     */
    @Override
    protected boolean canAddPassenger(final Entity passenger) {
        return this.getPassengers().isEmpty();
    }

    @Override
    protected void positionRider(final Entity passenger, final Entity.MoveFunction positionUpdater) {
        if (!this.hasPassenger(passenger)) {
            return;
        }

        // Clients use the smoothed visual yaw so the rider moves with the rendered model; the
        // server uses the real yaw.
        final float seatYaw = this.level().isClientSide ? this.getVisualYaw(1.0F) : this.getYRot();
        final double yaw = Math.toRadians(seatYaw);
        final double rear = this.getOperatorRearOffset();
        final double side = this.getOperatorSideOffset();
        // The seat lies rear blocks behind the facing and side blocks to one side. For example, at
        // yaw 0 (facing +Z) with the defaults, the seat is at X - 0.72 and Z - 1.45.
        final double x = this.getX() + Math.sin(yaw) * rear - Math.cos(yaw) * side;
        final double z = this.getZ() - Math.cos(yaw) * rear - Math.sin(yaw) * side;

        positionUpdater.accept(passenger, x, this.getY() + this.getOperatorHeightOffset(), z);
        passenger.setPose(Pose.STANDING);
        if (passenger instanceof LivingEntity living) {
            living.setYBodyRot(Mth.wrapDegrees(seatYaw + this.getOperatorBodyYawOffset()));
        }
    }

    /** Chooses a standing spot at or outward from the rider's seat, away from the machine's centre. */
    @Override
    public Vec3 getDismountLocationForPassenger(final LivingEntity passenger) {
        // The outward direction runs from the machine's centre to the seat, flattened to the
        // horizontal. When the seat is at the centre it falls back to (-cos, 0, -sin) of the yaw,
        // which is at right angles to the facing direction.
        final Vec3 seat = passenger.position();
        Vec3 outward = seat.subtract(this.position()).multiply(1.0, 0.0, 1.0);
        if (outward.lengthSqr() < 1.0E-6D) {
            final double yaw = Math.toRadians(this.getYRot());
            outward = new Vec3(-Math.cos(yaw), 0.0, -Math.sin(yaw));
        } else {
            outward = outward.normalize();
        }
        // Tries the seat, then 0.55 and 1.10 blocks further outward, in that order.
        final Vec3[] candidates = {
            new Vec3(seat.x, this.getY(), seat.z),
            new Vec3(seat.x, this.getY(), seat.z).add(outward.scale(0.55D)),
            new Vec3(seat.x, this.getY(), seat.z).add(outward.scale(1.10D))
        };
        // Each spot is scanned downward from 2 blocks above the machine to at most 6 below,
        // staying above the world floor. A spot is taken where the block below conducts redstone
        // and the two blocks above it have no collision.
        for (final Vec3 candidate : candidates) {
            final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos(
                Mth.floor(candidate.x), Mth.floor(this.getY() + 2.0D), Mth.floor(candidate.z)
            );
            final int minY = Math.max(this.level().getMinBuildHeight() + 1, Mth.floor(this.getY()) - 6);
            while (pos.getY() > minY) {
                final BlockPos below = pos.below();
                if (this.level().getBlockState(below).isRedstoneConductor(this.level(), below)
                    && this.level().getBlockState(pos).getCollisionShape(this.level(), pos).isEmpty()
                    && this.level().getBlockState(pos.above()).getCollisionShape(this.level(), pos.above()).isEmpty()) {
                    return new Vec3(candidate.x, pos.getY(), candidate.z);
                }
                pos.move(0, -1, 0);
            }
        }
        // With no standing spot found, the rider stays at the seat, no lower than the machine.
        return new Vec3(seat.x, Math.max(seat.y, this.getY()), seat.z);
    }

    /**
     * Default seat offsets in blocks, used for rider placement and exposed to NPC crew through the
     * work-station accessors.
     */
    protected double getOperatorRearOffset() {
        return 1.45D;
    }

    protected double getOperatorSideOffset() {
        return 0.72D;
    }

    protected double getOperatorHeightOffset() {
        return 0.05D;
    }

    /**
     * Extra yaw added to the operator's facing, used when claiming, seating riders and computing
     * the look yaw.
     */
    protected float getOperatorBodyYawOffset() {
        return 0.0F;
    }

    public final float getClientOperatorBodyYawOffset() {
        return this.getOperatorBodyYawOffset();
    }

    /** Public NPC work-station accessors exposing the protected seat offsets and yaws. */
    @Override
    public double brireRio$operatorRearDistance() {
        return this.getOperatorRearOffset();
    }

    @Override
    public double brireRio$operatorSideOffset() {
        return this.getOperatorSideOffset();
    }

    @Override
    public float brireRio$getCrewStationYaw() {
        // Mobile machines use their live heading, others the stored crew station yaw.
        return this.brireRio$isMobile() ? this.getYRot() : this.getBaseYaw();
    }

    @Override
    public float brireRio$operatorLookYaw() {
        return Mth.wrapDegrees(this.getYRot() + this.getOperatorBodyYawOffset());
    }

    /** Immediate client-side prediction of the locally controlled machine's steering yaw.
     *  After a few ticks the visual yaw eases back toward the synchronized yaw. */
    public void predictClientSteering(final float sidewaysInput) {
        if (!this.level().isClientSide) return;
        if (!this.clientVisualYawInitialized) {
            this.clientVisualYaw = this.getYRot();
            this.previousClientVisualYaw = this.clientVisualYaw;
            this.clientVisualYawInitialized = true;
        }

        final float turn = Mth.clamp(sidewaysInput, -1.0F, 1.0F);
        if (Math.abs(turn) < 0.01F) return;
        this.previousClientVisualYaw = this.clientVisualYaw;
        this.clientVisualYaw = Mth.wrapDegrees(this.clientVisualYaw + turn * this.getSteeringSpeed());
        this.clientSteeringPredictionTicks = 4;
    }

    /** Short-lived local cosmetic prediction of the aim yaw, eased toward the target. */
    public void predictClientAimYaw(final float targetYaw) {
        if (!this.level().isClientSide) return;
        if (!this.clientVisualYawInitialized) {
            this.clientVisualYaw = this.getYRot();
            this.previousClientVisualYaw = this.clientVisualYaw;
            this.clientVisualYawInitialized = true;
        }
        this.previousClientVisualYaw = this.clientVisualYaw;
        this.clientVisualYaw = Mth.rotLerp(0.45F, this.clientVisualYaw, targetYaw);
        this.clientSteeringPredictionTicks = 3;
    }

    /** Smooth first-person camera and seated-player body heading on clients. */
    public float getVisualYaw(final float tickDelta) {
        if (this.level().isClientSide && this.clientVisualYawInitialized) {
            return Mth.rotLerp(tickDelta, this.previousClientVisualYaw, this.clientVisualYaw);
        }
        return this.getViewYRot(tickDelta);
    }

    @Override
    public boolean isPickable() {
        // Can be targeted until removed, blocks other entities, and cannot be pushed.
        return !this.isRemoved();
    }

    @Override
    public boolean canBeCollidedWith() {
        return true;
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    protected void readAdditionalSaveData(final CompoundTag nbt) {
        // Missing MachineYaw reads as 0. Older data without BaseYaw takes the machine yaw, and
        // missing Health keeps the defined default; subclass data is read last.
        this.operator.readNbt(nbt);
        this.setYRot(nbt.getFloat("MachineYaw"));
        this.setBaseYaw(nbt.contains("BaseYaw") ? nbt.getFloat("BaseYaw") : this.getYRot());
        if (nbt.contains("WheelRotation")) {
            this.setWheelRotation(nbt.getFloat("WheelRotation"));
        }
        if (nbt.contains("Health")) {
            this.setHealth(nbt.getInt("Health"));
        }
        this.readMachineNbt(nbt);
    }

    @Override
    protected void addAdditionalSaveData(final CompoundTag nbt) {
        // Writes the same keys that readAdditionalSaveData reads, then adds subclass data.
        this.operator.writeNbt(nbt);
        nbt.putFloat("MachineYaw", this.getYRot());
        nbt.putFloat("BaseYaw", this.getBaseYaw());
        nbt.putFloat("WheelRotation", this.getWheelRotation());
        nbt.putInt("Health", this.getHealth());
        this.writeMachineNbt(nbt);
    }

    protected void readMachineNbt(final CompoundTag nbt) {
        // Optional additions for concrete machine state.
    }

    protected void writeMachineNbt(final CompoundTag nbt) {
        // Optional additions for concrete machine state.
    }

    @Override
    public void registerControllers(final AnimatableManager.ControllerRegistrar controllers) {
        // Concrete entities register their own animations.
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.animationCache;
    }
}
