/*
 * Runs a guillotine machine block. It seats a player through a MachineSeat, plays a timed blade
 * sequence and, on impact, kills the occupant and applies the configured punishment. The static
 * tick method is the per-tick entry point: it advances the sequence, retries repair of the small
 * guillotine's parts, refreshes the villager work-site POI, watches redstone around the block and
 * the table behind it, and pins a seated player in place. A redstone rising edge or startSequence
 * sets TRIGGERED; impact comes at tick 12, RESETTING at tick 30, and EMPTY again at tick 50. State
 * changes go through markDirtyAndSync, so the full saved NBT reaches clients, where
 * getBladeDropPixels interpolates the blade.
 */
package com.brirerio.mod.block.machine.guillotine;

import com.brirerio.mod.BrireRioCore;
import com.brirerio.mod.block.storage.WickerBasketBlockEntity;
import com.brirerio.mod.config.BrireRioConfig;
import com.brirerio.mod.execution.DeferredExecutionCommands;
import com.brirerio.mod.execution.GuillotinePunishmentManager;
import com.brirerio.mod.machine.core.MachineSeat;
import com.brirerio.mod.platform.LoaderHooks;
import com.brirerio.mod.registry.ModBlockEntities;
import com.brirerio.mod.registry.ModBlocks;
import com.brirerio.mod.registry.ModVillagers;
import com.brirerio.mod.sound.ModSounds;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.entity.ai.village.poi.PoiType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ResolvableProfile;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.animatable.GeoBlockEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * Block entity for both the plain and the royal guillotine; isRoyalGuillotine tells them apart by
 * the current block state, and that choice selects every offset and blade length below.
 */
public final class GuillotineBlockEntity extends BlockEntity implements GeoBlockEntity, GuillotineBlockAccess {
    /**
     * Mod ids checked by isExternalHeadDropModLoaded; if any one of them is loaded, handleImpact
     * skips this block's own head drop even when headDropEnabled is true.
     */
    private static final String[] DARKHEADS_MOD_IDS = new String[]{"darkheads", "dark_heads", "rpgplayerheads"};
    /**
     * Sequence timeline in ticks: the blade falls over 12, holds for 18 (RESETTING starts at tick
     * 30), then rises over 20, so the total is 12 + 18 + 20 = 50. getBladeDropPixels repeats these
     * numbers as literals, so any change must be made in both places.
     */
    public static final int BLADE_DROP_TICKS = 12;
    public static final int IMPACT_HOLD_TICKS = 18;
    public static final int RESET_TICKS = 20;
    public static final int TOTAL_SEQUENCE_TICKS = 50;
    /**
     * Sequence ticks at which tickSequence plays the wood creak and the chain sound, both before
     * the impact at tick 12.
     */
    private static final int WOOD_CREAK_TICK = 4;
    private static final int ROPE_TENSION_TICK = 8;

    /**
     * NBT key names shared by saveAdditional and loadAdditional; renaming one makes existing saves
     * load that field with its default.
     */
    private static final String STATE_NBT_KEY = "MachineState";
    private static final String POWERED_NBT_KEY = "RedstonePowered";
    private static final String OCCUPANT_NBT_KEY = "OccupantUuid";
    private static final String LOCKED_NBT_KEY = "OccupantLocked";
    private static final String SEQUENCE_TICKS_NBT_KEY = "SequenceTicks";
    private static final String BAN_ON_EXECUTION_NBT_KEY = "BanOnExecution";
    private static final String PUNISHMENT_MODE_NBT_KEY = "PunishmentMode";
    private static final String BROADCAST_NBT_KEY = "BroadcastExecution";
    private static final String DISPLAY_NAME_NBT_KEY = "DisplayName";
    private static final String LAST_EXECUTION_NBT_KEY = "LastExecution";
    private static final String CUSTOM_COMMAND_NBT_KEY = "CustomCommand";
    private static final String EXECUTION_COUNT_NBT_KEY = "ExecutionCount";
    private static final String EXECUTIONS_TODAY_NBT_KEY = "ExecutionsToday";
    private static final String STATS_DATE_NBT_KEY = "StatsDate";
    private static final String HEAD_DROP_NBT_KEY = "HeadDropEnabled";
    private static final String EXECUTIONER_ENABLED_NBT_KEY = "ExecutionerEnabled";
    /**
     * Formats the wall-clock time stored in lastExecutionSummary as day.month.year
     * hours:minutes:seconds; Locale.ROOT keeps the output independent of the server locale.
     */
    private static final DateTimeFormatter TIME_FORMAT = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss", Locale.ROOT);
    /**
     * Offsets in blocks from the bottom centre of the block, used by tick to place the seated
     * player: backward runs against facing, side runs toward facing's clockwise direction, and
     * only the royal variant has a side offset.
     */
    private static final double OCCUPANT_HEIGHT_OFFSET = 0.7675;
    private static final double OCCUPANT_BACKWARD_OFFSET = 0.7625;
    private static final double ROYAL_OCCUPANT_HEIGHT_OFFSET = 0.86;
    private static final double ROYAL_OCCUPANT_BACKWARD_OFFSET = 0.12;
    private static final double ROYAL_OCCUPANT_SIDE_OFFSET = 0.5125;
    /**
     * Current machine phase, saved and synced; TRIGGERED and RESETTING count as a running
     * sequence.
     */
    private GuillotineState machineState = GuillotineState.EMPTY;
    /**
     * Last seen redstone level, kept so updateRedstonePower can detect rising edges; it is saved,
     * so a block that is still powered after a reload does not fire again.
     */
    private boolean redstonePowered;
    /**
     * Becomes true once repairMissingSmallParts reports success. It is not saved and the retry
     * counter starts at 0, so after each load the repair is tried on the first server tick.
     */
    private boolean smallGuillotineCollisionReady;
    private int smallGuillotineRepairRetryTicks;
    /**
     * sequenceTicks counts ticks since the sequence started; previousSequenceTicks holds the prior
     * tick's value so rendering can interpolate between them.
     */
    private int sequenceTicks;
    private int previousSequenceTicks;
    /**
     * setPunishmentMode keeps this true only for PERMANENT_BAN, but toggleBanOnExecution flips it
     * alone; executePlayer bans permanently when either this flag or that mode is set, unless the
     * mode is BAN_24_HOURS.
     */
    private boolean banOnExecution;
    private PunishmentMode punishmentMode = PunishmentMode.NONE;
    private boolean broadcastExecution = true;
    private String displayName = "";
    /**
     * Default summary text, which getLastExecutionSummary also returns whenever the stored summary
     * is null or blank.
     */
    private String lastExecutionSummary = "Noch keine";
    private String customCommand = "";
    private int executionCount;
    private int executionsToday;
    /**
     * ISO date (LocalDate.toString) of the day that executionsToday counts; an empty value matches
     * no real date, so the first date check resets the counter.
     */
    private String statsDate = "";
    private boolean headDropEnabled = true;
    private boolean executionerEnabled = true;
    /**
     * Counts server ticks up to 20 between POI re-checks in tick.
     */
    private int executionerPoiRefreshTicks;
    private final MachineSeat machineSeat = new MachineSeat();
    private final AnimatableInstanceCache animationCache = GeckoLibUtil.createInstanceCache(this);
    /**
     * Blade travel in model pixels for the plain and royal variants; getBladeMaxDropPixels returns
     * the same values as literals.
     */
    public static final float BLADE_MAX_DROP_PIXELS = 15.0F;
    public static final float ROYAL_BLADE_MAX_DROP_PIXELS = 27.0F;

    public GuillotineBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.GUILLOTINE, pos, state);
    }

    public boolean isRoyalGuillotine() {
        return this.getBlockState().is(ModBlocks.ROYAL_GUILLOTINE);
    }

    public GuillotineState getMachineState() {
        return this.machineState;
    }

    @Override
    public boolean isEmpty() {
        // Depends only on the seat, not on machineState, so a sequence can be running while the
        // block reports empty.
        return !this.machineSeat.isOccupied();
    }

    public boolean isOccupied() {
        return this.machineSeat.isOccupied();
    }

    public boolean isBanOnExecution() {
        return this.banOnExecution;
    }

    @Override
    public boolean toggleBanOnExecution() {
        // Flips only the flag; punishmentMode is left as it was.
        this.banOnExecution = !this.banOnExecution;
        this.markDirtyAndSync();
        return this.banOnExecution;
    }

    public PunishmentMode getPunishmentMode() {
        return this.punishmentMode;
    }

    public void setPunishmentMode(PunishmentMode punishmentMode) {
        // Null falls back to NONE; choosing PERMANENT_BAN also sets banOnExecution, and any other
        // mode clears it.
        if (punishmentMode == null) {
            punishmentMode = PunishmentMode.NONE;
        }
        this.punishmentMode = punishmentMode;
        this.banOnExecution = punishmentMode == PunishmentMode.PERMANENT_BAN;
        this.markDirtyAndSync();
    }

    public boolean isBroadcastExecution() {
        return this.broadcastExecution;
    }

    public boolean toggleBroadcastExecution() {
        this.broadcastExecution = !this.broadcastExecution;
        this.markDirtyAndSync();
        return this.broadcastExecution;
    }

    public String getDisplayName() {
        // Null or blank names fall back to the coordinates, e.g. position (10, 64, -3) gives
        // "Guillotine 10, 64, -3".
        if (this.displayName == null || this.displayName.isBlank()) {
            return "Guillotine " + this.worldPosition.getX() + ", " + this.worldPosition.getY() + ", " + this.worldPosition.getZ();
        }
        return this.displayName;
    }

    public String getConfiguredName() {
        // Raw configured name without the coordinate fallback; this value is what saveAdditional
        // stores.
        return this.displayName == null ? "" : this.displayName;
    }

    public void setDisplayName(String displayName) {
        // Line breaks become spaces, then the text is trimmed and cut to 64 characters.
        this.displayName = GuillotineBlockEntity.sanitizeText(displayName, 64);
        this.markDirtyAndSync();
    }

    public String getCustomCommand() {
        return this.customCommand == null ? "" : this.customCommand;
    }

    public void setCustomCommand(String customCommand) {
        // Capped at 512 characters; ";;" separators survive sanitizing, so several commands fit on
        // the single stored line.
        this.customCommand = GuillotineBlockEntity.sanitizeText(customCommand, 512);
        this.markDirtyAndSync();
    }

    public int getExecutionCount() {
        return this.executionCount;
    }

    public int getExecutionsToday() {
        // Resets the count on a new day before returning, so a read on a later day gives 0 even
        // with no execution yet; the reset is not marked dirty here.
        this.refreshDailyCounter();
        return this.executionsToday;
    }

    public boolean isHeadDropEnabled() {
        return this.headDropEnabled;
    }

    public boolean toggleHeadDrop() {
        this.headDropEnabled = !this.headDropEnabled;
        this.markDirtyAndSync();
        return this.headDropEnabled;
    }

    public boolean isExecutionerEnabled() {
        return this.executionerEnabled;
    }

    public boolean toggleExecutionerEnabled() {
        return this.setExecutionerEnabled(!this.executionerEnabled);
    }

    public boolean setExecutionerEnabled(boolean enabled) {
        // Applies the POI change at once instead of waiting for the 20-tick refresh in tick.
        this.executionerEnabled = enabled;
        this.updateExecutionerPoi();
        this.markDirtyAndSync();
        return this.executionerEnabled;
    }

    public String getLastExecutionSummary() {
        return this.lastExecutionSummary == null || this.lastExecutionSummary.isBlank() ? "Noch keine" : this.lastExecutionSummary;
    }

    @Override
    public boolean isLocked() {
        return this.machineSeat.isLocked();
    }

    @Override
    public boolean isSequenceRunning() {
        return this.machineState == GuillotineState.TRIGGERED || this.machineState == GuillotineState.RESETTING;
    }

    public float getSequenceTicks(float tickDelta) {
        // Linear interpolation for rendering, e.g. previous 11, current 12 and tickDelta 0.5 give
        // 11.5.
        return (float)this.previousSequenceTicks + (float)(this.sequenceTicks - this.previousSequenceTicks) * tickDelta;
    }

    /**
     * Ease-in drop, then hold, then linear rise. On the plain block, 6 ticks gives progress 0.5
     * and 15 × 0.25 = 3.75 px; ticks 12 to 30 give the full 15; 40 ticks gives resetProgress 0.5
     * and 7.5 px. Math.min keeps the result at 0 past tick 50.
     */
    public float getBladeDropPixels(float tickDelta) {
        float ticks = this.getSequenceTicks(tickDelta);
        if (ticks <= 0.0f) {
            return 0.0f;
        }
        if (ticks < 12.0f) {
            float progress = ticks / 12.0f;
            return this.getBladeMaxDropPixels() * progress * progress;
        }
        if (ticks < 12.0f + 18.0f) {
            return this.getBladeMaxDropPixels();
        }
        float resetProgress = (ticks - 12.0f - 18.0f) / 20.0f;
        return this.getBladeMaxDropPixels() * (1.0f - Math.min(resetProgress, 1.0f));
    }

    private float getBladeMaxDropPixels() {
        return this.isRoyalGuillotine() ? 27.0f : 15.0f;
    }

    public void setMachineState(GuillotineState machineState) {
        // Ignores null and an unchanged state, so no needless save or block update is sent.
        if (machineState == null || this.machineState == machineState) {
            return;
        }
        this.machineState = machineState;
        this.markDirtyAndSync();
    }

    public MachineSeat getMachineSeat() {
        return this.machineSeat;
    }

    @Override
    public boolean occupy(UUID entityUuid) {
        // MachineSeat decides whether the seat can be taken. On success the counters reset to 0,
        // so the blade renders raised, and the state becomes OCCUPIED.
        if (!this.machineSeat.occupy(entityUuid)) {
            return false;
        }
        this.sequenceTicks = 0;
        this.previousSequenceTicks = 0;
        this.machineState = GuillotineState.OCCUPIED;
        this.markDirtyAndSync();
        return true;
    }

    public void lockOccupant() {
        // No-op on an empty seat, so LOCKED is only set while someone is seated.
        if (!this.machineSeat.isOccupied()) {
            return;
        }
        this.machineSeat.lock();
        this.machineState = GuillotineState.LOCKED;
        this.markDirtyAndSync();
    }

    @Override
    public void startSequence() {
        // A trigger during a running sequence is ignored rather than restarting the timeline. A
        // seated player is locked so that sneaking no longer frees them in tick; with an empty
        // seat the blade still drops.
        if (this.isSequenceRunning()) {
            return;
        }
        if (this.machineSeat.isOccupied()) {
            this.machineSeat.lock();
        }
        this.machineState = GuillotineState.TRIGGERED;
        this.sequenceTicks = 0;
        this.previousSequenceTicks = 0;
        this.markDirtyAndSync();
    }

    @Override
    public boolean releaseOccupant() {
        // The state only resets when the seat was actually freed; tick calls this for a missing,
        // dead or sneaking occupant, and tickSequence calls it at the end of a sequence.
        if (!this.machineSeat.release()) {
            return false;
        }
        this.machineState = GuillotineState.EMPTY;
        this.sequenceTicks = 0;
        this.previousSequenceTicks = 0;
        this.markDirtyAndSync();
        return true;
    }

    @Override
    public boolean isOccupiedBy(UUID entityUuid) {
        return this.machineSeat.isOccupiedBy(entityUuid);
    }

    @Nullable
    public UUID getOccupantUuid() {
        return this.machineSeat.getOccupantUuid();
    }

    @Override
    public boolean updateRedstonePower(boolean powered) {
        // True only on an unpowered-to-powered change, e.g. inputs false, true, true return false,
        // true, false; the stored level is updated and synced only when it changes.
        boolean risingEdge = powered && !this.redstonePowered;
        if (this.redstonePowered != powered) {
            this.redstonePowered = powered;
            this.markDirtyAndSync();
        }
        return risingEdge;
    }

    public static void tick(Level world, BlockPos pos, BlockState state, GuillotineBlockEntity guillotine) {
        // Runs on both sides so the client animation advances; everything after this is
        // server-only.
        guillotine.tickSequence(world);
        // The post-decrement compares before subtracting, so after a failed attempt sets 40, the
        // next attempt comes 41 ticks later. Only the plain guillotine block is repaired, and once
        // ready the counter is no longer touched.
        if (!world.isClientSide && world instanceof ServerLevel serverWorld && state.is(ModBlocks.GUILLOTINE) && !guillotine.smallGuillotineCollisionReady && guillotine.smallGuillotineRepairRetryTicks-- <= 0) {
            guillotine.smallGuillotineCollisionReady = GuillotineBlock.repairMissingSmallParts(serverWorld, pos, state);
            guillotine.smallGuillotineRepairRetryTicks = 40;
        }
        if (!world.isClientSide && world instanceof ServerLevel) {
            // Every 20 ticks the POI registration is brought back in line with executionerEnabled.
            ++guillotine.executionerPoiRefreshTicks;
            if (guillotine.executionerPoiRefreshTicks >= 20) {
                guillotine.executionerPoiRefreshTicks = 0;
                guillotine.updateExecutionerPoi();
            }
        }
        if (world.isClientSide || !(world instanceof ServerLevel serverWorld)) {
            return;
        }
        guillotine.checkMachineRedstone(serverWorld, state);
        UUID occupantUuid = guillotine.getOccupantUuid();
        if (occupantUuid == null) {
            return;
        }
        Entity entity = serverWorld.getEntity(occupantUuid);
        // A seat whose occupant is not found in this level, is not a player or is dead is freed.
        if (!(entity instanceof ServerPlayer player) || !player.isAlive()) {
            guillotine.releaseOccupant();
            return;
        }
        // An unlocked occupant leaves by sneaking; a locked one stays held.
        if (!guillotine.isLocked() && player.isShiftKeyDown()) {
            guillotine.releaseOccupant();
            return;
        }
        // Seat position example: plain block facing north (step z = -1) gives z offset -(-1) ×
        // 0.7625 = +0.7625, so the player sits 0.7625 south of centre and 0.7675 up; on the royal
        // block, clockwise of north is east, adding +0.5125 on x.
        Direction facing = state.getValue(GuillotineBlock.FACING);
        double backwardOffset = guillotine.isRoyalGuillotine() ? ROYAL_OCCUPANT_BACKWARD_OFFSET : OCCUPANT_BACKWARD_OFFSET;
        double heightOffset = guillotine.isRoyalGuillotine() ? ROYAL_OCCUPANT_HEIGHT_OFFSET : OCCUPANT_HEIGHT_OFFSET;
        double sideOffset = guillotine.isRoyalGuillotine() ? ROYAL_OCCUPANT_SIDE_OFFSET : 0.0;
        Direction right = facing.getClockWise();
        Vec3 targetPosition = Vec3.atBottomCenterOf(pos)
            .add(-facing.getStepX() * backwardOffset + right.getStepX() * sideOffset, heightOffset, -facing.getStepZ() * backwardOffset + right.getStepZ() * sideOffset);
        float targetYaw = facing.toYRot();
        // Re-teleported every tick with velocity cleared and fall distance reset, so the player
        // cannot drift away or build up fall damage while held.
        player.teleportTo(targetPosition.x, targetPosition.y, targetPosition.z);
        player.setYBodyRot(targetYaw);
        player.setDeltaMovement(Vec3.ZERO);
        player.fallDistance = 0.0f;
    }

    private void updateExecutionerPoi() {
        // Only a server level has a PoiManager, so client calls do nothing.
        if (!(this.level instanceof ServerLevel serverWorld)) {
            return;
        }
        PoiManager poiStorage = serverWorld.getPoiManager();
        // When disabled, a registered guillotine POI is removed; when enabled, it is added only if
        // missing, so repeated calls do not add duplicates.
        boolean registered = poiStorage.existsAtPosition(ModVillagers.GUILLOTINE_POI_KEY, this.worldPosition);
        if (!this.executionerEnabled) {
            if (registered) {
                poiStorage.remove(this.worldPosition);
            }
            return;
        }
        if (registered) {
            return;
        }
        // Both lookups throw if the POI type key is not registered.
        Registry<PoiType> poiRegistry = serverWorld.registryAccess().registryOrThrow(Registries.POINT_OF_INTEREST_TYPE);
        poiStorage.add(this.worldPosition, poiRegistry.getHolderOrThrow(ModVillagers.GUILLOTINE_POI_KEY));
    }

    private void checkMachineRedstone(ServerLevel world, BlockState state) {
        Direction facing = state.getValue(GuillotineBlock.FACING);
        // The table block lies behind the guillotine, against facing; a signal at the block, above
        // it, at the table or above the table powers the machine.
        BlockPos tablePos = this.worldPosition.relative(facing.getOpposite());
        boolean powered = world.hasNeighborSignal(this.worldPosition)
            || world.hasNeighborSignal(this.worldPosition.above())
            || world.hasNeighborSignal(tablePos)
            || world.hasNeighborSignal(tablePos.above());
        boolean risingEdge = this.updateRedstonePower(powered);
        // The level is recorded before this check, so power that arrives during a sequence and is
        // held does not fire once the sequence ends; only a new rising edge does.
        if (!risingEdge || this.isSequenceRunning()) {
            return;
        }
        this.startSequence();
        world.playSound(null, this.worldPosition, SoundEvents.IRON_TRAPDOOR_CLOSE, SoundSource.BLOCKS, 1.0f, 0.8f);
    }

    private void tickSequence(Level world) {
        // Copied before the early return, so when idle both values are equal and the interpolated
        // position stays still.
        this.previousSequenceTicks = this.sequenceTicks;
        if (!this.isSequenceRunning()) {
            return;
        }
        // Counting runs on both sides, but sounds, impact and state changes happen only on the
        // server; clients learn of them through the synced NBT.
        ++this.sequenceTicks;
        if (!world.isClientSide && this.sequenceTicks == WOOD_CREAK_TICK) {
            world.playSound(null, this.worldPosition, SoundEvents.WOODEN_TRAPDOOR_OPEN, SoundSource.BLOCKS, 0.65f, 0.55f);
        }
        if (!world.isClientSide && this.sequenceTicks == ROPE_TENSION_TICK) {
            world.playSound(null, this.worldPosition, SoundEvents.CHAIN_PLACE, SoundSource.BLOCKS, 0.55f, 1.35f);
        }
        if (!world.isClientSide && this.sequenceTicks == BLADE_DROP_TICKS) {
            this.handleImpact(world);
        }
        // The TRIGGERED check makes this switch to RESETTING happen once, at tick 30.
        if (!world.isClientSide && this.machineState == GuillotineState.TRIGGERED && this.sequenceTicks >= BLADE_DROP_TICKS + IMPACT_HOLD_TICKS) {
            this.machineState = GuillotineState.RESETTING;
            this.markDirtyAndSync();
        }
        // At tick 50 the sequence ends: releaseOccupant resets the state and counters if the seat
        // is held, otherwise the same reset is done here directly.
        if (!world.isClientSide && this.sequenceTicks >= TOTAL_SEQUENCE_TICKS) {
            if (this.machineSeat.isOccupied()) {
                this.releaseOccupant();
            } else {
                this.machineState = GuillotineState.EMPTY;
                this.sequenceTicks = 0;
                this.previousSequenceTicks = 0;
                this.markDirtyAndSync();
            }
        }
    }

    private void handleImpact(Level world) {
        // The crow sound's pitch varies between 0.96 and 1.04; volume 4.0 makes it heard further
        // than default.
        world.playSound(null, this.worldPosition, SoundEvents.ANVIL_LAND, SoundSource.BLOCKS, 0.8f, 0.75f);
        world.playSound(null, this.worldPosition, ModSounds.CROW_EXECUTION, SoundSource.HOSTILE, 4.0f, 0.96f + world.getRandom().nextFloat() * 0.08f);
        if (world instanceof ServerLevel serverWorld) {
            this.spawnImpactParticles(serverWorld);
        }
        // The occupant check comes after the effects, so a run with an empty seat still plays the
        // sounds and shows particles.
        UUID occupantUuid = this.machineSeat.getOccupantUuid();
        if (occupantUuid == null || !(world instanceof ServerLevel serverWorld)) {
            return;
        }
        Entity entity = serverWorld.getEntity(occupantUuid);
        if (!(entity instanceof ServerPlayer player) || !player.isAlive()) {
            this.clearOccupantAfterImpact();
            return;
        }
        // The head is dropped and the seat freed before the kill, while the player is still alive
        // and seated.
        if (this.headDropEnabled && !GuillotineBlockEntity.isExternalHeadDropModLoaded()) {
            this.dropPlayerHead(serverWorld, player);
        }
        this.clearOccupantAfterImpact();
        this.executePlayer(serverWorld, player);
    }

    private void executePlayer(ServerLevel world, ServerPlayer player) {
        MinecraftServer server = world.getServer();
        // The death message game rule is turned off around the kill so it posts no death message;
        // finally restores it even if hurt throws, and only when it was on before.
        boolean showDeathMessages = world.getGameRules().getBoolean(GameRules.RULE_SHOWDEATHMESSAGES);
        // Custom commands and adventure mode are scheduled before the kill, while the player
        // object is still alive.
        if (this.punishmentMode == PunishmentMode.CUSTOM_COMMAND) {
            this.scheduleCustomCommands(world, player);
        } else if (this.punishmentMode == PunishmentMode.ADVENTURE_10_MINUTES) {
            GuillotinePunishmentManager.scheduleAdventure(player);
        }
        if (showDeathMessages) {
            world.getGameRules().getRule(GameRules.RULE_SHOWDEATHMESSAGES).set(false, server);
        }
        try {
            // Generic kill damage of Float.MAX_VALUE.
            player.hurt(world.damageSources().genericKill(), Float.MAX_VALUE);
        } finally {
            if (showDeathMessages) {
                world.getGameRules().getRule(GameRules.RULE_SHOWDEATHMESSAGES).set(true, server);
            }
        }
        BrireRioConfig config = BrireRioConfig.get();
        // Counted after the kill attempt whether or not it killed the player.
        this.recordExecution(player.getGameProfile().getName());
        // Broadcasting requires both the global config option and this block's toggle.
        if (config.broadcastExecutionMessage && this.broadcastExecution) {
            server.getPlayerList().broadcastSystemMessage(Component.literal(config.getExecutionMessage(player.getGameProfile().getName())), false);
        }
        String playerName = player.getGameProfile().getName();
        // Falls back to a built-in reason when the config reason is null or blank.
        String banReason = config.banReason == null || config.banReason.isBlank() ? "Im Namen des K\u00f6nigs hingerichtet" : config.banReason;
        // BAN_24_HOURS is checked first, so it wins over the banOnExecution flag; the permanent
        // ban runs as a server-prefixed ban command with the name and reason appended.
        if (this.punishmentMode == PunishmentMode.BAN_24_HOURS) {
            GuillotinePunishmentManager.scheduleTemporaryBan(server, playerName, banReason);
        } else if (this.punishmentMode == PunishmentMode.PERMANENT_BAN || this.banOnExecution) {
            server.getCommands().performPrefixedCommand(server.createCommandSourceStack(), "ban " + playerName + " " + banReason);
        }
    }

    private void scheduleCustomCommands(ServerLevel world, ServerPlayer player) {
        if (this.customCommand == null || this.customCommand.isBlank()) {
            BrireRioCore.LOGGER.warn("Guillotine at {} is set to CUSTOM_COMMAND, but no command is configured.", this.worldPosition);
            return;
        }
        // Splits on ";;" with any whitespace around it, e.g. "/say hi %player% ;; //give %player%
        // apple" for Steve becomes "say hi Steve" and "give Steve apple": all leading slashes are
        // stripped and blank parts are skipped.
        String[] commandParts = this.customCommand.split("\\s*;;\\s*");
        List<String> resolvedCommands = new ArrayList<String>();
        for (String commandPart : commandParts) {
            String command = commandPart.trim();
            while (command.startsWith("/")) {
                command = command.substring(1).trim();
            }
            if (command.isBlank()) continue;
            String playerName = player.getGameProfile().getName();
            // Only these exact placeholder spellings are replaced; %world% becomes the dimension
            // id, such as minecraft:overworld.
            command = command.replace("%player%", playerName)
                .replace("%Player%", playerName)
                .replace("%PLAYER%", playerName)
                .replace("%player_uuid%", player.getStringUUID())
                .replace("%world%", world.dimension().location().toString())
                .replace("%x%", Integer.toString(this.worldPosition.getX()))
                .replace("%y%", Integer.toString(this.worldPosition.getY()))
                .replace("%z%", Integer.toString(this.worldPosition.getZ()));
            resolvedCommands.add(command);
        }
        // Per the log line, DeferredExecutionCommands runs these after the player respawns.
        DeferredExecutionCommands.schedule(player, resolvedCommands);
        BrireRioCore.LOGGER.info("Scheduled {} guillotine command(s) for {} after respawn.", resolvedCommands.size(), player.getGameProfile().getName());
    }

    private void recordExecution(String playerName) {
        // Uses the server's local date; a new day resets the daily count before it is incremented,
        // matching refreshDailyCounter.
        LocalDate today = LocalDate.now();
        if (!today.toString().equals(this.statsDate)) {
            this.statsDate = today.toString();
            this.executionsToday = 0;
        }
        ++this.executionCount;
        ++this.executionsToday;
        // Summary format is "name | dd.MM.yyyy HH:mm:ss".
        this.lastExecutionSummary = playerName + " | " + LocalDateTime.now().format(TIME_FORMAT);
        this.markDirtyAndSync();
    }

    private void refreshDailyCounter() {
        String today = LocalDate.now().toString();
        if (!today.equals(this.statsDate)) {
            this.statsDate = today;
            this.executionsToday = 0;
        }
    }

    private static String sanitizeText(String value, int maxLength) {
        if (value == null) {
            return "";
        }
        // Trimming happens before truncation, so a cut string can still end in a space.
        String cleaned = value.replace("\n", " ").replace("\r", " ").trim();
        return cleaned.length() <= maxLength ? cleaned : cleaned.substring(0, maxLength);
    }

    private void spawnImpactParticles(ServerLevel world) {
        Direction facing = this.getBlockState().getValue(GuillotineBlock.FACING);
        // The impact point lies in front of the block along facing, opposite the player's backward
        // offset; on the royal block it is shifted toward the clockwise side.
        double impactDistance = this.isRoyalGuillotine() ? 0.68 : 0.15;
        double impactHeight = this.isRoyalGuillotine() ? 1.08 : 0.85;
        double impactSideOffset = this.isRoyalGuillotine() ? 0.56 : 0.0;
        Direction right = facing.getClockWise();
        Vec3 impactPosition = Vec3.atBottomCenterOf(this.worldPosition)
            .add(facing.getStepX() * impactDistance + right.getStepX() * impactSideOffset, impactHeight, facing.getStepZ() * impactDistance + right.getStepZ() * impactSideOffset);
        // Twelve oak-plank block particles and four cloud particles, spread slightly around the
        // impact point.
        world.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, Blocks.OAK_PLANKS.defaultBlockState()), impactPosition.x, impactPosition.y, impactPosition.z, 12, 0.25, 0.12, 0.25, 0.05);
        world.sendParticles(ParticleTypes.CLOUD, impactPosition.x, impactPosition.y, impactPosition.z, 4, 0.16, 0.08, 0.16, 0.015);
    }

    private void clearOccupantAfterImpact() {
        // release returns false when the seat is already empty, and only a real release is synced.
        if (this.machineSeat.release()) {
            this.markDirtyAndSync();
        }
    }

    private static boolean isExternalHeadDropModLoaded() {
        // A single loaded id from the list is enough.
        for (String modId : DARKHEADS_MOD_IDS) {
            if (!LoaderHooks.isModLoaded(modId)) continue;
            return true;
        }
        return false;
    }

    private void dropPlayerHead(ServerLevel world, ServerPlayer player) {
        ItemStack headStack = new ItemStack(Items.PLAYER_HEAD);
        // The profile component makes the head show the player's skin; the custom name is "Head of
        // " plus the player name.
        headStack.set(DataComponents.PROFILE, new ResolvableProfile(player.getGameProfile()));
        headStack.set(DataComponents.CUSTOM_NAME, Component.literal("Head of " + player.getGameProfile().getName()));
        Direction facing = this.getBlockState().getValue(GuillotineBlock.FACING);
        // A basket in front of the blade is tried first; an item entity is spawned only when no
        // basket took the whole stack.
        if (this.tryInsertHeadIntoBasket(world, headStack, facing)) {
            return;
        }
        double headDistance = this.isRoyalGuillotine() ? 0.28 : 0.35;
        double headHeight = this.isRoyalGuillotine() ? 1.05 : 0.85;
        double headSideOffset = this.isRoyalGuillotine() ? 0.3125 : 0.0;
        Direction right = facing.getClockWise();
        Vec3 spawnPosition = Vec3.atBottomCenterOf(this.worldPosition)
            .add(facing.getStepX() * headDistance + right.getStepX() * headSideOffset, headHeight, facing.getStepZ() * headDistance + right.getStepZ() * headSideOffset);
        ItemEntity headEntity = new ItemEntity(world, spawnPosition.x, spawnPosition.y, spawnPosition.z, headStack);
        // Thrown forward 0.12, right 0.06 and up 0.12 per tick.
        headEntity.setDeltaMovement(facing.getStepX() * 0.12 + right.getStepX() * 0.06, 0.12, facing.getStepZ() * 0.12 + right.getStepZ() * 0.06);
        world.addFreshEntity(headEntity);
    }

    private boolean tryInsertHeadIntoBasket(ServerLevel world, ItemStack headStack, Direction facing) {
        Direction right = facing.getClockWise();
        // Candidates in order: front, below front, then for the royal block the front's right and
        // left neighbours and the blocks below them; the first basket that takes the whole stack
        // wins.
        List<BlockPos> candidates = new ArrayList<BlockPos>();
        BlockPos front = this.worldPosition.relative(facing);
        candidates.add(front);
        candidates.add(front.below());
        if (this.isRoyalGuillotine()) {
            candidates.add(front.relative(right));
            candidates.add(front.relative(right).below());
            candidates.add(front.relative(right.getOpposite()));
            candidates.add(front.relative(right.getOpposite()).below());
        }
        for (BlockPos candidate : candidates) {
            BlockEntity blockEntity = world.getBlockEntity(candidate);
            if (!(blockEntity instanceof WickerBasketBlockEntity basket)) continue;
            // The basket receives a copy, and success is judged by the copy being left empty, so
            // headStack itself stays whole for later candidates and the fallback drop.
            ItemStack remaining = headStack.copy();
            basket.insert(remaining);
            if (!remaining.isEmpty()) continue;
            world.playSound(null, candidate, SoundEvents.ITEM_PICKUP, SoundSource.BLOCKS, 0.35f, 0.9f);
            return true;
        }
        return false;
    }

    /**
     * setChanged marks the block for saving; on the server, sendBlockUpdated pushes
     * getUpdatePacket to clients. Client-side calls only mark the block as changed.
     */
    private void markDirtyAndSync() {
        this.setChanged();
        if (this.level != null && !this.level.isClientSide) {
            this.level.sendBlockUpdated(this.worldPosition, this.getBlockState(), this.getBlockState(), Block.UPDATE_ALL);
        }
    }

    @Override
    protected void saveAdditional(CompoundTag nbt, HolderLookup.Provider registries) {
        super.saveAdditional(nbt, registries);
        // The summary is saved through its getter, so a blank one is stored as the default text;
        // previousSequenceTicks is not saved.
        nbt.putString(STATE_NBT_KEY, this.machineState.asString());
        nbt.putBoolean(POWERED_NBT_KEY, this.redstonePowered);
        nbt.putBoolean(LOCKED_NBT_KEY, this.machineSeat.isLocked());
        nbt.putInt(SEQUENCE_TICKS_NBT_KEY, this.sequenceTicks);
        nbt.putBoolean(BAN_ON_EXECUTION_NBT_KEY, this.banOnExecution);
        nbt.putString(PUNISHMENT_MODE_NBT_KEY, this.punishmentMode.name());
        nbt.putBoolean(BROADCAST_NBT_KEY, this.broadcastExecution);
        nbt.putString(DISPLAY_NAME_NBT_KEY, this.getConfiguredName());
        nbt.putString(LAST_EXECUTION_NBT_KEY, this.getLastExecutionSummary());
        nbt.putString(CUSTOM_COMMAND_NBT_KEY, this.getCustomCommand());
        nbt.putInt(EXECUTION_COUNT_NBT_KEY, this.executionCount);
        nbt.putInt(EXECUTIONS_TODAY_NBT_KEY, this.executionsToday);
        nbt.putString(STATS_DATE_NBT_KEY, this.statsDate == null ? "" : this.statsDate);
        nbt.putBoolean(HEAD_DROP_NBT_KEY, this.headDropEnabled);
        nbt.putBoolean(EXECUTIONER_ENABLED_NBT_KEY, this.executionerEnabled);
        // The occupant key is written only when the seat is held; loading checks it with hasUUID.
        UUID occupantUuid = this.machineSeat.getOccupantUuid();
        if (occupantUuid != null) {
            nbt.putUUID(OCCUPANT_NBT_KEY, occupantUuid);
        }
    }

    @Override
    public void loadAdditional(CompoundTag nbt, HolderLookup.Provider registries) {
        super.loadAdditional(nbt, registries);
        // A missing state key loads as EMPTY.
        this.machineState = nbt.contains(STATE_NBT_KEY, Tag.TAG_STRING) ? GuillotineState.fromString(nbt.getString(STATE_NBT_KEY)) : GuillotineState.EMPTY;
        this.redstonePowered = nbt.getBoolean(POWERED_NBT_KEY);
        // Negative counts are clamped to 0, and previous is set equal to current so that no
        // interpolation jump follows a load or sync.
        this.sequenceTicks = Math.max(0, nbt.getInt(SEQUENCE_TICKS_NBT_KEY));
        this.previousSequenceTicks = this.sequenceTicks;
        this.banOnExecution = nbt.getBoolean(BAN_ON_EXECUTION_NBT_KEY);
        // Saves without a mode key derive the mode from the ban flag: PERMANENT_BAN if set,
        // otherwise NONE.
        this.punishmentMode = nbt.contains(PUNISHMENT_MODE_NBT_KEY, Tag.TAG_STRING) ? PunishmentMode.fromString(nbt.getString(PUNISHMENT_MODE_NBT_KEY)) : (this.banOnExecution ? PunishmentMode.PERMANENT_BAN : PunishmentMode.NONE);
        // These three toggles default to true when their key is missing; getBoolean alone would
        // give false.
        this.broadcastExecution = !nbt.contains(BROADCAST_NBT_KEY) || nbt.getBoolean(BROADCAST_NBT_KEY);
        this.displayName = nbt.getString(DISPLAY_NAME_NBT_KEY);
        this.lastExecutionSummary = nbt.getString(LAST_EXECUTION_NBT_KEY);
        this.customCommand = nbt.getString(CUSTOM_COMMAND_NBT_KEY);
        this.executionCount = Math.max(0, nbt.getInt(EXECUTION_COUNT_NBT_KEY));
        this.executionsToday = Math.max(0, nbt.getInt(EXECUTIONS_TODAY_NBT_KEY));
        this.statsDate = nbt.getString(STATS_DATE_NBT_KEY);
        this.headDropEnabled = !nbt.contains(HEAD_DROP_NBT_KEY) || nbt.getBoolean(HEAD_DROP_NBT_KEY);
        this.executionerEnabled = !nbt.contains(EXECUTIONER_ENABLED_NBT_KEY) || nbt.getBoolean(EXECUTIONER_ENABLED_NBT_KEY);
        // Applies a day rollover at load, so a count from an earlier day starts at 0.
        this.refreshDailyCounter();
        UUID occupantUuid = nbt.hasUUID(OCCUPANT_NBT_KEY) ? nbt.getUUID(OCCUPANT_NBT_KEY) : null;
        this.machineSeat.restore(occupantUuid, nbt.getBoolean(LOCKED_NBT_KEY));
        // OCCUPIED or LOCKED without an occupant falls back to EMPTY; running states are kept, so
        // a sequence in progress continues after loading.
        if (occupantUuid == null && (this.machineState == GuillotineState.OCCUPIED || this.machineState == GuillotineState.LOCKED)) {
            this.machineState = GuillotineState.EMPTY;
            this.sequenceTicks = 0;
            this.previousSequenceTicks = 0;
        }
    }

    /**
     * The update tag is the full save without id metadata, so clients receive every saved field,
     * including the occupant and the custom command.
     */
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        return this.saveWithoutMetadata(registries);
    }

    @Nullable
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    /**
     * Registers no GeckoLib animation controllers.
     */
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
    }

    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.animationCache;
    }
}
