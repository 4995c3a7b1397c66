/*
 * A siege catapult entity that players or NPC crews wind up, load with a single item of ammunition
 * and fire. Tension, payload, the release countdown and the tension at release are synced entity
 * data. Firing copies the payload and power into pending fields, zeroes tension and starts an
 * 18-tick release; the server tick launches a projectile entity partway through it. NPC aiming
 * simulates shots with the same speed formula used at launch to choose a tension, and the
 * crew-action methods decide when to load or ignite. The renderer-facing getters derive arm,
 * winch, crank and brake angles from tension and the countdown, and NBT and item-drop code keep
 * tension, payload and the NPC-load flags.
 */
package com.brirerio.mod.entity.catapult;

import com.brirerio.mod.catapult.CatapultAmmunition;
import com.brirerio.mod.catapult.CatapultAnchors;
import com.brirerio.mod.entity.machine.AbstractMedievalMachineEntity;
import com.brirerio.mod.item.MachineSpannerItem;
import com.brirerio.mod.machine.control.MachineControlSync;
import com.brirerio.mod.machine.core.MachineAimSolution;
import com.brirerio.mod.machine.core.MachineCombatTarget;
import com.brirerio.mod.machine.core.MachineCrewAction;
import com.brirerio.mod.machine.core.MachineCrewResourceAccess;
import com.brirerio.mod.machine.core.MachineCrewRole;
import com.brirerio.mod.machine.core.MachineCrewSupplyNeed;
import com.brirerio.mod.machine.core.MachineCrewWorkContext;
import com.brirerio.mod.machine.core.MachineTargetCategory;
import com.brirerio.mod.machine.core.MachineTargetProfile;
import com.brirerio.mod.registry.ModItems;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class CatapultEntity extends AbstractMedievalMachineEntity {
    public static final int MAX_HEALTH = 200;
    public static final float MIN_TENSION = 0.0F;
    public static final float MAX_TENSION = 100.0F;
    /**
     * Only the sign of a scroll is used, so each step moves tension by 2 and the full 0–100 range
     * takes 50 steps.
     */
    private static final float TENSION_PER_SCROLL = 2.0F;
    /**
     * The server launches the payload when this countdown reaches 10, which is 8 ticks in. That is
     * the same moment getArmAngleDegrees brings the arm down to -68 degrees.
     */
    private static final int RELEASE_TICKS = 18;
    /**
     * When setTension changes the value on the client, clientWindingTicks is reset to this, which
     * keeps the crank and brake animated for 8 ticks after the last change.
     */
    private static final int CLIENT_WINDING_HOLD_TICKS = 8;
    /**
     * Passed as the third argument of every supply need this catapult reports.
     */
    private static final int NPC_CATAPULT_AMMO_WORKING_STOCK = 16;

    /**
     * RELEASE_START_TENSION keeps the tension from the moment of firing, because fire zeroes
     * TENSION while the arm animation still has to swing from the old position.
     */
    private static final EntityDataAccessor<Float> TENSION = SynchedEntityData.defineId(CatapultEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<ItemStack> PAYLOAD = SynchedEntityData.defineId(CatapultEntity.class, EntityDataSerializers.ITEM_STACK);
    private static final EntityDataAccessor<Integer> RELEASE = SynchedEntityData.defineId(CatapultEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Float> RELEASE_START_TENSION = SynchedEntityData.defineId(CatapultEntity.class, EntityDataSerializers.FLOAT);

    /**
     * Set when an NPC crew loaded the payload, which blocks players from taking it.
     * npcVirtualPayload marks a free cobblestone load that is not handed back to the NPC when its
     * assignment is cleared.
     */
    private boolean npcLoadedPayload;
    private boolean npcVirtualPayload;
    private int clientWindingTicks;
    /**
     * Copied in fire and used in launchPendingPayload 8 ticks later; tension is already zero by
     * then, so the power has to be kept here.
     */
    private ItemStack pendingLaunchPayload = ItemStack.EMPTY;
    private float pendingLaunchPower;

    public CatapultEntity(EntityType<? extends CatapultEntity> type, Level world) {
        super(type, world);
    }

    @Override
    public boolean brireRio$supportsCrewRole(MachineCrewRole role) {
        return role == MachineCrewRole.OPERATOR
                || role == MachineCrewRole.LOADER
                || role == MachineCrewRole.MAINTENANCE;
    }

    @Override
    public MachineTargetProfile brireRio$getTargetProfile() {
        return MachineTargetProfile.of(
                MachineTargetCategory.FORTIFICATIONS,
                MachineTargetCategory.SIEGE_WEAPONS,
                MachineTargetCategory.LARGE_TARGETS,
                MachineTargetCategory.INFANTRY);
    }

    @Override
    public double brireRio$getNpcTargetingRange() {
        return calculateMaximumNpcRange(npcAimingProfile());
    }

    /**
     * Ranges and aims an empty catapult as if it held cobblestone.
     */
    private CatapultAmmunition.Profile npcAimingProfile() {
        ItemStack ammunition = getLoadedAmmunition().isEmpty()
                ? new ItemStack(Items.COBBLESTONE)
                : getLoadedAmmunition();
        return CatapultAmmunition.resolve(ammunition, level(), blockPosition());
    }

    /**
     * Simulates a full-tension shot, with speed 2.4 = 0.65 + 1.75 at tension 100, at a fixed 43
     * degrees. Each step moves, then applies drag, then subtracts gravity, for up to 220 steps or
     * until the shot is back at launch height. For example, with velocity multiplier 1, drag 0 and
     * gravity multiplier 1, vx ≈ 1.755 and vy ≈ 1.637. The shot drops below zero height at step 67
     * with x ≈ 117.6, so this returns about 119.6.
     */
    private static double calculateMaximumNpcRange(CatapultAmmunition.Profile profile) {
        double speed = 2.4D * profile.velocityMultiplier();
        double angle = Math.toRadians(43.0D);
        double vx = Math.cos(angle) * speed;
        double vy = Math.sin(angle) * speed;
        double x = 0.0D;
        double y = 0.0D;
        // Clamped at zero so that a drag above 1 stops the motion instead of reversing it.
        double drag = Math.max(0.0D, 1.0D - profile.drag());
        for (int tick = 0; tick < 220; tick++) {
            x += vx;
            y += vy;
            vx *= drag;
            vy = vy * drag - 0.05D * profile.gravityMultiplier();
            // The tick > 1 guard lets the first steps run even if a strong gravity dips y early.
            if (y <= 0.0D && tick > 1) {
                break;
            }
        }
        // Adds a 2-block margin and never reports less than 16 blocks.
        return Math.max(16.0D, x + 2.0D);
    }

    @Override
    public double brireRio$getNpcMinimumTargetingRange() {
        return 8.0D;
    }

    @Override
    public boolean brireRio$requiresDirectNpcLineOfSight() {
        return false;
    }

    @Override
    public double brireRio$getNpcImpactSafetyRadius(MachineCombatTarget target) {
        return 4.0D;
    }

    @Override
    public Vec3 brireRio$getNpcAimOrigin() {
        return getLaunchPosition();
    }

    @Override
    public MachineAimSolution brireRio$solveNpcAimAt(Vec3 aimPoint, long stableTargetKey, float spreadMultiplier) {
        if (aimPoint == null) {
            return MachineAimSolution.INVALID;
        }
        Vec3 origin = getLaunchPosition();
        Vec3 delta = aimPoint.subtract(origin);
        double horizontal = Math.hypot(delta.x, delta.z);
        // A target less than one block away horizontally has no usable arc.
        if (horizontal < 1.0D) {
            return MachineAimSolution.INVALID;
        }
        // Yaw 0 points toward -z and 90 toward +x, the same convention getLaunchDirection uses to
        // turn yaw back into a direction.
        float yaw = Mth.wrapDegrees((float) Math.toDegrees(Math.atan2(delta.x, -delta.z)));
        float bestTension = Float.NaN;
        double bestError = Double.POSITIVE_INFINITY;
        CatapultAmmunition.Profile profile = npcAimingProfile();
        for (float tension = MIN_TENSION + 5.0F; tension <= MAX_TENSION; tension += 0.1F) {
            // Same speed formula as launchPendingPayload; for example, tension 50 gives (0.65 +
            // 0.875) × multiplier = 1.525 × multiplier.
            double speed = (0.65D + (tension / MAX_TENSION) * 1.75D) * profile.velocityMultiplier();
            double angle = Math.toRadians(43.0D);
            double vx = Math.cos(angle) * speed;
            double vy = Math.sin(angle) * speed;
            double x = 0.0D;
            double y = 0.0D;
            double previousX = 0.0D;
            double previousY = 0.0D;
            // A candidate that decays under drag before reaching the target runs out its 220 steps
            // and records no error. Nothing stops the shot at ground level, so targets below the
            // launch point can still be matched.
            for (int tick = 0; tick < 220 && x <= horizontal + 3.0D; tick++) {
                previousX = x;
                previousY = y;
                x += vx;
                y += vy;
                if (x >= horizontal) {
                    double span = Math.max(1.0E-6D, x - previousX);
                    // Interpolates height inside the crossing step; for example, previousX 10, x
                    // 12 and horizontal 11 give lerp 0.5, which is the midpoint height.
                    double lerp = Mth.clamp((horizontal - previousX) / span, 0.0D, 1.0D);
                    double atTarget = previousY + (y - previousY) * lerp;
                    double error = Math.abs(atTarget - delta.y);
                    if (error < bestError) {
                        bestError = error;
                        bestTension = tension;
                    }
                    break;
                }
                // Drag and gravity are applied after the move, in the same order as
                // calculateMaximumNpcRange.
                double drag = Math.max(0.0D, 1.0D - profile.drag());
                vx *= drag;
                vy = vy * drag - 0.05D * profile.gravityMultiplier();
            }
        }
        // Accepted only if the best shot passes within 0.85 blocks vertically of the aim point.
        return bestError <= 0.85D && Float.isFinite(bestTension)
                ? new MachineAimSolution(yaw, bestTension, true)
                : MachineAimSolution.INVALID;
    }

    @Override
    public List<Vec3> brireRio$getNpcProjectilePath(MachineCombatTarget target, MachineAimSolution solution) {
        if (target == null || solution == null || !solution.valid()) {
            return List.of();
        }
        Vec3 origin = getLaunchPosition();
        double yaw = Math.toRadians(solution.yaw());
        double angle = Math.toRadians(43.0D);
        CatapultAmmunition.Profile profile = npcAimingProfile();
        double speed = (0.65D + (solution.pitch() / MAX_TENSION) * 1.75D) * profile.velocityMultiplier();
        Vec3 velocity = new Vec3(
                Math.sin(yaw) * Math.cos(angle) * speed,
                Math.sin(angle) * speed,
                -Math.cos(yaw) * Math.cos(angle) * speed);
        double targetHorizontal = Math.hypot(target.aimPoint().x - origin.x, target.aimPoint().z - origin.z);
        List<Vec3> path = new ArrayList<>();
        Vec3 pos = origin;
        path.add(pos);
        for (int tick = 0; tick < 160; tick++) {
            Vec3 next = pos.add(velocity);
            double travelledHorizontal = Math.hypot(next.x - origin.x, next.z - origin.z);
            if (travelledHorizontal >= targetHorizontal && travelledHorizontal > 1.0E-6D) {
                double previousHorizontal = Math.hypot(pos.x - origin.x, pos.z - origin.z);
                // Fraction of the last step needed to land exactly on the target's horizontal
                // distance, clamped to 0–1.
                double fraction = Math.max(0.0D, Math.min(1.0D, (targetHorizontal - previousHorizontal) / (travelledHorizontal - previousHorizontal)));
                path.add(pos.lerp(next, fraction));
                break;
            }
            pos = next;
            path.add(pos);
            double drag = Math.max(0.0D, 1.0D - profile.drag());
            velocity = velocity.scale(drag).add(0.0D, -0.05D * profile.gravityMultiplier(), 0.0D);
            if (pos.y < origin.y - 16.0D) {
                break;
            }
        }
        // Returned as an unmodifiable copy.
        return List.copyOf(path);
    }

    @Override
    public ItemStack brireRio$getNpcHeldVisual(Entity npc) {
        if (npc instanceof MachineCrewResourceAccess resources) {
            ItemStack preferred = resources.brireRio$getPreferredMachineAmmunition();
            if (!preferred.isEmpty() && CatapultAmmunition.isValid(preferred)) {
                return preferred.copyWithCount(1);
            }
        }
        return new ItemStack(Items.COBBLESTONE);
    }

    @Override
    public boolean brireRio$isNpcAimAligned(MachineAimSolution solution) {
        // Counts as aligned within 7 degrees of yaw and 5 units of tension (carried in pitch) of
        // the solution.
        return solution != null
                && solution.valid()
                && Math.abs(Mth.wrapDegrees(getYRot() - solution.yaw())) <= 7.0F
                && Math.abs(getTension() - solution.pitch()) <= 5.0F;
    }

    @Override
    public void brireRio$npcTick(Entity npc, float targetYaw, float targetPitch, float forward, float sideways) {
        if (!this.brireRio$isOperatedBy(npc.getUUID()) && !this.brireRio$claim(npc)) {
            return;
        }
        if (this.brireRio$isMobile()) {
            this.brireRio$move(npc.getUUID(), forward, sideways);
        }
        float yawDelta = Mth.wrapDegrees(targetYaw - this.getYRot());
        this.setYRot(this.getYRot() + Mth.clamp(yawDelta, -8.0F, 8.0F));
        float tensionDelta = targetPitch - this.getTension();
        this.setTension(this.getTension() + Mth.clamp(tensionDelta, -6.0F, 6.0F));
    }

    @Override
    public MachineCrewAction brireRio$getNpcCrewAction(Entity npc, MachineCrewRole role, MachineCrewWorkContext context) {
        if (role == MachineCrewRole.LOADER || role == MachineCrewRole.OPERATOR) {
            if (getReleaseTicks() > 0) {
                return MachineCrewAction.IDLE;
            }
            if (getLoadedAmmunition().isEmpty()) {
                if (npc instanceof MachineCrewResourceAccess resources) {
                    ItemStack preferred = resources.brireRio$getPreferredMachineAmmunition();
                    if (!preferred.isEmpty()
                            && CatapultAmmunition.isValid(preferred)
                            && !preferred.is(Items.COBBLESTONE)
                            && resources.brireRio$hasMachineResource(preferred.getItem(), 1)) {
                        return MachineCrewAction.LOAD;
                    }
                }
                if (context.mayUseVirtualStandardResources()) {
                    return MachineCrewAction.LOAD;
                }
            }
            if (role == MachineCrewRole.OPERATOR
                    && !getLoadedAmmunition().isEmpty()
                    && getTension() >= 5.0F) {
                return MachineCrewAction.IGNITE;
            }
        }
        return super.brireRio$getNpcCrewAction(npc, role, context);
    }

    @Override
    public List<MachineCrewSupplyNeed> brireRio$getNpcCrewSupplyNeeds(
            Entity npc,
            MachineCrewRole role,
            MachineCrewWorkContext context) {
        if (role != MachineCrewRole.LOADER && role != MachineCrewRole.OPERATOR) {
            return List.of();
        }
        if (!(npc instanceof MachineCrewResourceAccess resources)) {
            return List.of();
        }
        ItemStack preferred = resources.brireRio$getPreferredMachineAmmunition();
        if (preferred.isEmpty()
                || preferred.is(Items.COBBLESTONE)
                || !CatapultAmmunition.isValid(preferred)) {
            return List.of();
        }
        if (!getLoadedAmmunition().isEmpty()
                || resources.brireRio$countMachineResource(preferred.getItem()) >= 1) {
            return List.of();
        }
        return List.of(new MachineCrewSupplyNeed(preferred.getItem(), 1, NPC_CATAPULT_AMMO_WORKING_STOCK));
    }

    @Override
    public List<MachineCrewSupplyNeed> brireRio$getNpcCrewSupplyStockNeeds(
            Entity npc,
            MachineCrewRole role,
            MachineCrewWorkContext context) {
        if (role != MachineCrewRole.LOADER && role != MachineCrewRole.OPERATOR) {
            return List.of();
        }
        if (!(npc instanceof MachineCrewResourceAccess resources)) {
            return List.of();
        }
        ItemStack preferred = resources.brireRio$getPreferredMachineAmmunition();
        if (preferred.isEmpty()
                || preferred.is(Items.COBBLESTONE)
                || !CatapultAmmunition.isValid(preferred)) {
            return List.of();
        }
        return List.of(new MachineCrewSupplyNeed(preferred.getItem(), 1, NPC_CATAPULT_AMMO_WORKING_STOCK));
    }

    @Override
    public boolean brireRio$performNpcCrewAction(
            Entity npc,
            MachineCrewRole role,
            MachineCrewAction action,
            MachineCrewWorkContext context) {
        if (action == MachineCrewAction.LOAD
                && (role == MachineCrewRole.LOADER || role == MachineCrewRole.OPERATOR)) {
            if (!getLoadedAmmunition().isEmpty()) {
                return false;
            }
            if (npc instanceof MachineCrewResourceAccess resources) {
                ItemStack preferred = resources.brireRio$getPreferredMachineAmmunition();
                if (!preferred.isEmpty() && !preferred.is(Items.COBBLESTONE)
                        && CatapultAmmunition.isValid(preferred)
                        && resources.brireRio$consumeMachineResource(preferred.getItem(), 1)) {
                    setLoadedAmmunition(preferred.copyWithCount(1));
                    npcLoadedPayload = true;
                    npcVirtualPayload = false;
                    playSound(net.minecraft.sounds.SoundEvents.ITEM_PICKUP, 0.55F, 0.80F);
                    return true;
                }
            }
            if (!context.mayUseVirtualStandardResources()) {
                return false;
            }
            setLoadedAmmunition(new ItemStack(Items.COBBLESTONE));
            npcLoadedPayload = true;
            npcVirtualPayload = true;
            playSound(net.minecraft.sounds.SoundEvents.ITEM_PICKUP, 0.55F, 0.80F);
            return true;
        }
        if (action == MachineCrewAction.IGNITE && role == MachineCrewRole.OPERATOR) {
            if (getLoadedAmmunition().isEmpty() || getReleaseTicks() > 0 || getTension() < MIN_TENSION + 5.0F) {
                return false;
            }
            this.fire(npc.getUUID());
            return getReleaseTicks() > 0;
        }
        return super.brireRio$performNpcCrewAction(npc, role, action, context);
    }

    @Override
    protected void initMachineDataTracker(SynchedEntityData.Builder builder) {
        builder.define(TENSION, 0.0F);
        builder.define(PAYLOAD, ItemStack.EMPTY);
        builder.define(RELEASE, 0);
        builder.define(RELEASE_START_TENSION, 0.0F);
    }

    @Override
    protected void tickMachineServer(ServerLevel serverWorld) {
        if (getReleaseTicks() <= 0) {
            return;
        }
        int nextTicks = getReleaseTicks() - 1;
        setReleaseTicks(nextTicks);
        // The payload leaves the arm partway through the release swing.
        if (nextTicks == 10 && !pendingLaunchPayload.isEmpty()) {
            launchPendingPayload(serverWorld);
        }
    }

    @Override
    protected void tickMachineClient() {
        if (clientWindingTicks > 0) {
            clientWindingTicks--;
        }
    }

    /**
     * Checks are done in a fixed order: spanner dismantle, then sneak to toggle aiming control,
     * then nothing during a release, then loading ammunition, then iron repair, then the empty
     * hand. Only the server changes state; the client returns the matching success so that both
     * sides treat the click as used.
     */
    public InteractionResult interact(Player player, InteractionHand hand) {
        ItemStack held = player.getItemInHand(hand);
        if (MachineSpannerItem.tryDismantle(this, player, hand)) {
            return InteractionResult.sidedSuccess(level().isClientSide);
        }
        if (player.isShiftKeyDown()) {
            if (!level().isClientSide && player instanceof ServerPlayer serverPlayer) {
                if (isOperatedBy(player.getUUID())) {
                    releaseOperator(player.getUUID());
                    MachineControlSync.notifyStopped(serverPlayer, this);
                    player.displayClientMessage(Component.translatable("message.medieval-machinery.catapult.aiming_stopped"), true);
                } else if (tryClaimOperator(player.getUUID())) {
                    MachineControlSync.notifyStarted(serverPlayer, this);
                    player.displayClientMessage(Component.translatable("message.medieval-machinery.catapult.aiming_mode"), true);
                } else {
                    player.displayClientMessage(Component.translatable("message.medieval-machinery.catapult.in_use"), true);
                }
            }
            return InteractionResult.sidedSuccess(level().isClientSide);
        }
        if (getReleaseTicks() > 0) {
            return InteractionResult.sidedSuccess(level().isClientSide);
        }
        // Loads one item only, and only into an empty catapult; players in creative mode keep
        // their stack.
        if (CatapultAmmunition.isValid(held)) {
            if (!level().isClientSide) {
                if (getLoadedAmmunition().isEmpty()) {
                    setLoadedAmmunition(held.copyWithCount(1));
                    npcLoadedPayload = false;
                    npcVirtualPayload = false;
                    if (!player.getAbilities().instabuild) {
                        held.shrink(1);
                    }
                    playSound(net.minecraft.sounds.SoundEvents.ITEM_PICKUP, 0.5F, 0.8F);
                    player.displayClientMessage(Component.translatable("message.medieval-machinery.catapult.loaded_item", getLoadedAmmunition().getHoverName()), true);
                } else {
                    player.displayClientMessage(Component.translatable("message.medieval-machinery.catapult.already_loaded", getLoadedAmmunition().getHoverName()), true);
                }
            }
            return InteractionResult.sidedSuccess(level().isClientSide);
        }
        if (held.is(Items.IRON_INGOT)) {
            // At full health the click is used, but no ingot is spent.
            if (getHealth() >= MAX_HEALTH) {
                return InteractionResult.sidedSuccess(level().isClientSide);
            }
            if (!level().isClientSide) {
                repair(20);
                if (!player.getAbilities().instabuild) {
                    held.shrink(1);
                }
                playSound(net.minecraft.sounds.SoundEvents.IRON_GOLEM_REPAIR, 1.0F, 1.0F);
            }
            return InteractionResult.sidedSuccess(level().isClientSide);
        }
        // An empty hand takes out a player-loaded payload, or shows the tension when the catapult
        // is empty.
        if (held.isEmpty() && !level().isClientSide) {
            if (!getLoadedAmmunition().isEmpty() && npcLoadedPayload) {
                // Ammunition loaded by an NPC crew cannot be taken out by players.
                return InteractionResult.CONSUME;
            }
            if (!getLoadedAmmunition().isEmpty()) {
                ItemStack removed = getLoadedAmmunition().copy();
                // Named before the inventory takes the stack (which leaves it empty).
                Component removedName = removed.getHoverName();
                setLoadedAmmunition(ItemStack.EMPTY);
                // If the inventory has no room, the removed item is dropped at the player instead.
                if (!player.getInventory().add(removed)) {
                    player.drop(removed, false);
                }
                playSound(net.minecraft.sounds.SoundEvents.ITEM_PICKUP, 0.5F, 1.15F);
                player.displayClientMessage(Component.translatable("message.medieval-machinery.catapult.unloaded", removedName), true);
            } else {
                player.displayClientMessage(Component.translatable("message.medieval-machinery.catapult.status_empty", Math.round(getTension())), true);
            }
            return InteractionResult.CONSUME;
        }
        return InteractionResult.PASS;
    }

    /**
     * Ignored for anyone but the operator, during a release, or for non-finite input. A click
     * plays when tension crosses a multiple of 10: for example, 18→20 clicks but 20→22 does not.
     * Its pitch rises from 0.75 at tension 0 to 1.15 at 100.
     */
    public void adjustTension(UUID operator, float scrollDirection) {
        if (!isOperatedBy(operator) || getReleaseTicks() > 0 || !Float.isFinite(scrollDirection)) {
            return;
        }
        float old = getTension();
        setTension(old + Math.signum(scrollDirection) * TENSION_PER_SCROLL);
        if ((int) (old / 10.0F) != (int) (getTension() / 10.0F)) {
            playSound(net.minecraft.sounds.SoundEvents.TRIPWIRE_CLICK_ON, 0.45F, 0.75F + (getTension() / 250.0F));
        }
    }

    /**
     * Runs only on the server for the current operator. Messages go only to a player operator,
     * since an NPC's UUID finds no player. It needs a payload and tension of at least 5. Power is
     * tension/100; for example, 60 gives launch speed (0.65 + 1.05) × multiplier = 1.7 ×
     * multiplier. The loaded ammunition stays in place until launchPendingPayload clears it.
     */
    public void fire(UUID operator) {
        if (!isOperatedBy(operator) || getReleaseTicks() > 0) {
            return;
        }
        if (!(level() instanceof ServerLevel serverWorld)) {
            return;
        }
        var foundPlayer = serverWorld.getPlayerByUUID(operator);
        ServerPlayer player = foundPlayer instanceof ServerPlayer serverPlayer ? serverPlayer : null;
        if (getLoadedAmmunition().isEmpty()) {
            if (player != null) {
                player.displayClientMessage(Component.translatable("message.medieval-machinery.catapult.fire_no_ammunition"), true);
            }
            return;
        }
        if (getTension() < MIN_TENSION + 5.0F) {
            if (player != null) {
                player.displayClientMessage(Component.translatable("message.medieval-machinery.catapult.fire_not_tensioned"), true);
            }
            return;
        }
        pendingLaunchPower = getTension() / MAX_TENSION;
        pendingLaunchPayload = getLoadedAmmunition().copyWithCount(1);
        entityData.set(RELEASE_START_TENSION, getTension());
        setReleaseTicks(RELEASE_TICKS);
        setTension(MIN_TENSION);
        playSound(net.minecraft.sounds.SoundEvents.IRON_GOLEM_ATTACK, 1.2F, 0.65F);
        serverWorld.sendParticles(new net.minecraft.core.particles.BlockParticleOption(net.minecraft.core.particles.ParticleTypes.BLOCK, net.minecraft.world.level.block.Blocks.DIRT.defaultBlockState()),
                getX(), getY() + 0.20D, getZ(), 24, 0.9D, 0.15D, 0.9D, 0.08D);
    }

    /**
     * Clears the pending and loaded payload and the NPC flags, then spawns the projectile. The
     * direction uses the yaw at launch time, 8 ticks after firing, and the ammunition profile is
     * resolved from the actual payload.
     */
    private void launchPendingPayload(ServerLevel serverWorld) {
        ItemStack payload = pendingLaunchPayload.copyWithCount(1);
        pendingLaunchPayload = ItemStack.EMPTY;
        setLoadedAmmunition(ItemStack.EMPTY);
        npcLoadedPayload = false;
        npcVirtualPayload = false;
        Vec3 direction = getLaunchDirection();
        Vec3 origin = getLaunchPosition();
        CatapultAmmunition.Profile profile = CatapultAmmunition.resolve(payload, serverWorld, blockPosition());
        CatapultStoneEntity stone = new CatapultStoneEntity(serverWorld, origin.x, origin.y, origin.z, payload);
        stone.setOwner(this);
        stone.setDeltaMovement(direction.scale((0.65D + pendingLaunchPower * 1.75D) * profile.velocityMultiplier()));
        serverWorld.addFreshEntity(stone);
        pendingLaunchPower = 0.0F;
    }

    /**
     * Unit vector at a fixed 43 degrees elevation; yaw 0 gives -z and yaw 90 gives +x.
     */
    public Vec3 getLaunchDirection() {
        double yaw = Math.toRadians(getYRot());
        double pitch = Math.toRadians(43.0D);
        double horizontal = Math.cos(pitch);
        return new Vec3(Math.sin(yaw) * horizontal, Math.sin(pitch), -Math.cos(yaw) * horizontal).normalize();
    }

    public Vec3 getLaunchPosition() {
        return CatapultAnchors.launchWorld(this);
    }

    public float getTension() {
        return entityData.get(TENSION);
    }

    /**
     * Non-finite values are ignored, and others are clamped to 0–100. A change made on the client
     * outside a release restarts the winding timer.
     */
    public void setTension(float value) {
        if (!Float.isFinite(value)) {
            return;
        }
        float clamped = Mth.clamp(value, MIN_TENSION, MAX_TENSION);
        if (level().isClientSide && getReleaseTicks() <= 0 && Math.abs(clamped - getTension()) > 0.001F) {
            clientWindingTicks = CLIENT_WINDING_HOLD_TICKS;
        }
        entityData.set(TENSION, clamped);
    }

    /**
     * True while a release runs, or while the client winding timer is still counting down.
     */
    public boolean isWinchActive() {
        return getReleaseTicks() > 0 || clientWindingTicks > 0;
    }

    public float getReleaseStartTension() {
        return entityData.get(RELEASE_START_TENSION);
    }

    @Override
    public boolean brireRio$canPlayerTakeMachineSlot(int slot) {
        return !npcLoadedPayload;
    }

    @Override
    public void brireRio$onNpcAssignmentCleared(Entity npc) {
        if (!pendingLaunchPayload.isEmpty()) {
            return;
        }
        if (npcLoadedPayload && !getLoadedAmmunition().isEmpty()) {
            if (!npcVirtualPayload && npc instanceof MachineCrewResourceAccess resources) {
                ItemStack payload = getLoadedAmmunition();
                int stored = resources.brireRio$storeMachineResource(payload.getItem(), 1);
                if (stored < 1) {
                    npc.spawnAtLocation(payload.copyWithCount(1));
                }
            }
            setLoadedAmmunition(ItemStack.EMPTY);
        }
        npcLoadedPayload = false;
        npcVirtualPayload = false;
    }

    public ItemStack getLoadedAmmunition() {
        return entityData.get(PAYLOAD);
    }

    public void setLoadedAmmunition(ItemStack stack) {
        // Stores at most one item: a count of 1, or 0 for an empty stack.
        entityData.set(PAYLOAD, stack.copyWithCount(stack.isEmpty() ? 0 : 1));
    }

    public boolean hasLoadedAmmunition() {
        return !getLoadedAmmunition().isEmpty();
    }

    public int getReleaseTicks() {
        return entityData.get(RELEASE);
    }

    private void setReleaseTicks(int value) {
        // Negative values are stored as 0.
        entityData.set(RELEASE, Math.max(0, value));
    }

    /**
     * At rest the angle runs from -68 degrees at tension 0 to 0 at tension 100; tension 50 gives
     * -34. During a release, elapsed = 18 − remaining + tickDelta. In ticks 0–8 the arm swings
     * from its start angle to -68, in 8–12 it rebounds to -61, and in 12–18 it settles back to
     * -68.
     */
    public float getArmAngleDegrees(float tickDelta) {
        if (getReleaseTicks() <= 0) {
            return Mth.lerp(getTension() / MAX_TENSION, -68.0F, 0.0F);
        }
        float elapsed = (RELEASE_TICKS - getReleaseTicks()) + tickDelta;
        float startAngle = Mth.lerp(getReleaseStartTension() / MAX_TENSION, -68.0F, 0.0F);
        if (elapsed < 8.0F) {
            return Mth.lerp(elapsed / 8.0F, startAngle, -68.0F);
        }
        if (elapsed < 12.0F) {
            return Mth.lerp((elapsed - 8.0F) / 4.0F, -68.0F, -61.0F);
        }
        return Mth.lerp(Mth.clamp((elapsed - 12.0F) / 6.0F, 0.0F, 1.0F), -61.0F, -68.0F);
    }

    public float getPhysicalArmAngleDegrees(float tickDelta) {
        return getArmAngleDegrees(tickDelta);
    }

    public float getRuntimeArmRotationDegrees(float tickDelta) {
        // The same angle with the sign flipped, for the renderer's rotation direction.
        return -getArmAngleDegrees(tickDelta);
    }

    public float getWinchRotationDegrees(float tickDelta) {
        // 3.6 degrees per tension unit, so full tension is one full turn of 360 degrees. During a
        // release the winch unwinds linearly to 0 over the first 8 ticks.
        if (getReleaseTicks() <= 0) {
            return getTension() * 3.6F;
        }
        float elapsed = (RELEASE_TICKS - getReleaseTicks()) + tickDelta;
        float release = Mth.clamp(elapsed / 8.0F, 0.0F, 1.0F);
        return getReleaseStartTension() * 3.6F * (1.0F - release);
    }

    public float getCrankAngleDegrees(float tickDelta) {
        // Fixed at 30 degrees during a release. While winding it shrinks with the remaining timer;
        // for example, 4 of 8 ticks left gives 15 degrees.
        if (getReleaseTicks() > 0) {
            return 30.0F;
        }
        if (clientWindingTicks <= 0) {
            return 0.0F;
        }
        return 30.0F * Mth.clamp(clientWindingTicks / (float) CLIENT_WINDING_HOLD_TICKS, 0.0F, 1.0F);
    }

    public float getBrakeAngleDegrees(float tickDelta) {
        return isWinchActive() ? 24.0F : 0.0F;
    }

    @Override
    public void loadFromItem(CompoundTag nbt) {
        super.loadFromItem(nbt);
        if (nbt.contains("CatapultPayload", 10)) {
            setLoadedAmmunition(ItemStack.parseOptional(level().registryAccess(), nbt.getCompound("CatapultPayload")));
        }
        if (nbt.contains("CatapultTension")) {
            setTension(nbt.getFloat("CatapultTension"));
        }
    }

    @Override
    protected ItemStack createDroppedStack() {
        ItemStack stack = new ItemStack(ModItems.CATAPULT);
        if (getHealth() != MAX_HEALTH || !getLoadedAmmunition().isEmpty() || getTension() > MIN_TENSION + 0.001F) {
            CompoundTag nbt = new CompoundTag();
            if (getHealth() != MAX_HEALTH) {
                nbt.putInt("Health", getHealth());
            }
            if (!getLoadedAmmunition().isEmpty()) {
                nbt.put("CatapultPayload", getLoadedAmmunition().save(level().registryAccess()));
            }
            if (getTension() > MIN_TENSION + 0.001F) {
                nbt.putFloat("CatapultTension", getTension());
            }
            CustomData.set(DataComponents.CUSTOM_DATA, stack, nbt);
        }
        return stack;
    }

    @Override
    protected void applyAimTarget(float absoluteYaw, float pitch) {
    }

    @Override
    protected float getDriveDirectionSign() {
        return -1.0F;
    }

    @Override
    protected float getSteeringSpeed() {
        return 0.45F;
    }

    @Override
    protected void readMachineNbt(CompoundTag nbt) {
        setTension(nbt.getFloat("CatapultTension"));
        if (nbt.contains("CatapultPayload", 10)) {
            setLoadedAmmunition(ItemStack.parseOptional(level().registryAccess(), nbt.getCompound("CatapultPayload")));
        } else if (nbt.getInt("Cobblestone") > 0) {
            setLoadedAmmunition(new ItemStack(Items.COBBLESTONE));
        }
        npcLoadedPayload = nbt.getBoolean("NpcLoadedPayload");
        npcVirtualPayload = nbt.getBoolean("NpcVirtualPayload");
        setReleaseTicks(nbt.getInt("ReleaseTicks"));
        entityData.set(RELEASE_START_TENSION, nbt.getFloat("ReleaseStartTension"));
    }

    @Override
    protected void writeMachineNbt(CompoundTag nbt) {
        nbt.putFloat("CatapultTension", getTension());
        if (!getLoadedAmmunition().isEmpty()) {
            nbt.put("CatapultPayload", getLoadedAmmunition().save(level().registryAccess()));
        }
        if (npcLoadedPayload) {
            nbt.putBoolean("NpcLoadedPayload", true);
        }
        if (npcVirtualPayload) {
            nbt.putBoolean("NpcVirtualPayload", true);
        }
        nbt.putInt("ReleaseTicks", getReleaseTicks());
        nbt.putFloat("ReleaseStartTension", getReleaseStartTension());
    }

    @Override
    public double brireRio$operatorRearDistance() {
        return -2.85D;
    }

    @Override
    public double brireRio$operatorSideOffset() {
        return -0.75D;
    }

    @Override
    protected double getOperatorRearOffset() {
        return brireRio$operatorRearDistance();
    }

    @Override
    protected double getOperatorSideOffset() {
        return brireRio$operatorSideOffset();
    }

    @Override
    protected double getOperatorHeightOffset() {
        return 0.10D;
    }

    @Override
    protected float getOperatorBodyYawOffset() {
        return 180.0F;
    }

    @Override
    public float brireRio$getNpcFiringLookYaw(MachineAimSolution solution) {
        return solution != null && solution.valid()
                ? Mth.wrapDegrees(solution.yaw() + 180.0F)
                : this.brireRio$operatorLookYaw();
    }
}
