/*
 * Runs a block-mounted cannon that holds one gunpowder and one cannonball, turns toward an
 * operator's requested angles, and fires after a fuse. Each server tick moves the current yaw
 * offset and pitch toward their targets, counts down recoil, and then counts down the fuse. The
 * fuse's last tick spawns the projectile at the barrel's muzzle and consumes both items. One
 * operator, tracked by UUID, is the only player whose aim requests are accepted. The tick drops
 * that operator when they go offline, die, change level or stray too far, and otherwise holds them
 * beside the cannon. State changes are saved and pushed to clients as the full saved tag, which
 * rendering interpolates or replaces with a client-only aim preview.
 */
package com.brirerio.mod.blockentity.machine.cannon;

import com.brirerio.mod.block.machine.cannon.StationaryCannonBlock;
import com.brirerio.mod.entity.cannon.CannonballEntity;
import com.brirerio.mod.machine.cannon.CannonBallistics;
import com.brirerio.mod.machine.cannon.CannonLoadState;
import com.brirerio.mod.machine.control.BrireRioOperator;
import com.brirerio.mod.registry.ModBlockEntities;
import com.brirerio.mod.registry.ModItems;
import com.brirerio.mod.screen.machine.cannon.StationaryCannonScreenHandler;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.animatable.GeoBlockEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * Encapsulates the state and behaviour of a stationary cannon block. The
 * cannon stores two slots: gunpowder (index 0) and cannonball (index 1).
 * A claimed operator can aim the cannon, and it can be ignited when both
 * slots are populated. Firing consumes one item from each slot and spawns a
 * {@link CannonballEntity} using the projectile type stored in the
 * cannonball slot.
 */
@Deprecated
public final class StationaryCannonBlockEntity extends BlockEntity implements Container, MenuProvider, GeoBlockEntity, LegacyStationaryCannonAccess {
    /**
     * Slot indices used by canPlaceItem, getLoadState and fire. The inventory list has exactly two
     * entries, and canPlaceItem rejects any other index.
     */
    public static final int GUNPOWDER_SLOT = 0;
    public static final int CANNONBALL_SLOT = 1;

    /**
     * Limits in degrees, enforced by clamping in setAimTarget, setClientAimPreview and
     * loadAdditional. The yaw offset is added to the block's facing, so the barrel swings at most
     * a quarter turn to either side.
     */
    public static final float MIN_YAW_OFFSET = -90.0F;
    public static final float MAX_YAW_OFFSET = 90.0F;
    public static final float MIN_PITCH = -5.0F;
    public static final float MAX_PITCH = 70.0F;

    /**
     * Largest change per server tick allowed by approach. A full swing from -90 to 90 yaw takes 90
     * ticks, and from -5 to 70 pitch takes 75 ticks.
     */
    private static final float YAW_SPEED_PER_TICK = 2.0F;
    private static final float PITCH_SPEED_PER_TICK = 1.0F;
    /**
     * Distance in blocks behind the cannon's center where keepOperatorAtControls places the
     * operator.
     */
    private static final double OPERATOR_DISTANCE = 1.35D;
    /**
     * Compared against squared distances so no square root is needed; 64 means the operator is
     * dropped beyond 8 blocks from the block center.
     */
    private static final double MAX_OPERATOR_DISTANCE_SQUARED = 8.0D * 8.0D;
    /**
     * The operator validity check runs once per this many ticks while an operator is claimed,
     * while the operator is pinned every tick.
     */
    private static final int OPERATOR_CHECK_INTERVAL_TICKS = 20;
    /**
     * Length of the fuse. tickIgnition decrements it once per tick and fires on reaching zero, so
     * the shot comes on the thirtieth server tick after tryIgnite.
     */
    public static final int IGNITION_DURATION_TICKS = 30;
    private static final int FUSE_SOUND_INTERVAL_TICKS = 6;
    /**
     * Used both as the countdown length in tickRecoil and as the divisor that turns remaining
     * ticks into 0..1 progress in getRecoilOffset.
     */
    private static final int RECOIL_DURATION_TICKS = 12;

    private final BrireRioOperator operator = new BrireRioOperator();

    private final AnimatableInstanceCache animationCache = GeckoLibUtil.createInstanceCache(this);
    private final NonNullList<ItemStack> inventory = NonNullList.withSize(2, ItemStack.EMPTY);

    /**
     * Counts ticks toward the next operator check; it only advances while an operator is claimed.
     */
    private int operatorCheckTicks;
    /**
     * Current, previous-tick and target angles. The previous values are copied each tick so
     * getYawOffset and getPitch can interpolate between ticks.
     */
    private float yawOffset;
    private float previousYawOffset;
    private float targetYawOffset;
    private float pitch;
    private float previousPitch;
    private float targetPitch;
    private int ignitionTicksRemaining;
    private int recoilTicksRemaining;
    /**
     * Client-only preview angles. While active, they replace the synced angles for rendering and
     * for getShapeYawOffset, so the local operator sees aim changes before the server catches up.
     */
    private boolean clientAimPreviewActive;
    private float clientPreviousYawOffset;
    private float clientYawOffset;
    private float clientPreviousPitch;
    private float clientPitch;

    public StationaryCannonBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.STATIONARY_CANNON, pos, state);
    }


    // ---- Operator management ----

    public boolean tryClaimOperator(UUID playerUuid) {
        // Marks and syncs only on success so clients learn the new operator; a failed claim leaves
        // the state untouched.
        boolean claimed = operator.tryClaim(playerUuid, true);
        if (claimed) {
            markDirtyAndSync();
        }
        return claimed;
    }

    public boolean releaseOperator(UUID playerUuid) {
        boolean released = operator.release(playerUuid);
        if (released) {
            markDirtyAndSync();
        }
        return released;
    }

    public boolean isOperatedBy(UUID playerUuid) {
        return operator.isOperatedBy(playerUuid);
    }

    @Nullable
    public UUID getOperatorUuid() {
        return operator.getOperatorUuid();
    }

    // ---- Aiming and animation ----

    public void setAimTarget(UUID playerUuid, float requestedYawOffset, float requestedPitch) {
        // Requests from anyone but the current operator are dropped silently, so only the claimed
        // player can steer.
        if (!operator.isOperatedBy(playerUuid)) {
            return;
        }
        // Only the target changes here; updateAimAngles moves the real angles toward it at the
        // per-tick speed. No sync is sent now, and clients receive the targets with the sync that
        // updateAimAngles sends once the angles move.
        this.targetYawOffset = Mth.clamp(requestedYawOffset, MIN_YAW_OFFSET, MAX_YAW_OFFSET);
        this.targetPitch = Mth.clamp(requestedPitch, MIN_PITCH, MAX_PITCH);
        setChanged();
    }

    public void setClientAimPreview(float requestedYawOffset, float requestedPitch) {
        // The preview is purely visual and must never alter server state.
        if (level == null || !level.isClientSide) {
            return;
        }

        float previewYaw = Mth.clamp(requestedYawOffset, MIN_YAW_OFFSET, MAX_YAW_OFFSET);
        float previewPitch = Mth.clamp(requestedPitch, MIN_PITCH, MAX_PITCH);

        // On the first preview call, previous and current are both seeded with the same value, so
        // interpolation does not sweep in from numbers left over from an earlier preview.
        if (!clientAimPreviewActive) {
            clientAimPreviewActive = true;
            clientPreviousYawOffset = previewYaw;
            clientYawOffset = previewYaw;
            clientPreviousPitch = previewPitch;
            clientPitch = previewPitch;
            return;
        }

        // Later calls shift current into previous, giving one step of interpolation per call, as
        // the synced angles get per tick.
        clientPreviousYawOffset = clientYawOffset;
        clientYawOffset = previewYaw;
        clientPreviousPitch = clientPitch;
        clientPitch = previewPitch;
    }

    public void clearClientAimPreview() {
        clientAimPreviewActive = false;
    }

    /**
     * tickDelta is the fraction of the way from the last tick to the next. With previous 10,
     * current 12 and tickDelta 0.5, the result is 11.
     */
    public float getYawOffset(float tickDelta) {
        if (clientAimPreviewActive) {
            return Mth.lerp(tickDelta, clientPreviousYawOffset, clientYawOffset);
        }

        return Mth.lerp(tickDelta, previousYawOffset, yawOffset);
    }

    public float getPitch(float tickDelta) {
        if (clientAimPreviewActive) {
            return Mth.lerp(tickDelta, clientPreviousPitch, clientPitch);
        }

        return Mth.lerp(tickDelta, previousPitch, pitch);
    }

    public float getTargetYawOffset() {
        return targetYawOffset;
    }

    @Override
    public float getShapeYawOffset() {
        // Uses the latest angle without interpolation. The preview only counts on the client, so
        // the server side always answers with the real yaw offset.
        if (level != null && level.isClientSide && clientAimPreviewActive) {
            return clientYawOffset;
        }

        return yawOffset;
    }

    public float getTargetPitch() {
        return targetPitch;
    }

    @Override
    public boolean isIgnited() {
        return ignitionTicksRemaining > 0;
    }

    public int getIgnitionTicksRemaining() {
        return ignitionTicksRemaining;
    }

    public float getRecoilOffset(float tickDelta) {
        if (recoilTicksRemaining <= 0) {
            return 0.0F;
        }

        // Progress runs from 0 at the firing tick to 1 when recoil ends, and the sine makes the
        // kick rise and fall back. With 6 ticks left and tickDelta 0, progress is (12 - 6 + 0) /
        // 12 = 0.5 and sin(0.5π) = 1, giving the peak of 2.25. With 1 tick left and tickDelta 1,
        // progress is 1 and the offset is back to 0.
        float progress = (RECOIL_DURATION_TICKS - recoilTicksRemaining + tickDelta) / RECOIL_DURATION_TICKS;
        float kick = (float) Math.sin(Math.PI * Mth.clamp(progress, 0.0F, 1.0F));
        return kick * 2.25F;
    }

    @Override
    public boolean tryIgnite() {
        // Ignition only starts on the server, cannot restart a running fuse, and requires both
        // slots loaded at the moment of lighting. fire checks the slots again when the fuse ends.
        if (level == null || level.isClientSide || isIgnited() || !isReadyToFire()) {
            return false;
        }

        // Synced so clients can show the burning fuse.
        ignitionTicksRemaining = IGNITION_DURATION_TICKS;
        markDirtyAndSync();
        return true;
    }

    // ---- Inventory logic ----

    public CannonLoadState getLoadState() {
        // Powder is matched by item type and the cannonball by ModItems.isCannonball. Only the
        // presence of an item counts here, not the stack size.
        boolean hasPowder = getItem(GUNPOWDER_SLOT).is(Items.GUNPOWDER);
        boolean hasCannonball = ModItems.isCannonball(getItem(CANNONBALL_SLOT).getItem());
        if (hasPowder && hasCannonball) {
            return CannonLoadState.READY;
        }
        if (hasPowder) {
            return CannonLoadState.POWDER_LOADED;
        }
        if (hasCannonball) {
            return CannonLoadState.CANNONBALL_LOADED;
        }
        return CannonLoadState.EMPTY;
    }

    @Override
    public boolean isReadyToFire() {
        return getLoadState() == CannonLoadState.READY;
    }

    @Override
    public boolean canPlaceItem(int slot, ItemStack stack) {
        // Decides what menus and automation may insert. setItem also consults it, so a wrong item
        // is refused even when set directly.
        return switch (slot) {
            case GUNPOWDER_SLOT -> stack.is(Items.GUNPOWDER);
            case CANNONBALL_SLOT -> ModItems.isCannonball(stack.getItem());
            default -> false;
        };
    }

    // ---- MenuProvider ----

    public Component getDisplayName() {
        return Component.translatable("screen.medieval-machinery.stationary_cannon");
    }

    public void writeScreenOpeningData(ServerPlayer player, FriendlyByteBuf buf) {
        // The menu reads an entity id. A block cannon has none, so -1 gives the client its
        // stand-in container, whose slots the server then syncs.
        buf.writeVarInt(-1);
    }

    @Nullable
    public AbstractContainerMenu createMenu(int syncId, Inventory playerInventory, Player player) {
        return new StationaryCannonScreenHandler(syncId, playerInventory, this, worldPosition);
    }

    // ---- Container implementation ----

    @Override
    public int getContainerSize() {
        return inventory.size();
    }

    @Override
    public boolean isEmpty() {
        for (ItemStack stack : inventory) {
            if (!stack.isEmpty()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public ItemStack getItem(int slot) {
        return inventory.get(slot);
    }

    @Override
    public ItemStack removeItem(int slot, int amount) {
        // ContainerHelper splits the amount off the stored stack; only a non-empty result means
        // something changed and needs syncing.
        ItemStack result = ContainerHelper.removeItem(inventory, slot, amount);
        if (!result.isEmpty()) {
            markDirtyAndSync();
        }
        return result;
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        // Takes the whole stack and leaves the slot empty. A sync is still sent whenever something
        // was taken.
        ItemStack result = ContainerHelper.takeItem(inventory, slot);
        if (!result.isEmpty()) {
            markDirtyAndSync();
        }
        return result;
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        // Empty stacks always pass, so clearing a slot through setItem works. A non-empty stack
        // that canPlaceItem rejects leaves the slot unchanged.
        if (!stack.isEmpty() && !canPlaceItem(slot, stack)) {
            return;
        }

        // Captured before the change so the loaded cue plays only on the transition into READY,
        // not on every set while already ready.
        boolean wasReady = isReadyToFire();
        ItemStack stored = stack;
        // Slots are capped at getMaxStackSize, which is 1. A stack of 16 gunpowder is stored as a
        // copy of count 1, and this method does not shrink the caller's stack.
        if (!stack.isEmpty() && stack.getCount() > getMaxStackSize()) {
            stored = stack.copy();
            stored.setCount(getMaxStackSize());
        }

        inventory.set(slot, stored);

        if (!wasReady && isReadyToFire() && level != null && !level.isClientSide) {
            level.playSound(
                    null,
                    worldPosition,
                    SoundEvents.IRON_TRAPDOOR_CLOSE,
                    SoundSource.BLOCKS,
                    0.65F,
                    1.35F
            );

            // Each player within 6 blocks of the block center gets the loaded message on the
            // action bar, which the true flag selects.
            for (Player player : level.players()) {
                if (player.distanceToSqr(Vec3.atCenterOf(worldPosition)) <= 6.0D * 6.0D) {
                    player.displayClientMessage(Component.translatable("message.medieval-machinery.stationary_cannon.loaded"), true);
                }
            }
        }

        markDirtyAndSync();
    }

    @Override
    public int getMaxStackSize() {
        return 1;
    }

    @Override
    public boolean stillValid(Player player) {
        if (level == null) {
            return false;
        }

        // The menu closes once this block entity is no longer the one at its position, such as
        // after the block is broken or replaced.
        if (level.getBlockEntity(worldPosition) != this) {
            return false;
        }

        return player.distanceToSqr(Vec3.atCenterOf(worldPosition)) <= 8.0D * 8.0D;
    }

    @Override
    public void clearContent() {
        // NonNullList.clear resets each entry to ItemStack.EMPTY rather than shrinking the list,
        // so both slots remain.
        inventory.clear();
        markDirtyAndSync();
    }

    // ---- Server ticking ----

    public static void serverTick(Level world, BlockPos pos, BlockState state, StationaryCannonBlockEntity cannon) {
        // Ticking on a client level does nothing.
        if (!(world instanceof ServerLevel serverWorld)) {
            return;
        }

        // Order matters. Aim moves first, so a shot fired this tick uses the updated angle. Recoil
        // counts down before ignition, so the recoil started by fire is not shortened in the same
        // tick and runs the full 12 ticks.
        cannon.updateAimAngles();
        cannon.tickRecoil();
        cannon.tickIgnition(serverWorld, state);

        UUID operatorUuid = cannon.operator.getOperatorUuid();

        if (operatorUuid == null) {
            return;
        }

        // Null when the operator is not online on this server.
        ServerPlayer player = serverWorld.getServer().getPlayerList().getPlayer(operatorUuid);
        cannon.operatorCheckTicks++;

        if (cannon.operatorCheckTicks >= OPERATOR_CHECK_INTERVAL_TICKS) {
            cannon.operatorCheckTicks = 0;

            Vec3 center = Vec3.atCenterOf(pos);
            // Released if offline, dead, in another level, or more than 8 blocks from the center.
            // The return then skips pinning for this tick.
            boolean invalid = player == null
                    || !player.isAlive()
                    || player.level() != world
                    || player.distanceToSqr(center) > MAX_OPERATOR_DISTANCE_SQUARED;

            if (invalid) {
                cannon.operator.forceRelease();
                cannon.markDirtyAndSync();
                return;
            }
        }

        // Between checks, a missing player is simply skipped until the next check releases them.
        if (player != null) {
            cannon.keepOperatorAtControls(player, state, pos);
        }
    }

    private void tickIgnition(ServerLevel world, BlockState state) {
        if (ignitionTicksRemaining <= 0) {
            return;
        }

        // Decrementing first means the checks below see 29 down to 0. Smoke appears every tick,
        // flame when the count is a multiple of 3 (27, 24, … 0), and the fuse sound plays at 24,
        // 18, 12, 6 and 0.
        ignitionTicksRemaining--;

        Vec3 fusePos = getFuseWorldPosition(state);
        world.sendParticles(ParticleTypes.SMOKE, fusePos.x, fusePos.y, fusePos.z, 1, 0.025D, 0.025D, 0.025D, 0.005D);
        if (ignitionTicksRemaining % 3 == 0) {
            world.sendParticles(ParticleTypes.FLAME, fusePos.x, fusePos.y, fusePos.z, 1, 0.012D, 0.012D, 0.012D, 0.002D);
        }

        if (ignitionTicksRemaining % FUSE_SOUND_INTERVAL_TICKS == 0) {
            world.playSound(
                    null,
                    fusePos.x,
                    fusePos.y,
                    fusePos.z,
                    SoundEvents.FIRE_AMBIENT,
                    SoundSource.BLOCKS,
                    0.35F,
                    1.65F + world.random.nextFloat() * 0.15F
            );
        }

        if (ignitionTicksRemaining == 0) {
            fire(world, state);
        }

        // Synced every fuse tick so clients can follow the countdown.
        markDirtyAndSync();
    }

    private Vec3 getFuseWorldPosition(BlockState state) {
        Vec3 horizontalForward = getHorizontalForward(state);
        double pitchRadians = Math.toRadians(pitch);
        // The pivot sits 5/16 block behind the block center along the barrel's yaw and 4/16 above
        // it; getMuzzleWorldPosition uses the same pivot.
        Vec3 pivot = Vec3.atCenterOf(worldPosition)
                .subtract(horizontalForward.scale(5.0D / 16.0D))
                .add(0.0D, 4.0D / 16.0D, 0.0D);

        double attachmentHeight = 5.5D / 16.0D;
        // The 5.5/16 attachment points straight up at pitch 0, giving (0, 5.5/16, 0), and leans
        // backward along minus forward as pitch rises. A further 0.4/16 lift is added afterwards.
        Vec3 rotatedAttachment = new Vec3(
                -horizontalForward.x * Math.sin(pitchRadians) * attachmentHeight,
                Math.cos(pitchRadians) * attachmentHeight,
                -horizontalForward.z * Math.sin(pitchRadians) * attachmentHeight
        );

        return pivot.add(rotatedAttachment).add(0.0D, 0.4D / 16.0D, 0.0D);
    }

    private Vec3 getMuzzleWorldPosition(BlockState state) {
        Vec3 direction = getBarrelDirection(state);
        Vec3 horizontalForward = getHorizontalForward(state);
        Vec3 pivot = Vec3.atCenterOf(worldPosition)
                .subtract(horizontalForward.scale(5.0D / 16.0D))
                .add(0.0D, 4.0D / 16.0D, 0.0D);
        // With facing SOUTH, offset 0 and pitch 0, the muzzle is the pivot plus (0, 0, 22.5/16),
        // about 1.41 blocks ahead.
        return pivot.add(direction.scale(22.5D / 16.0D));
    }

    public Vec3 getPreviewMuzzlePosition(BlockState state) {
        return getMuzzleWorldPosition(state);
    }

    public Vec3 getPreviewDirection(BlockState state) {
        return getBarrelDirection(state);
    }

    private Vec3 getHorizontalForward(BlockState state) {
        float baseYaw = state.getValue(StationaryCannonBlock.FACING).toYRot();
        // Minecraft yaw puts 0 at +Z and 90 at -X, hence (-sin, 0, cos). Facing SOUTH (0) with yaw
        // offset 0 gives (0, 0, 1).
        double yawRadians = Math.toRadians(baseYaw + yawOffset);
        return new Vec3(-Math.sin(yawRadians), 0.0D, Math.cos(yawRadians));
    }

    private Vec3 getBarrelDirection(BlockState state) {
        float baseYaw = state.getValue(StationaryCannonBlock.FACING).toYRot();
        double yawRadians = Math.toRadians(baseYaw + yawOffset);
        double pitchRadians = Math.toRadians(pitch);
        // Positive pitch raises the barrel here. At pitch 70 the y component is sin 70° ≈ 0.94 and
        // the horizontal part shrinks to cos 70° ≈ 0.34; the parts already form a unit vector, so
        // normalize only absorbs rounding.
        double horizontal = Math.cos(pitchRadians);
        return new Vec3(
                -Math.sin(yawRadians) * horizontal,
                Math.sin(pitchRadians),
                Math.cos(yawRadians) * horizontal
        ).normalize();
    }

    private void fire(ServerLevel world, BlockState state) {
        ItemStack powder = getItem(GUNPOWDER_SLOT);
        ItemStack ammunitionStack = getItem(CANNONBALL_SLOT);

        // The slots may have changed during the fuse. If either is no longer valid, the fuse ends
        // without a shot and nothing is consumed.
        if (!powder.is(Items.GUNPOWDER) || !ModItems.isCannonball(ammunitionStack.getItem())) {
            markDirtyAndSync();
            return;
        }

        Vec3 direction = getBarrelDirection(state);
        Vec3 muzzle = getMuzzleWorldPosition(state);
        // Range and speed both come from the ammunition item. The entity receives the range, while
        // shoot receives the speed with 0.1 inaccuracy.
        float maximumRange = CannonBallistics.maximumRange(ammunitionStack.getItem());
        float launchSpeed = CannonBallistics.launchSpeed(ammunitionStack.getItem());

        CannonballEntity projectile = new CannonballEntity(
                world,
                muzzle.x,
                muzzle.y,
                muzzle.z,
                ammunitionStack.getItem(),
                maximumRange
        );
        projectile.shoot(direction.x, direction.y, direction.z, launchSpeed, 0.1F);
        world.addFreshEntity(projectile);

        world.playSound(
                null,
                muzzle.x,
                muzzle.y,
                muzzle.z,
                SoundEvents.GENERIC_EXPLODE,
                SoundSource.BLOCKS,
                3.5F,
                0.72F + world.random.nextFloat() * 0.08F
        );
        world.sendParticles(ParticleTypes.FLAME, muzzle.x, muzzle.y, muzzle.z, 18, 0.12D, 0.12D, 0.12D, 0.08D);
        world.sendParticles(ParticleTypes.CAMPFIRE_COSY_SMOKE, muzzle.x, muzzle.y, muzzle.z, 34, 0.22D, 0.22D, 0.22D, 0.10D);
        // The poof spread is widened along each axis the barrel points, on top of a 0.08 base, so
        // the cloud stretches in the firing direction.
        world.sendParticles(ParticleTypes.POOF, muzzle.x, muzzle.y, muzzle.z, 24, Math.abs(direction.x) * 0.32D + 0.08D, Math.abs(direction.y) * 0.32D + 0.08D, Math.abs(direction.z) * 0.32D + 0.08D, 0.16D);

        // getItem returns the stored stacks themselves, so shrinking them removes one item from
        // each slot in place; a count of 1 becomes empty.
        powder.shrink(1);
        ammunitionStack.shrink(1);
        recoilTicksRemaining = RECOIL_DURATION_TICKS;
        markDirtyAndSync();
    }

    public float getPreviewLaunchSpeed() {
        // Used for previews; reads the speed for whatever the cannonball slot holds right now.
        return CannonBallistics.launchSpeed(getItem(CANNONBALL_SLOT).getItem());
    }

    private void tickRecoil() {
        if (recoilTicksRemaining <= 0) {
            return;
        }

        // Syncs each step so clients' getRecoilOffset follows the countdown.
        recoilTicksRemaining--;
        markDirtyAndSync();
    }

    private void updateAimAngles() {
        // Previous values are copied every tick even when nothing moves, so interpolation settles
        // on the final angle instead of replaying the last step.
        previousYawOffset = yawOffset;
        previousPitch = pitch;

        float newYaw = approach(yawOffset, targetYawOffset, YAW_SPEED_PER_TICK);
        float newPitch = approach(pitch, targetPitch, PITCH_SPEED_PER_TICK);
        // Syncs only when an angle changes, which avoids a block update on every idle tick.
        if (newYaw != yawOffset || newPitch != pitch) {
            yawOffset = newYaw;
            pitch = newPitch;
            markDirtyAndSync();
        }
    }

    private static float approach(float current, float target, float maximumChange) {
        // Steps toward the target by at most maximumChange, snapping once within reach. With step
        // 2, current 10 and target 15 give 12, current 14 gives 15, and current 10 with target 4
        // gives 8.
        float difference = target - current;
        if (Math.abs(difference) <= maximumChange) {
            return target;
        }

        return current + Math.copySign(maximumChange, difference);
    }

    private void keepOperatorAtControls(ServerPlayer player, BlockState state, BlockPos cannonPos) {
        float baseYaw = state.getValue(StationaryCannonBlock.FACING).toYRot();
        float cannonYaw = baseYaw + yawOffset;
        double radians = Math.toRadians(cannonYaw);

        // The seat is 1.35 behind along the barrel's yaw and 0.45 to the side, at the block's base
        // height. With facing SOUTH and offset 0, behind is (0, -1.35) and side is (-0.45, 0), so
        // the seat is at block center x - 0.45, z - 1.35.
        double behindX = Math.sin(radians) * OPERATOR_DISTANCE;
        double behindZ = -Math.cos(radians) * OPERATOR_DISTANCE;
        double rightOffset = 0.45D;
        double rightX = -Math.cos(radians) * rightOffset;
        double rightZ = -Math.sin(radians) * rightOffset;

        double x = cannonPos.getX() + 0.5D + behindX + rightX;
        double y = cannonPos.getY();
        double z = cannonPos.getZ() + 0.5D + behindZ + rightZ;

        double dx = player.getX() - x;
        double dy = player.getY() - y;
        double dz = player.getZ() - z;

        double distanceSquared = dx * dx + dy * dy + dz * dz;
        // Teleports only when more than 1 block from the seat, so small shuffling is tolerated.
        // Velocity and fall distance are still cleared every tick, so the held player neither
        // drifts nor builds up fall damage.
        if (distanceSquared > 1.0D) {
            player.teleportTo((ServerLevel) player.level(), x, y, z, player.getYRot(), player.getXRot());
        }

        player.setDeltaMovement(Vec3.ZERO);
        player.fallDistance = 0.0F;
    }

    private void markDirtyAndSync() {
        // setChanged marks the data for saving. On the server, sendBlockUpdated with identical old
        // and new state makes the game send getUpdatePacket to clients watching the chunk, while
        // client-side calls only mark dirty.
        setChanged();
        if (level != null && !level.isClientSide) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
        }
    }

    // ---- NBT serialization ----

    @Override
    protected void saveAdditional(CompoundTag nbt, HolderLookup.Provider registries) {
        super.saveAdditional(nbt, registries);
        // Saves operator, slots, current and target angles, and both timers; previous angles and
        // the client preview are not persisted.
        operator.writeNbt(nbt);
        ContainerHelper.saveAllItems(nbt, inventory, registries);
        nbt.putFloat("YawOffset", yawOffset);
        nbt.putFloat("TargetYawOffset", targetYawOffset);
        nbt.putFloat("Pitch", pitch);
        nbt.putFloat("TargetPitch", targetPitch);
        nbt.putInt("IgnitionTicks", ignitionTicksRemaining);
        nbt.putInt("RecoilTicks", recoilTicksRemaining);
    }

    @Override
    public void loadAdditional(CompoundTag nbt, HolderLookup.Provider registries) {
        super.loadAdditional(nbt, registries);
        operator.readNbt(nbt);
        // Cleared first because loadAllItems only writes slots listed in the tag, so a slot
        // missing from the tag must end up empty rather than keep its old stack.
        inventory.clear();
        ContainerHelper.loadAllItems(nbt, inventory, registries);
        // Values are clamped so a tag with out-of-range numbers cannot push the cannon past its
        // limits or lengthen the fuse. Previous angles equal current afterwards, so the next frame
        // does not interpolate from stale values.
        yawOffset = Mth.clamp(nbt.getFloat("YawOffset"), MIN_YAW_OFFSET, MAX_YAW_OFFSET);
        previousYawOffset = yawOffset;
        // A missing target key falls back to the loaded current angle, so the cannon stays where
        // it is instead of turning toward 0.
        targetYawOffset = nbt.contains("TargetYawOffset")
                ? Mth.clamp(nbt.getFloat("TargetYawOffset"), MIN_YAW_OFFSET, MAX_YAW_OFFSET)
                : yawOffset;
        pitch = Mth.clamp(nbt.getFloat("Pitch"), MIN_PITCH, MAX_PITCH);
        previousPitch = pitch;
        ignitionTicksRemaining = Mth.clamp(nbt.getInt("IgnitionTicks"), 0, IGNITION_DURATION_TICKS);
        recoilTicksRemaining = Mth.clamp(nbt.getInt("RecoilTicks"), 0, RECOIL_DURATION_TICKS);
        targetPitch = nbt.contains("TargetPitch")
                ? Mth.clamp(nbt.getFloat("TargetPitch"), MIN_PITCH, MAX_PITCH)
                : pitch;
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // Clients get the same full tag that is saved, including slots, operator and timers, and
        // read it through loadAdditional.
        return saveWithoutMetadata(registries);
    }

    @Nullable
    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        // The packet carries the tag from getUpdateTag.
        return ClientboundBlockEntityDataPacket.create(this);
    }

    // ---- GeoBlockEntity ----

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // No animation controllers are registered.
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return animationCache;
    }

    @Override
    public void tickServer(Level world, BlockPos pos, BlockState state) {
        // Ticking through this interface reaches the same static serverTick as the block's ticker.
        serverTick(world, pos, state, this);
    }
}
