// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.entity;

import com.google.common.collect.ImmutableList;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.SyncedDataHolder;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

public abstract class Entity implements SyncedDataHolder {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();
    private static final AABB INITIAL_AABB = new AABB(0.0, 0.0, 0.0, 0.0, 0.0, 0.0);

    private final EntityType<?> type;
    private int id = ENTITY_COUNTER.incrementAndGet();
    protected UUID uuid = UUID.randomUUID();
    protected String stringUUID = uuid.toString();
    private Level level;
    private ImmutableList<Entity> passengers = ImmutableList.of();
    private Entity vehicle;
    private Vec3 position = Vec3.ZERO;
    private BlockPos blockPosition = BlockPos.ZERO;
    private Vec3 deltaMovement = Vec3.ZERO;
    private float yRot;
    private float xRot;
    public float yRotO;
    public float xRotO;
    public double xo;
    public double yo;
    public double zo;
    public double xOld;
    public double yOld;
    public double zOld;
    private AABB bb = INITIAL_AABB;
    private boolean onGround;
    public boolean horizontalCollision;
    public boolean verticalCollision;
    public boolean hurtMarked;
    public boolean hasImpulse;
    public float fallDistance;
    public boolean noPhysics;

    public int tickCount;
    public int invulnerableTime;

    protected boolean wasTouchingWater;
    protected final RandomSource random = RandomSource.create();
    protected final SynchedEntityData entityData;
    private EntityDimensions dimensions;
    private float eyeHeight;
    private Pose pose = Pose.STANDING;
    private RemovalReason removalReason;
    private final Set<String> tags = new HashSet<>();
    private Component customName;
    private boolean customNameVisible;
    private boolean invulnerable;
    private boolean silent;
    private boolean noGravity;
    private boolean glowingTag;
    private int remainingFireTicks;
    private int airSupply = 300;
    // Shared flags as in the game: 0 on fire, 1 crouching, 3 sprinting, 4 swimming, 5 invisible, 6 glowing, 7 fall flying.
    private byte sharedFlags;
    private CompoundTag persistentData;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        this.dimensions = type.getDimensions();
        this.eyeHeight = dimensions.eyeHeight();
        this.setPos(0.0, 0.0, 0.0);
        SynchedEntityData.Builder builder = new SynchedEntityData.Builder(this);
        this.defineSynchedData(builder);
        this.entityData = builder.build();
    }

    // ---- identity ----

    public EntityType<?> getType() { return type; }

    public int getId() { return id; }

    public void setId(int id) { this.id = id; }

    public UUID getUUID() { return uuid; }

    public void setUUID(UUID uuid) {
        this.uuid = uuid;
        this.stringUUID = uuid.toString();
    }

    public String getStringUUID() { return stringUUID; }

    public Level level() { return level; }

    public void setLevel(Level level) { this.level = level; }

    public MinecraftServer getServer() { return level == null ? null : level.getServer(); }

    public RegistryAccess registryAccess() { return level.registryAccess(); }

    public DamageSources damageSources() { return level.damageSources(); }

    public RandomSource getRandom() { return random; }

    public SynchedEntityData getEntityData() { return entityData; }

    protected abstract void defineSynchedData(SynchedEntityData.Builder builder);

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> accessor) {
    }

    /** NeoForge's per-entity data that mods may store things in; saved as "NeoForgeData". */
    public CompoundTag getPersistentData() {
        if (persistentData == null) persistentData = new CompoundTag();
        return persistentData;
    }

    // ---- position and rotation ----

    public double getX() { return position.x; }

    public double getY() { return position.y; }

    public double getZ() { return position.z; }

    public double getY(double scale) { return position.y + getBbHeight() * scale; }

    public int getBlockX() { return blockPosition.getX(); }

    public int getBlockY() { return blockPosition.getY(); }

    public int getBlockZ() { return blockPosition.getZ(); }

    public Vec3 position() { return position; }

    public BlockPos blockPosition() { return blockPosition; }

    public ChunkPos chunkPosition() { return new ChunkPos(blockPosition); }

    public BlockPos getOnPos() {
        // Always the block 0.2 below the feet. The game prefers the supporting block found during
        // collision and uses this position only when there is none.
        return BlockPos.containing(position.x, position.y - 0.2, position.z);
    }

    public BlockState getInBlockState() { return level.getBlockState(blockPosition); }

    public final void setPosRaw(double x, double y, double z) {
        if (position.x != x || position.y != y || position.z != z) {
            position = new Vec3(x, y, z);
            blockPosition = BlockPos.containing(x, y, z);
        }
    }

    public void setPos(double x, double y, double z) {
        setPosRaw(x, y, z);
        setBoundingBox(makeBoundingBox());
    }

    protected AABB makeBoundingBox() {
        return dimensions.makeBoundingBox(position.x, position.y, position.z);
    }

    public final AABB getBoundingBox() { return bb; }

    public final void setBoundingBox(AABB bb) { this.bb = bb; }

    public void setOldPosAndRot() {
        xo = xOld = position.x;
        yo = yOld = position.y;
        zo = zOld = position.z;
        yRotO = yRot;
        xRotO = xRot;
    }

    public void moveTo(double x, double y, double z, float yRot, float xRot) {
        setPosRaw(x, y, z);
        setYRot(yRot);
        setXRot(xRot);
        setOldPosAndRot();
        setBoundingBox(makeBoundingBox());
    }

    public void teleportTo(double x, double y, double z) {
        stopRiding();
        moveTo(x, y, z, getYRot(), getXRot());
        for (Entity passenger : getPassengers()) positionRider(passenger);
    }

    public float getYRot() { return yRot; }

    public void setYRot(float yRot) {
        if (Float.isFinite(yRot)) this.yRot = yRot;
    }

    public float getXRot() { return xRot; }

    public void setXRot(float xRot) {
        if (Float.isFinite(xRot)) this.xRot = xRot;
    }

    public float getYHeadRot() { return 0.0F; }

    public void setYHeadRot(float yHeadRot) {
    }

    public void setYBodyRot(float yBodyRot) {
    }

    public float getViewYRot(float partialTick) {
        return partialTick == 1.0F ? getYRot() : Mth.lerp(partialTick, yRotO, getYRot());
    }

    public float getViewXRot(float partialTick) {
        return partialTick == 1.0F ? getXRot() : Mth.lerp(partialTick, xRotO, getXRot());
    }

    public Vec3 getViewVector(float partialTick) {
        return calculateViewVector(getViewXRot(partialTick), getViewYRot(partialTick));
    }

    protected final Vec3 calculateViewVector(float xRot, float yRot) {
        float pitch = xRot * ((float) Math.PI / 180F);
        float yaw = -yRot * ((float) Math.PI / 180F);
        float cosYaw = Mth.cos(yaw);
        float sinYaw = Mth.sin(yaw);
        float cosPitch = Mth.cos(pitch);
        float sinPitch = Mth.sin(pitch);
        return new Vec3(sinYaw * cosPitch, -sinPitch, cosYaw * cosPitch);
    }

    /** The block the entity looks at within distance (the first outline crossed), or a miss. */
    public net.minecraft.world.phys.HitResult pick(double distance, float partialTick, boolean hitFluids) {
        Vec3 from = getEyePosition(partialTick);
        Vec3 to = from.add(getViewVector(partialTick).scale(distance));
        return level.clip(new net.minecraft.world.level.ClipContext(from, to, net.minecraft.world.level.ClipContext.Block.OUTLINE,
                hitFluids ? net.minecraft.world.level.ClipContext.Fluid.ANY : net.minecraft.world.level.ClipContext.Fluid.NONE, this));
    }

    public Direction getDirection() { return Direction.fromYRot(getYRot()); }

    public final Vec3 getEyePosition() { return new Vec3(getX(), getEyeY(), getZ()); }

    public final Vec3 getEyePosition(float partialTick) {
        double x = Mth.lerp(partialTick, xo, getX());
        double y = Mth.lerp(partialTick, yo, getY()) + getEyeHeight();
        double z = Mth.lerp(partialTick, zo, getZ());
        return new Vec3(x, y, z);
    }

    public final double getEyeY() { return position.y + eyeHeight; }

    public final float getEyeHeight() { return eyeHeight; }

    public EntityDimensions getDimensions(Pose pose) { return type.getDimensions(); }

    public final float getBbWidth() { return dimensions.width(); }

    public final float getBbHeight() { return dimensions.height(); }

    public EntityAttachments getAttachments() { return dimensions.attachments(); }

    public void refreshDimensions() {
        EntityDimensions newDimensions = getDimensions(getPose());
        this.dimensions = newDimensions;
        this.eyeHeight = newDimensions.eyeHeight();
        setBoundingBox(makeBoundingBox());
    }

    public Pose getPose() { return pose; }

    public void setPose(Pose pose) {
        if (this.pose != pose) {
            this.pose = pose;
            refreshDimensions();
        }
    }

    public boolean hasPose(Pose pose) { return this.pose == pose; }

    // ---- distances ----

    public float distanceTo(Entity other) {
        float dx = (float) (getX() - other.getX());
        float dy = (float) (getY() - other.getY());
        float dz = (float) (getZ() - other.getZ());
        return Mth.sqrt(dx * dx + dy * dy + dz * dz);
    }

    public double distanceToSqr(double x, double y, double z) {
        double dx = getX() - x;
        double dy = getY() - y;
        double dz = getZ() - z;
        return dx * dx + dy * dy + dz * dz;
    }

    public double distanceToSqr(Entity other) { return distanceToSqr(other.position()); }

    public double distanceToSqr(Vec3 pos) { return distanceToSqr(pos.x, pos.y, pos.z); }

    // ---- motion ----

    public Vec3 getDeltaMovement() { return deltaMovement; }

    public void setDeltaMovement(Vec3 motion) { this.deltaMovement = motion; }

    public void setDeltaMovement(double x, double y, double z) { setDeltaMovement(new Vec3(x, y, z)); }

    public void addDeltaMovement(Vec3 motion) { setDeltaMovement(getDeltaMovement().add(motion)); }

    public void push(double x, double y, double z) {
        setDeltaMovement(getDeltaMovement().add(x, y, z));
        hasImpulse = true;
    }

    public void push(Vec3 motion) { push(motion.x, motion.y, motion.z); }

    /** Pushes two overlapping entities apart. */
    public void push(Entity other) {
        if (isPassengerOfSameVehicle(other) || other.noPhysics || noPhysics) return;
        // Each moves 0.05 away from the other along the line between them.
        double dx = other.getX() - getX();
        double dz = other.getZ() - getZ();
        // The game does not normalize to a fixed 0.05. It divides by the square root of the larger
        // axis gap, and again when that root exceeds 1, so the push length varies with the gap.
        double distance = Math.sqrt(dx * dx + dz * dz);
        if (distance >= 0.01) {
            dx = dx / distance * 0.05;
            dz = dz / distance * 0.05;
            if (!isVehicle() && isPushable()) push(-dx, 0.0, -dz);
            if (!other.isVehicle() && other.isPushable()) other.push(dx, 0.0, dz);
        }
    }

    public void markHurt() { hurtMarked = true; }

    public boolean onGround() { return onGround; }

    public void setOnGround(boolean onGround) { this.onGround = onGround; }

    public void resetFallDistance() { fallDistance = 0.0F; }

    public float maxUpStep() { return 0.0F; }

    protected double getDefaultGravity() { return 0.0; }

    public final double getGravity() { return isNoGravity() ? 0.0 : getDefaultGravity(); }

    protected void applyGravity() {
        double gravity = getGravity();
        if (gravity != 0.0) setDeltaMovement(getDeltaMovement().add(0.0, -gravity, 0.0));
    }

    public void moveRelative(float amount, Vec3 input) {
        setDeltaMovement(getDeltaMovement().add(getInputVector(input, amount, getYRot())));
    }

    protected static Vec3 getInputVector(Vec3 input, float speed, float yRot) {
        double lengthSqr = input.lengthSqr();
        if (lengthSqr < 1.0E-7) return Vec3.ZERO;
        Vec3 scaled = (lengthSqr > 1.0 ? input.normalize() : input).scale(speed);
        float sin = Mth.sin(yRot * ((float) Math.PI / 180F));
        float cos = Mth.cos(yRot * ((float) Math.PI / 180F));
        return new Vec3(scaled.x * cos - scaled.z * sin, scaled.y, scaled.z * cos + scaled.x * sin);
    }

    /** Moves by the given amount, stopping at block collision shapes and collidable entities; steps up maxUpStep(). */
    public void move(MoverType moverType, Vec3 movement) {
        if (noPhysics) {
            setPos(getX() + movement.x, getY() + movement.y, getZ() + movement.z);
            return;
        }
        Vec3 allowed = collide(movement);
        double moved = allowed.lengthSqr();
        if (moved > 1.0E-7) {
            setPos(getX() + allowed.x, getY() + allowed.y, getZ() + allowed.z);
        }
        boolean collidedX = !Mth.equal(movement.x, allowed.x);
        boolean collidedZ = !Mth.equal(movement.z, allowed.z);
        horizontalCollision = collidedX || collidedZ;
        verticalCollision = movement.y != allowed.y;
        setOnGround(verticalCollision && movement.y < 0.0);
        if (onGround()) {
            if (fallDistance > 0.0F) checkFallDamage(fallDistance);
            resetFallDistance();
        } else if (allowed.y < 0.0) {
            fallDistance -= (float) allowed.y;
        }
        if (horizontalCollision) {
            Vec3 motion = getDeltaMovement();
            setDeltaMovement(collidedX ? 0.0 : motion.x, motion.y, collidedZ ? 0.0 : motion.z);
        }
        // Vertical motion is always zeroed here. In the game, the block landed on decides through
        // updateEntityAfterFallOn, so slime blocks and beds bounce.
        if (verticalCollision) {
            Vec3 motion = getDeltaMovement();
            setDeltaMovement(motion.x, 0.0, motion.z);
        }
        if (onGround() && level != null) {
            BlockPos below = getOnPos();
            BlockState state = level.getBlockState(below);
            state.getBlock().stepOn(level, below, state, this);
        }
        checkInsideBlocks();
    }

    /** Tells each block the entity's box is inside (fire, cactus, pressure plates...). */
    protected void checkInsideBlocks() {
        if (level == null) return;
        AABB box = getBoundingBox().deflate(1.0E-7);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int x = Mth.floor(box.minX); x <= Mth.floor(box.maxX); x++) {
            for (int y = Mth.floor(box.minY); y <= Mth.floor(box.maxY); y++) {
                for (int z = Mth.floor(box.minZ); z <= Mth.floor(box.maxZ); z++) {
                    pos.set(x, y, z);
                    BlockState state = level.getBlockState(pos);
                    if (!state.isAir()) {
                        state.entityInside(level, pos.immutable(), this);
                        if (isRemoved()) return;
                    }
                }
            }
        }
    }

    /**
     * Empty here. In the game, landing with a fall distance calls the block's fallOn with that
     * distance before the distance is reset.
     */
    protected void checkFallDamage(float distance) {
    }

    private Vec3 collide(Vec3 movement) {
        AABB box = getBoundingBox();
        List<AABB> obstacles = collisionBoxes(box.expandTowards(movement));
        Vec3 allowed = movement.lengthSqr() == 0.0 ? movement : collideBoundingBox(movement, box, obstacles);
        boolean collidedX = movement.x != allowed.x;
        boolean collidedZ = movement.z != allowed.z;
        boolean grounded = onGround() || (movement.y != allowed.y && movement.y < 0.0);
        float step = maxUpStep();
        if (step > 0.0F && grounded && (collidedX || collidedZ)) {
            List<AABB> stepObstacles = collisionBoxes(box.expandTowards(movement.x, step, movement.z));
            Vec3 up = collideBoundingBox(new Vec3(0.0, step, 0.0), box, stepObstacles);
            AABB raised = box.move(up);
            Vec3 across = collideBoundingBox(new Vec3(movement.x, 0.0, movement.z), raised, stepObstacles);
            AABB moved = raised.move(across);
            Vec3 down = collideBoundingBox(new Vec3(0.0, -up.y + Math.min(0.0, movement.y), 0.0), moved, stepObstacles);
            Vec3 stepped = up.add(across).add(down);
            if (stepped.horizontalDistanceSqr() > allowed.horizontalDistanceSqr()) return stepped;
        }
        return allowed;
    }

    private List<AABB> collisionBoxes(AABB area) {
        List<AABB> boxes = new ArrayList<>();
        if (level == null) return boxes;
        int minX = Mth.floor(area.minX - 1.0E-7) - 1;
        int minY = Mth.floor(area.minY - 1.0E-7) - 1;
        int minZ = Mth.floor(area.minZ - 1.0E-7) - 1;
        int maxX = Mth.floor(area.maxX + 1.0E-7) + 1;
        int maxY = Mth.floor(area.maxY + 1.0E-7) + 1;
        int maxZ = Mth.floor(area.maxZ + 1.0E-7) + 1;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = minZ; z <= maxZ; z++) {
                    pos.set(x, y, z);
                    BlockState state = level.getBlockState(pos);
                    if (state.isAir()) continue;
                    VoxelShape shape = state.getCollisionShape(level, pos);
                    if (shape.isEmpty()) continue;
                    for (AABB part : shape.toAabbs()) {
                        AABB placed = part.move(x, y, z);
                        if (placed.intersects(area)) boxes.add(placed);
                    }
                }
            }
        }
        for (Entity other : level.getEntities(this, area.inflate(1.0E-7), e -> e.canBeCollidedWith() && !isPassengerOfSameVehicle(e))) {
            boxes.add(other.getBoundingBox());
        }
        return boxes;
    }

    private static Vec3 collideBoundingBox(Vec3 movement, AABB box, List<AABB> obstacles) {
        double dx = movement.x;
        double dy = movement.y;
        double dz = movement.z;
        if (dy != 0.0) {
            dy = clipAxis(1, dy, box, obstacles);
            box = box.move(0.0, dy, 0.0);
        }
        boolean zFirst = Math.abs(dx) < Math.abs(dz);
        if (zFirst && dz != 0.0) {
            dz = clipAxis(2, dz, box, obstacles);
            box = box.move(0.0, 0.0, dz);
        }
        if (dx != 0.0) {
            dx = clipAxis(0, dx, box, obstacles);
            box = box.move(dx, 0.0, 0.0);
        }
        if (!zFirst && dz != 0.0) {
            dz = clipAxis(2, dz, box, obstacles);
        }
        return new Vec3(dx, dy, dz);
    }

    private static double lo(AABB b, int axis) { return axis == 0 ? b.minX : axis == 1 ? b.minY : b.minZ; }

    private static double hi(AABB b, int axis) { return axis == 0 ? b.maxX : axis == 1 ? b.maxY : b.maxZ; }

    /** Shortens the move along one axis (0 x, 1 y, 2 z) so that the box does not enter any obstacle. */
    private static double clipAxis(int axis, double delta, AABB box, List<AABB> obstacles) {
        final double eps = 1.0E-7;
        for (AABB o : obstacles) {
            boolean overlaps = true;
            for (int other = 0; other < 3; other++) {
                if (other == axis) continue;
                if (hi(o, other) - eps <= lo(box, other) || lo(o, other) + eps >= hi(box, other)) {
                    overlaps = false;
                    break;
                }
            }
            if (!overlaps) continue;
            if (delta > 0.0 && lo(o, axis) >= hi(box, axis) - eps) {
                delta = Math.min(delta, lo(o, axis) - hi(box, axis));
            } else if (delta < 0.0 && hi(o, axis) <= lo(box, axis) + eps) {
                delta = Math.max(delta, hi(o, axis) - lo(box, axis));
            }
        }
        return Math.abs(delta) < eps ? 0.0 : delta;
    }

    public boolean isInWall() {
        if (noPhysics) return false;
        AABB eyes = AABB.ofSize(getEyePosition(), getBbWidth() * 0.8, 1.0E-6, getBbWidth() * 0.8);
        // Any collision box counts here, including collidable entities. The game counts only
        // suffocating blocks whose collision shape meets the eye box.
        return collisionBoxes(eyes).stream().anyMatch(b -> b.intersects(eyes));
    }

    // ---- ticking ----

    public void tick() {
        baseTick();
    }

    public void baseTick() {
        setOldPosAndRot();
        if (isInLava() && !type.fireImmune()) {
            igniteForSeconds(15.0F);
            hurt(damageSources().lava(), 4.0F);
            // Halved here only when the entity is not fire immune. The game halves the fall
            // distance for any entity in lava.
            fallDistance *= 0.5F;
        }
        if (remainingFireTicks > 0) {
            if (isInWater()) {
                remainingFireTicks = 0;
            } else {
                if (remainingFireTicks % 20 == 0 && !type.fireImmune() && !isInLava()) hurt(damageSources().onFire(), 1.0F);
                // Fire-immune entities burn down one tick per tick like others here. The game
                // removes four ticks at a time for them.
                remainingFireTicks--;
            }
            setSharedFlag(0, remainingFireTicks > 0);
        }
        wasTouchingWater = isInWater();
        if (wasTouchingWater) resetFallDistance();
        if (invulnerableTime > 0) invulnerableTime--;
        if (getY() < level.getMinBuildHeight() - 64) onBelowWorld();
        tickCount++;
    }

    protected void onBelowWorld() { discard(); }

    public void rideTick() {
        setDeltaMovement(Vec3.ZERO);
        tick();
        if (isPassenger()) getVehicle().positionRider(this);
    }

    // ---- removal ----

    public boolean isRemoved() { return removalReason != null; }

    public boolean isAlive() { return !isRemoved(); }

    public void remove(RemovalReason reason) { setRemoved(reason); }

    public final void discard() { remove(RemovalReason.DISCARDED); }

    public void kill() { remove(RemovalReason.KILLED); }

    public void setRemoved(RemovalReason reason) {
        if (removalReason == null) removalReason = reason;
        if (reason.shouldDestroy()) stopRiding();
        getPassengers().forEach(Entity::stopRiding);
        onRemovedFromLevel();
    }

    public void onRemovedFromLevel() {
    }

    // ---- riding ----

    public boolean startRiding(Entity vehicle) { return startRiding(vehicle, false); }

    public boolean startRiding(Entity vehicle, boolean force) {
        if (vehicle == this.vehicle || vehicle == this) return false;
        if (!vehicle.couldAcceptPassenger()) return false;
        for (Entity v = vehicle; v.vehicle != null; v = v.vehicle) {
            if (v.vehicle == this) return false;
        }
        if (!force && (!canRide(vehicle) || !vehicle.canAddPassenger(this))) return false;
        if (isPassenger()) stopRiding();
        setPose(Pose.STANDING);
        this.vehicle = vehicle;
        vehicle.addPassenger(this);
        vehicle.positionRider(this);
        return true;
    }

    protected boolean canRide(Entity vehicle) { return !isShiftKeyDown(); }

    protected boolean couldAcceptPassenger() { return true; }

    public void removeVehicle() {
        if (vehicle != null) {
            Entity old = vehicle;
            vehicle = null;
            old.removePassenger(this);
        }
    }

    public void stopRiding() { removeVehicle(); }

    protected void addPassenger(Entity passenger) {
        if (passenger.getVehicle() != this) throw new IllegalStateException(passenger + " must ride this through startRiding");
        passengers = ImmutableList.<Entity>builder().addAll(passengers).add(passenger).build();
    }

    protected void removePassenger(Entity passenger) {
        if (passenger.getVehicle() == this) throw new IllegalStateException(passenger + " must leave this through stopRiding");
        List<Entity> list = new ArrayList<>(passengers);
        list.remove(passenger);
        passengers = ImmutableList.copyOf(list);
    }

    protected boolean canAddPassenger(Entity passenger) { return passengers.isEmpty(); }

    public List<Entity> getPassengers() { return passengers; }

    public Entity getFirstPassenger() { return passengers.isEmpty() ? null : passengers.get(0); }

    public LivingEntity getControllingPassenger() { return null; }

    public boolean hasPassenger(Entity entity) { return passengers.contains(entity); }

    public boolean isPassenger() { return vehicle != null; }

    public boolean isVehicle() { return !passengers.isEmpty(); }

    public Entity getVehicle() { return vehicle; }

    public Entity getRootVehicle() {
        Entity root = this;
        while (root.isPassenger()) root = root.getVehicle();
        return root;
    }

    public boolean isPassengerOfSameVehicle(Entity other) { return getRootVehicle() == other.getRootVehicle(); }

    /**
     * Positions the entity even if it does not ride this one. The game does nothing unless
     * hasPassenger(passenger) is true.
     */
    public final void positionRider(Entity passenger) { positionRider(passenger, Entity::setPos); }

    protected void positionRider(Entity passenger, MoveFunction callback) {
        Vec3 seat = getPassengerRidingPosition(passenger);
        Vec3 offset = passenger.getVehicleAttachmentPoint(this);
        callback.accept(passenger, seat.x - offset.x, seat.y - offset.y, seat.z - offset.z);
    }

    public Vec3 getPassengerRidingPosition(Entity passenger) {
        return position().add(getPassengerAttachmentPoint(passenger, dimensions, 1.0F));
    }

    protected Vec3 getPassengerAttachmentPoint(Entity passenger, EntityDimensions dimensions, float scale) {
        int index = Math.max(0, passengers.indexOf(passenger));
        return dimensions.attachments().getClamped(EntityAttachment.PASSENGER, index, getYRot());
    }

    public Vec3 getVehicleAttachmentPoint(Entity vehicle) {
        return getAttachments().get(EntityAttachment.VEHICLE, 0, getYRot());
    }

    public Vec3 getDismountLocationForPassenger(LivingEntity passenger) {
        return new Vec3(getX(), getBoundingBox().maxY, getZ());
    }

    public void dismountTo(double x, double y, double z) { teleportTo(x, y, z); }

    // ---- tags, names ----

    public Set<String> getTags() { return tags; }

    public boolean addTag(String tag) { return tags.size() < 1024 && tags.add(tag); }

    public Component getName() {
        Component custom = getCustomName();
        return custom != null ? custom : getTypeName();
    }

    protected Component getTypeName() { return type.getDescription(); }

    /**
     * Just the name here. The game also applies team formatting and adds a hover event and the
     * UUID as insertion text.
     */
    public Component getDisplayName() { return getName(); }

    public Component getCustomName() { return customName; }

    public void setCustomName(Component name) { this.customName = name; }

    public boolean hasCustomName() { return customName != null; }

    public void setCustomNameVisible(boolean visible) { this.customNameVisible = visible; }

    public boolean isCustomNameVisible() { return customNameVisible; }

    // ---- flags ----

    protected boolean getSharedFlag(int flag) { return (sharedFlags & (1 << flag)) != 0; }

    /**
     * Flags are kept in a plain field here, not in the synched entity data as in the game, so
     * changing them sends nothing to clients.
     */
    protected void setSharedFlag(int flag, boolean set) {
        if (set) sharedFlags |= (byte) (1 << flag);
        else sharedFlags &= (byte) ~(1 << flag);
    }

    public boolean isShiftKeyDown() { return getSharedFlag(1); }

    public void setShiftKeyDown(boolean down) { setSharedFlag(1, down); }

    public boolean isCrouching() { return hasPose(Pose.CROUCHING); }

    public boolean isSprinting() { return getSharedFlag(3); }

    public void setSprinting(boolean sprinting) { setSharedFlag(3, sprinting); }

    public boolean isInvisible() { return getSharedFlag(5); }

    public void setInvisible(boolean invisible) { setSharedFlag(5, invisible); }

    public void setGlowingTag(boolean glowing) {
        glowingTag = glowing;
        setSharedFlag(6, glowing);
    }

    public boolean isSilent() { return silent; }

    public boolean isNoGravity() { return noGravity; }

    public void setNoGravity(boolean noGravity) { this.noGravity = noGravity; }

    public boolean isInvulnerable() { return invulnerable; }

    public void setInvulnerable(boolean invulnerable) { this.invulnerable = invulnerable; }

    public boolean isInvulnerableTo(DamageSource source) {
        // The game also makes fire-immune entity types immune to fire-tagged damage and
        // fall-immune types immune to fall damage. Neither check is made here.
        return isRemoved() || (invulnerable && !source.is(net.minecraft.tags.DamageTypeTags.BYPASSES_INVULNERABILITY) && !source.isCreativePlayer());
    }

    public boolean isSpectator() { return false; }

    public boolean isAttackable() { return true; }

    public boolean isPushable() { return false; }

    public boolean isPickable() { return false; }

    public boolean canBeCollidedWith() { return false; }

    public float getPickRadius() { return 0.0F; }

    public boolean isControlledByLocalInstance() { return !level.isClientSide; }

    public boolean isEffectiveAi() { return !level.isClientSide; }

    /**
     * Always false here. The game compares the entities' scoreboard teams.
     */
    public boolean isAlliedTo(Entity other) { return false; }

    // ---- fire, fluids ----

    public boolean isOnFire() { return remainingFireTicks > 0 || getSharedFlag(0); }

    public int getRemainingFireTicks() { return remainingFireTicks; }

    public void setRemainingFireTicks(int ticks) {
        remainingFireTicks = ticks;
        setSharedFlag(0, ticks > 0);
    }

    public void igniteForTicks(int ticks) {
        if (remainingFireTicks < ticks) setRemainingFireTicks(ticks);
    }

    public void igniteForSeconds(float seconds) { igniteForTicks(Mth.floor(seconds * 20.0F)); }

    public void clearFire() { setRemainingFireTicks(0); }

    private boolean touchesFluid(boolean lava) {
        if (level == null) return false;
        AABB box = getBoundingBox().deflate(0.001);
        int minX = Mth.floor(box.minX), maxX = Mth.floor(box.maxX);
        int minY = Mth.floor(box.minY), maxY = Mth.floor(box.maxY);
        int minZ = Mth.floor(box.minZ), maxZ = Mth.floor(box.maxZ);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = minZ; z <= maxZ; z++) {
                    pos.set(x, y, z);
                    BlockState state = level.getBlockState(pos);
                    // Only the water and lava blocks count here. The game goes by fluid state, so
                    // waterlogged blocks also count as water.
                    if (lava ? state.is(net.minecraft.world.level.block.Blocks.LAVA) : state.is(net.minecraft.world.level.block.Blocks.WATER)) return true;
                }
            }
        }
        return false;
    }

    public boolean isInWater() { return touchesFluid(false); }

    public boolean isInLava() { return touchesFluid(true); }

    public boolean isUnderWater() {
        return level != null && level.getBlockState(BlockPos.containing(getX(), getEyeY(), getZ())).is(net.minecraft.world.level.block.Blocks.WATER);
    }

    public int getAirSupply() { return airSupply; }

    public void setAirSupply(int air) { this.airSupply = air; }

    public int getMaxAirSupply() { return 300; }

    // ---- interaction and damage ----

    public InteractionResult interact(Player player, InteractionHand hand) { return InteractionResult.PASS; }

    public boolean skipAttackInteraction(Entity attacker) { return false; }

    public boolean hurt(DamageSource source, float amount) {
        if (isInvulnerableTo(source)) return false;
        markHurt();
        return false;
    }

    public void handleEntityEvent(byte event) {
    }

    public SoundSource getSoundSource() { return SoundSource.NEUTRAL; }

    public void playSound(SoundEvent sound, float volume, float pitch) {
        if (!isSilent()) level.playSound(null, getX(), getY(), getZ(), sound, getSoundSource(), volume, pitch);
    }

    public ItemEntity spawnAtLocation(ItemStack stack) { return spawnAtLocation(stack, 0.0F); }

    public ItemEntity spawnAtLocation(ItemStack stack, float yOffset) {
        if (stack.isEmpty() || level.isClientSide) return null;
        ItemEntity item = new ItemEntity(level, getX(), getY() + yOffset, getZ(), stack);
        item.setDefaultPickUpDelay();
        level.addFreshEntity(item);
        return item;
    }

    public boolean canBeHitByProjectile() { return isAlive() && isPickable(); }

    /** Called while a player's box touches this entity (items and arrows are picked up here). */
    public void playerTouch(Player player) {
    }

    public boolean killedEntity(net.minecraft.server.level.ServerLevel level, LivingEntity killed) { return true; }

    public void awardKillScore(Entity killed, int score, DamageSource source) {
    }

    protected int getPermissionLevel() { return 0; }

    public boolean hasPermissions(int level) { return getPermissionLevel() >= level; }

    public void sendSystemMessage(Component message) {
    }

    // ---- saving ----

    protected abstract void readAdditionalSaveData(CompoundTag tag);

    protected abstract void addAdditionalSaveData(CompoundTag tag);

    public final String getEncodeId() {
        EntityType<?> t = getType();
        var key = net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE.getKey(t);
        return t.canSerialize() && key != null ? key.toString() : null;
    }

    public boolean saveAsPassenger(CompoundTag tag) {
        if (removalReason != null && !removalReason.shouldSave()) return false;
        String id = getEncodeId();
        if (id == null) return false;
        tag.putString("id", id);
        saveWithoutId(tag);
        return true;
    }

    public boolean save(CompoundTag tag) { return !isPassenger() && saveAsPassenger(tag); }

    public CompoundTag saveWithoutId(CompoundTag tag) {
        tag.put("Pos", newDoubleList(getX(), getY(), getZ()));
        Vec3 motion = getDeltaMovement();
        tag.put("Motion", newDoubleList(motion.x, motion.y, motion.z));
        ListTag rotation = new ListTag();
        rotation.add(FloatTag.valueOf(getYRot()));
        rotation.add(FloatTag.valueOf(getXRot()));
        tag.put("Rotation", rotation);
        tag.putFloat("FallDistance", fallDistance);
        tag.putShort("Fire", (short) remainingFireTicks);
        tag.putShort("Air", (short) airSupply);
        tag.putBoolean("OnGround", onGround());
        tag.putBoolean("Invulnerable", invulnerable);
        tag.putUUID("UUID", getUUID());
        // Saved as plain text and read back as a literal, so styling and translation keys are
        // lost. The game stores the name as a serialized text component.
        if (customName != null) tag.putString("CustomName", customName.getString());
        if (customNameVisible) tag.putBoolean("CustomNameVisible", true);
        if (silent) tag.putBoolean("Silent", true);
        if (noGravity) tag.putBoolean("NoGravity", true);
        if (glowingTag) tag.putBoolean("Glowing", true);
        if (!tags.isEmpty()) {
            ListTag list = new ListTag();
            for (String t : tags) list.add(StringTag.valueOf(t));
            tag.put("Tags", list);
        }
        if (persistentData != null) tag.put("NeoForgeData", persistentData.copy());
        addAdditionalSaveData(tag);
        if (isVehicle()) {
            ListTag list = new ListTag();
            for (Entity passenger : getPassengers()) {
                CompoundTag passengerTag = new CompoundTag();
                if (passenger.saveAsPassenger(passengerTag)) list.add(passengerTag);
            }
            if (!list.isEmpty()) tag.put("Passengers", list);
        }
        return tag;
    }

    public void load(CompoundTag tag) {
        ListTag pos = tag.getList("Pos", Tag.TAG_DOUBLE);
        ListTag motion = tag.getList("Motion", Tag.TAG_DOUBLE);
        ListTag rotation = tag.getList("Rotation", Tag.TAG_FLOAT);
        if (motion.size() == 3) {
            double mx = motion.getDouble(0), my = motion.getDouble(1), mz = motion.getDouble(2);
            setDeltaMovement(Math.abs(mx) > 10.0 ? 0.0 : mx, Math.abs(my) > 10.0 ? 0.0 : my, Math.abs(mz) > 10.0 ? 0.0 : mz);
        }
        if (pos.size() == 3) {
            // Taken as is here. The game clamps x and z to ±3.0000512E7 and y to ±2.0E7, and fails
            // on non-finite values.
            double x = pos.getDouble(0), y = pos.getDouble(1), z = pos.getDouble(2);
            setPosRaw(x, y, z);
            xo = xOld = x;
            yo = yOld = y;
            zo = zOld = z;
        }
        if (rotation.size() == 2) {
            setYRot(rotation.getFloat(0));
            setXRot(rotation.getFloat(1));
            yRotO = getYRot();
            xRotO = getXRot();
            setYHeadRot(getYRot());
            setYBodyRot(getYRot());
        }
        fallDistance = tag.getFloat("FallDistance");
        remainingFireTicks = tag.getShort("Fire");
        if (tag.contains("Air")) airSupply = tag.getShort("Air");
        onGround = tag.getBoolean("OnGround");
        invulnerable = tag.getBoolean("Invulnerable");
        if (tag.hasUUID("UUID")) setUUID(tag.getUUID("UUID"));
        customName = tag.contains("CustomName", Tag.TAG_STRING) ? Component.literal(tag.getString("CustomName")) : null;
        customNameVisible = tag.getBoolean("CustomNameVisible");
        silent = tag.getBoolean("Silent");
        noGravity = tag.getBoolean("NoGravity");
        setGlowingTag(tag.getBoolean("Glowing"));
        if (tag.contains("Tags", Tag.TAG_LIST)) {
            tags.clear();
            ListTag list = tag.getList("Tags", Tag.TAG_STRING);
            // Every stored tag is loaded here. The game reads at most 1024, the same cap addTag
            // keeps.
            for (int i = 0; i < list.size(); i++) tags.add(list.getString(i));
        }
        if (tag.contains("NeoForgeData", Tag.TAG_COMPOUND)) persistentData = tag.getCompound("NeoForgeData");
        readAdditionalSaveData(tag);
        setPos(getX(), getY(), getZ());
    }

    protected ListTag newDoubleList(double... values) {
        ListTag list = new ListTag();
        for (double v : values) list.add(DoubleTag.valueOf(v));
        return list;
    }

    @Override
    public String toString() {
        return String.format(java.util.Locale.ROOT, "%s['%s'/%d, x=%.2f, y=%.2f, z=%.2f]", getClass().getSimpleName(),
                getName().getString(), id, getX(), getY(), getZ());
    }

    public enum RemovalReason {
        KILLED(true, false), DISCARDED(true, false), UNLOADED_TO_CHUNK(false, true), UNLOADED_WITH_PLAYER(false, false), CHANGED_DIMENSION(false, false);

        private final boolean destroy;
        private final boolean save;

        RemovalReason(boolean destroy, boolean save) {
            this.destroy = destroy;
            this.save = save;
        }

        public boolean shouldDestroy() { return destroy; }

        public boolean shouldSave() { return save; }
    }

    @FunctionalInterface
    public interface MoveFunction {
        void accept(Entity entity, double x, double y, double z);
    }
}
