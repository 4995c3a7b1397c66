/*
 * Implements a crewed, aimable cannon entity that holds one gunpowder and one cannonball, burns a
 * fuse, fires a projectile and recoils. Players load it by hand or through a two-slot container
 * menu and light it with flint and steel, while NPC crew choose LOAD or IGNITE actions, turn the
 * gun and aim with a drag-aware ballistic solver. The powder, ammunition, fuse, recoil and barrel
 * pitch are synced entity data, so server ticks and client rendering read the same values. Four
 * private flags record whether each loaded item came from an NPC and whether it was virtual, which
 * controls what players may take out and what is refunded when the crew leaves. A shot needs
 * gunpowder in slot 0 and a cannonball in slot 1, then a full fuse countdown, and only then does
 * it spawn the projectile and empty both slots.
 */
package com.brirerio.mod.entity.cannon;

import com.brirerio.mod.entity.machine.AbstractMedievalMachineEntity;
import com.brirerio.mod.item.MachineSpannerItem;
import com.brirerio.mod.machine.cannon.CannonBallistics;
import com.brirerio.mod.machine.core.MachineAimSolution;
import com.brirerio.mod.machine.core.MachineCombatTarget;
import com.brirerio.mod.machine.core.MachineCrewAction;
import com.brirerio.mod.machine.core.MachineCrewResourceAccess;
import com.brirerio.mod.machine.core.MachineCrewRole;
import com.brirerio.mod.machine.core.MachineCrewSupplyNeed;
import com.brirerio.mod.machine.core.MachineCrewWorkContext;
import com.brirerio.mod.machine.core.MachineTargetCategory;
import com.brirerio.mod.machine.core.MachineTargetProfile;
import com.brirerio.mod.platform.LoaderHooks;
import com.brirerio.mod.registry.ModItems;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public abstract class AbstractCannonEntity extends AbstractMedievalMachineEntity implements Container, CannonMenuAccess {
    /**
     * Provenance flags for the two slots: the "Loaded" pair marks items an NPC put in, the
     * "Virtual" pair marks items created without taking stock from a stockpile; fire, setItem and
     * assignment clearing reset them.
     */
    private boolean npcLoadedPowder;
    private boolean npcLoadedAmmunition;
    private boolean npcVirtualPowder;
    private boolean npcVirtualAmmunition;

    /**
     * Health cap used for iron repairs and for deciding whether a dropped item must carry a Health
     * tag.
     */
    public static final int MAX_HEALTH = 200;
    /**
     * The fuse burns this many server ticks; tickIgnition fires when the counter reaches zero.
     */
    private static final int IGNITION_DURATION_TICKS = 30;
    private static final int RECOIL_DURATION_TICKS = 12;
    /**
     * Working-stock amounts passed with supply requests for the preferred specialty round and for
     * gunpowder.
     */
    private static final int NPC_CANNONBALL_WORKING_STOCK = 16;
    private static final int NPC_GUNPOWDER_WORKING_STOCK = 16;

    /**
     * Barrel pitch limits in degrees; setBarrelPitch, clampAimPitch and the aim solver all clamp
     * to the 0 to 70 range through the overridable getters.
     */
    public static final float MIN_PITCH = 0.0F;
    public static final float MAX_PITCH = 70.0F;
    public static final float MAX_YAW_OFFSET = 45.0F;
    private static final float DEFAULT_BARREL_PITCH = 12.0F;

    /**
     * Synced slot contents; every setter stores a copy so callers never share the stack held by
     * the entity data.
     */
    private static final EntityDataAccessor<ItemStack> POWDER =
            SynchedEntityData.defineId(AbstractCannonEntity.class, EntityDataSerializers.ITEM_STACK);
    private static final EntityDataAccessor<ItemStack> AMMUNITION =
            SynchedEntityData.defineId(AbstractCannonEntity.class, EntityDataSerializers.ITEM_STACK);
    /**
     * Remaining fuse ticks; a value above zero means the cannon is ignited.
     */
    private static final EntityDataAccessor<Integer> IGNITION_TICKS =
            SynchedEntityData.defineId(AbstractCannonEntity.class, EntityDataSerializers.INT);
    /**
     * Recoil countdown started at 12 on firing and read by getRecoilOffset for the barrel kick.
     */
    private static final EntityDataAccessor<Integer> RECOIL_TICKS =
            SynchedEntityData.defineId(AbstractCannonEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Float> BARREL_PITCH =
            SynchedEntityData.defineId(AbstractCannonEntity.class, EntityDataSerializers.FLOAT);

    protected AbstractCannonEntity(EntityType<? extends AbstractCannonEntity> type, Level world) {
        super(type, world);
    }

    @Override
    public MachineTargetProfile brireRio$getTargetProfile() {
        return MachineTargetProfile.of(MachineTargetCategory.SIEGE_WEAPONS, MachineTargetCategory.FORTIFICATIONS, MachineTargetCategory.LARGE_TARGETS, MachineTargetCategory.INFANTRY, MachineTargetCategory.CAVALRY);
    }

    /**
     * Uses the loaded round's maximum range, or a stone round's range when empty, but never less
     * than 16 blocks.
     */
    @Override
    public double brireRio$getNpcTargetingRange() {
        Item ammo = getAmmunition().isEmpty() ? ModItems.STONE_CANNONBALL : getAmmunition().getItem();
        return Math.max(16.0D, CannonBallistics.maximumRange(ammo));
    }

    /**
     * Closest distance NPCs will engage, larger for rounds treated as more dangerous near the gun:
     * 10 for TNT, 7 for iron types, 6 otherwise.
     */
    @Override
    public double brireRio$getNpcMinimumTargetingRange() {
        Item ammo = getAmmunition().isEmpty() ? ModItems.STONE_CANNONBALL : getAmmunition().getItem();
        if (ammo == ModItems.TNT_CANNONBALL) return 10.0D;
        if (ammo == ModItems.IRON_CANNONBALL || ammo == ModItems.HEAVY_IRON_CANNONBALL) return 7.0D;
        return 6.0D;
    }

    /**
     * Radius around the impact point used for NPC safety checks, scaled the same way as the
     * minimum range by round type.
     */
    @Override
    public double brireRio$getNpcImpactSafetyRadius(MachineCombatTarget target) {
        Item ammo = getAmmunition().isEmpty() ? ModItems.STONE_CANNONBALL : getAmmunition().getItem();
        if (ammo == ModItems.TNT_CANNONBALL) return 5.5D;
        if (ammo == ModItems.IRON_CANNONBALL || ammo == ModItems.HEAVY_IRON_CANNONBALL) return 4.5D;
        return 3.5D;
    }

    @Override
    public boolean brireRio$requiresDirectNpcLineOfSight() {
        // Artillery may fire at targets hidden behind terrain using an arcing shot.
        return false;
    }

    /**
     * Negative values favour a category; TNT and heavy iron favour fortifications most (-12),
     * plain iron favours siege weapons (-5), and stone only nudges toward infantry (-3).
     */
    @Override
    public double brireRio$getNpcTargetCategoryBias(MachineTargetCategory category) {
        Item ammo = getAmmunition().isEmpty() ? ModItems.STONE_CANNONBALL : getAmmunition().getItem();
        if (ammo == ModItems.TNT_CANNONBALL || ammo == ModItems.HEAVY_IRON_CANNONBALL) {
            return switch (category) {
                case FORTIFICATIONS -> -12.0D;
                case SIEGE_WEAPONS -> -7.0D;
                case LARGE_TARGETS -> -3.0D;
                default -> 0.0D;
            };
        }
        if (ammo == ModItems.IRON_CANNONBALL) {
            return switch (category) {
                case FORTIFICATIONS -> -3.0D;
                case SIEGE_WEAPONS -> -5.0D;
                case LARGE_TARGETS -> -4.0D;
                default -> 0.0D;
            };
        }
        return category == MachineTargetCategory.INFANTRY ? -3.0D : 0.0D;
    }

    @Override
    public Vec3 brireRio$getNpcAimOrigin() {
        return getMuzzlePosition();
    }

    @Override
    public MachineAimSolution brireRio$solveNpcAim(LivingEntity target, float spreadMultiplier) {
        // Aims at 52 percent of the target's height, and folds the UUID halves into one long key
        // so the same target always gets the same aim error from this cannon.
        if (target == null || !target.isAlive()) return MachineAimSolution.INVALID;
        UUID id = target.getUUID();
        return brireRio$solveNpcAimAt(target.position().add(0.0D, target.getBbHeight() * 0.52D, 0.0D),
                id.getMostSignificantBits() ^ id.getLeastSignificantBits(), spreadMultiplier);
    }

    @Override
    public MachineAimSolution brireRio$solveNpcAimAt(Vec3 aimPoint, long stableTargetKey, float spreadMultiplier) {
        // Fewer than 0.25 blocks of horizontal distance leaves no usable yaw, so targets nearly
        // straight above or below the muzzle are rejected.
        if (aimPoint == null) return MachineAimSolution.INVALID;
        Vec3 origin = getMuzzlePosition();
        Vec3 delta = aimPoint.subtract(origin);
        double horizontal = Math.sqrt(delta.x * delta.x + delta.z * delta.z);
        if (horizontal < 0.25D) return MachineAimSolution.INVALID;

        // Yaw follows the game's convention where forward is (-sin yaw, cos yaw), hence atan2 of
        // -x over z.
        float yaw = Mth.wrapDegrees((float) Math.toDegrees(Math.atan2(-delta.x, delta.z)));
        // The error is deterministic per cannon and target pair: a 10-bit field is mapped to
        // -1..1, since 0/511.5 - 1 = -1 and 1023/511.5 - 1 = 1.
        long aimSeed = getUUID().getLeastSignificantBits() ^ stableTargetKey;
        float normalizedYawError = ((aimSeed >>> 8) & 1023L) / 511.5F - 1.0F;
        float normalizedPitchError = ((aimSeed >>> 20) & 1023L) / 511.5F - 1.0F;
        // With the spread clamped to 0.25..2, the yaw error stays within ±1.5 degrees and the
        // later pitch error within ±0.9 degrees.
        float spread = Mth.clamp(spreadMultiplier, 0.25F, 2.0F);
        yaw = Mth.wrapDegrees(yaw + normalizedYawError * 0.75F * spread);

        Item ammo = getAmmunition().isEmpty() ? ModItems.STONE_CANNONBALL : getAmmunition().getItem();
        double launchSpeed = CannonBallistics.launchSpeed(ammo);
        // Prefer the lowest drag-consistent arc; fall back to the full pitch range only if no low arc fits.
        float lowMaximum = Math.min(40.0F, getMaximumBarrelPitch());
        float pitch = solveDragConsistentPitch(horizontal, delta.y, launchSpeed, getMinimumBarrelPitch(), lowMaximum);
        if (!Float.isFinite(pitch)) {
            pitch = solveDragConsistentPitch(horizontal, delta.y, launchSpeed, getMinimumBarrelPitch(), getMaximumBarrelPitch());
        }
        // No pitch in the full range hits within tolerance, so the target is out of reach for this
        // round.
        if (!Float.isFinite(pitch)) return MachineAimSolution.INVALID;
        pitch += normalizedPitchError * 0.45F * spread;
        // The pitch jitter can push past a limit, so the final value is clamped back into the
        // barrel range.
        return new MachineAimSolution(yaw, Mth.clamp(pitch, getMinimumBarrelPitch(), getMaximumBarrelPitch()), true);
    }

    /**
     * Convenience overload that first computes the normal low-arc solution and then looks for a
     * lofted one.
     */
    public MachineAimSolution brireRio$solveNpcHighArc(MachineCombatTarget target, float spreadMultiplier) {
        return brireRio$solveNpcHighArc(target, brireRio$solveNpcAim(target, spreadMultiplier));
    }

    /**
     * Searches only from at least 45 degrees, and at least 7 degrees above the low arc, with a
     * stricter 1-block tolerance, so the result is a distinct steep shot; yaw is reused from the
     * normal solution.
     */
    public MachineAimSolution brireRio$solveNpcHighArc(MachineCombatTarget target, MachineAimSolution normal) {
        if (target == null || target.aimPoint() == null || normal == null || !normal.valid()) {
            return MachineAimSolution.INVALID;
        }
        Vec3 origin = getMuzzlePosition();
        Vec3 delta = target.aimPoint().subtract(origin);
        double horizontal = Math.hypot(delta.x, delta.z);
        Item ammo = getAmmunition().isEmpty() ? ModItems.STONE_CANNONBALL : getAmmunition().getItem();
        float pitch = solveDragConsistentPitch(horizontal, delta.y, CannonBallistics.launchSpeed(ammo),
                Math.max(45.0F, normal.pitch() + 7.0F), getMaximumBarrelPitch(), 1.0D);
        if (!Float.isFinite(pitch)) return MachineAimSolution.INVALID;
        return new MachineAimSolution(normal.yaw(), pitch, true);
    }

    /**
     * Low-arc default that accepts a candidate whose predicted height is within 2.25 blocks of the
     * target.
     */
    private static float solveDragConsistentPitch(double targetHorizontal, double targetY, double speed,
                                                  float minPitch, float maxPitch) {
        return solveDragConsistentPitch(targetHorizontal, targetY, speed, minPitch, maxPitch, 2.25D);
    }

    /**
     * Brute-force pitch search in 0.2 degree steps, simulating a projectile that moves by its
     * velocity, then multiplies velocity by 0.99 and subtracts 0.05 vertically each tick; returns
     * the candidate with the smallest height error at the target distance, or NaN if none beats
     * maxError.
     */
    private static float solveDragConsistentPitch(double targetHorizontal, double targetY, double speed,
                                                  float minPitch, float maxPitch, double maxError) {
        final double drag = 0.99D;
        final double oneMinusDrag = 1.0D - drag;
        final double gravityPerTick = 0.05D;
        // Vertical speed settles toward this value, 0.05 / 0.01 = 5 blocks per tick downward,
        // which lets height be written in closed form.
        final double terminalVerticalVelocity = gravityPerTick / oneMinusDrag;
        final double logDrag = Math.log(drag);
        float bestPitch = Float.NaN;
        double bestError = Double.POSITIVE_INFINITY;

        // Steps upward from minPitch, so when two pitches tie on error the lower one is kept; the
        // small slack makes sure maxPitch itself is tried despite float rounding.
        for (float candidate = minPitch; candidate <= maxPitch + 0.001F; candidate += 0.2F) {
            double pitchRadians = Math.toRadians(candidate);
            double horizontalSpeed = speed * Math.cos(pitchRadians);
            if (horizontalSpeed <= 0.0D) continue;

            // After n ticks horizontal distance is v(1 - 0.99^n)/0.01, which never exceeds 100v; a
            // ratio of 1 or more means the target is beyond that limit.
            double horizontalRatio = oneMinusDrag * targetHorizontal / horizontalSpeed;
            if (horizontalRatio <= 0.0D || horizontalRatio >= 1.0D) continue;
            // Solving the distance formula for n gives n = ln(1 - ratio)/ln 0.99; for speed 2,
            // pitch 0 and 100 blocks the ratio is 0.5 and n is about 68.97.
            double fractionalTicks = Math.log1p(-horizontalRatio) / logDrag;
            // Rounds up to the first whole tick at or past the target, 69 in the example; the tiny
            // epsilon keeps an exact integer from rounding up one tick too far.
            int crossingTick = Math.max(1, (int) Math.ceil(fractionalTicks - 1.0E-10D));
            // Flights longer than 180 ticks are skipped.
            if (crossingTick > 180) continue;

            double dragBefore = Math.pow(drag, crossingTick - 1);
            double dragAt = dragBefore * drag;
            double xBefore = horizontalSpeed * (1.0D - dragBefore) / oneMinusDrag;
            double xAt = horizontalSpeed * (1.0D - dragAt) / oneMinusDrag;

            double verticalSpeed = speed * Math.sin(pitchRadians);
            double verticalInitial = verticalSpeed + terminalVerticalVelocity;
            // Height after n ticks is (vy + 5)(1 - 0.99^n)/0.01 - 5n, the summed velocities of the
            // drag-then-gravity update, evaluated one tick before and at the crossing tick.
            double yBefore = verticalInitial * (1.0D - dragBefore) / oneMinusDrag
                    - terminalVerticalVelocity * (crossingTick - 1);
            double yAt = verticalInitial * (1.0D - dragAt) / oneMinusDrag
                    - terminalVerticalVelocity * crossingTick;

            // Interpolates height linearly between the two ticks by how far the target distance
            // lies between their horizontal positions.
            double t = Mth.clamp((targetHorizontal - xBefore) / Math.max(1.0E-6D, xAt - xBefore), 0.0D, 1.0D);
            double predictedY = yBefore + (yAt - yBefore) * t;
            double error = Math.abs(predictedY - targetY);
            if (error < bestError) {
                bestError = error;
                bestPitch = candidate;
            }
        }
        return bestError <= maxError ? bestPitch : Float.NaN;
    }

    @Override
    public List<Vec3> brireRio$getNpcProjectilePath(MachineCombatTarget target, MachineAimSolution solution) {
        if (target == null || target.aimPoint() == null || solution == null || !solution.valid()) {
            return List.of();
        }
        Vec3 origin = getMuzzlePosition();
        Item ammo = getAmmunition().isEmpty() ? ModItems.STONE_CANNONBALL : getAmmunition().getItem();
        double speed = CannonBallistics.launchSpeed(ammo);
        double yaw = Math.toRadians(solution.yaw());
        double pitch = Math.toRadians(solution.pitch());
        double horizontal = Math.cos(pitch);
        // Launch velocity points along the solution's yaw and pitch, matching getBarrelDirection,
        // scaled by the round's launch speed.
        Vec3 velocity = new Vec3(-Math.sin(yaw) * horizontal, Math.sin(pitch), Math.cos(yaw) * horizontal).scale(speed);
        double targetHorizontal = Math.hypot(target.aimPoint().x - origin.x, target.aimPoint().z - origin.z);
        ArrayList<Vec3> points = new ArrayList<>();
        Vec3 pos = origin;
        points.add(pos);
        for (int tick = 0; tick < 160; tick++) {
            Vec3 next = pos.add(velocity);
            double travelledHorizontal = Math.hypot(next.x - origin.x, next.z - origin.z);
            // The last segment is cut at the target distance so the final point lies on the
            // target's ring rather than past it.
            if (travelledHorizontal >= targetHorizontal && travelledHorizontal > 1.0E-6D) {
                double previousHorizontal = Math.hypot(pos.x - origin.x, pos.z - origin.z);
                double fraction = Mth.clamp((targetHorizontal - previousHorizontal) / Math.max(1.0E-6D, travelledHorizontal - previousHorizontal), 0.0D, 1.0D);
                points.add(pos.lerp(next, fraction));
                break;
            }
            pos = next;
            points.add(pos);
            // Position moves first and velocity is then damped and pulled down, the same order the
            // closed-form solver assumes.
            velocity = velocity.multiply(0.99D, 0.99D, 0.99D).add(0.0D, -0.05D, 0.0D);
            // Stops once the shell falls 16 blocks below the muzzle, which bounds paths that never
            // reach the target distance.
            if (pos.y < origin.y - 16.0D) break;
        }
        return List.copyOf(points);
    }

    @Override
    public ItemStack brireRio$getNpcHeldVisual(Entity npc) {
        return new ItemStack(Items.FLINT_AND_STEEL);
    }

    /**
     * An aim counts as aligned within 8 degrees of yaw, measured with wrapping, and 5 degrees of
     * barrel pitch.
     */
    @Override
    public boolean brireRio$isNpcAimAligned(MachineAimSolution solution) {
        if (solution == null || !solution.valid()) return false;
        float yawError = Math.abs(Mth.wrapDegrees(getYRot() - solution.yaw()));
        float pitchError = Math.abs(getBarrelPitch() - solution.pitch());
        return yawError <= 8.0F && pitchError <= 5.0F;
    }

    @Override
    public void brireRio$npcTick(Entity npc, float targetYaw, float targetPitch, float forward, float sideways) {
        // An NPC controls the gun only if it already operates it or can claim it now.
        if (!brireRio$isOperatedBy(npc.getUUID()) && !brireRio$claim(npc)) return;
        if (brireRio$isMobile()) brireRio$move(npc.getUUID(), forward, sideways);
        // Turning is rate-limited to 12 degrees of yaw and 6 degrees of pitch per call, so NPCs
        // slew toward the target over several ticks; yaw uses the wrapped difference to turn the
        // short way.
        float yawDelta = Mth.wrapDegrees(targetYaw - getYRot());
        setYRot(getYRot() + Mth.clamp(yawDelta, -12.0F, 12.0F));
        float pitchDelta = targetPitch - getBarrelPitch();
        setBarrelPitch(getBarrelPitch() + Mth.clamp(pitchDelta, -6.0F, 6.0F));
    }

    @Override public boolean brireRio$supportsCrewRole(MachineCrewRole role) { return role == MachineCrewRole.OPERATOR || role == MachineCrewRole.LOADER || role == MachineCrewRole.MAINTENANCE; }

    @Override
    public MachineCrewAction brireRio$getNpcCrewAction(Entity npc, MachineCrewRole role, MachineCrewWorkContext context) {
        // Loaders and operators both load when possible, but only the operator lights a loaded gun
        // that is not already burning.
        if (role == MachineCrewRole.LOADER || role == MachineCrewRole.OPERATOR) {
            if (!isReadyToFire() && canNpcCompleteLoadStep(npc, context)) return MachineCrewAction.LOAD;
            if (role == MachineCrewRole.OPERATOR && isReadyToFire() && !isIgnited()) return MachineCrewAction.IGNITE;
        }
        return MachineCrewAction.IDLE;
    }

    @Override
    public List<MachineCrewSupplyNeed> brireRio$getNpcCrewSupplyNeeds(Entity npc, MachineCrewRole role, MachineCrewWorkContext context) {
        // Only loaders and operators ask for supplies, and only for a specialty cannonball
        // preference, not stone or a non-cannonball item.
        if (role != MachineCrewRole.LOADER && role != MachineCrewRole.OPERATOR) return List.of();
        if (!(npc instanceof MachineCrewResourceAccess resources)) return List.of();
        ItemStack preferred = resources.brireRio$getPreferredMachineAmmunition();
        if (preferred.isEmpty() || !ModItems.isCannonball(preferred.getItem())
                || preferred.getItem() == ModItems.STONE_CANNONBALL) {
            // Supplies are only requested when a specialty round is selected.
            return List.of();
        }
        ArrayList<MachineCrewSupplyNeed> needs = new ArrayList<>(2);
        Item preferredItem = preferred.getItem();
        // A need is listed only when the slot is empty and the stockpile has none, so a gun
        // already holding the item asks for nothing.
        if (getAmmunition().isEmpty() && resources.brireRio$countMachineResource(preferredItem) < 1) {
            needs.add(new MachineCrewSupplyNeed(
                    preferredItem, 1, NPC_CANNONBALL_WORKING_STOCK));
        }
        if (getPowder().isEmpty() && resources.brireRio$countMachineResource(Items.GUNPOWDER) < 1) {
            needs.add(new MachineCrewSupplyNeed(
                    Items.GUNPOWDER, 1, NPC_GUNPOWDER_WORKING_STOCK));
        }
        return List.copyOf(needs);
    }

    @Override
    public List<MachineCrewSupplyNeed> brireRio$getNpcCrewSupplyStockNeeds(Entity npc, MachineCrewRole role, MachineCrewWorkContext context) {
        if (role != MachineCrewRole.LOADER && role != MachineCrewRole.OPERATOR) return List.of();
        if (!(npc instanceof MachineCrewResourceAccess resources)) return List.of();
        ItemStack preferred = resources.brireRio$getPreferredMachineAmmunition();
        if (preferred.isEmpty() || !ModItems.isCannonball(preferred.getItem())
                || preferred.getItem() == ModItems.STONE_CANNONBALL) return List.of();
        return List.of(
                new MachineCrewSupplyNeed(preferred.getItem(), 1, NPC_CANNONBALL_WORKING_STOCK),
                new MachineCrewSupplyNeed(Items.GUNPOWDER, 1, NPC_GUNPOWDER_WORKING_STOCK)
        );
    }

    /**
     * Mirrors the LOAD branch of performNpcCrewAction so the crew only picks LOAD when that branch
     * can make progress.
     */
    private boolean canNpcCompleteLoadStep(Entity npc, MachineCrewWorkContext context) {
        if (isReadyToFire()) return false;
        if (!(npc instanceof MachineCrewResourceAccess resources)) {
            // Without a stockpile, only a virtual standard round can be loaded into an empty gun.
            return context.mayUseVirtualStandardResources() && getAmmunition().isEmpty();
        }
        ItemStack preferred = resources.brireRio$getPreferredMachineAmmunition();
        Item preferredItem = preferred.isEmpty() ? ModItems.STONE_CANNONBALL : preferred.getItem();
        // With a round already in, the step is possible only when powder is missing: a stone round
        // needs the virtual allowance, any other round needs stockpiled gunpowder or the virtual
        // allowance.
        if (!getAmmunition().isEmpty()) {
            if (!getPowder().isEmpty()) return false;
            return getAmmunition().is(ModItems.STONE_CANNONBALL)
                    ? context.mayUseVirtualStandardResources()
                    : resources.brireRio$hasMachineResource(Items.GUNPOWDER, 1)
                    || context.mayUseVirtualStandardResources();
        }
        // Stone or no specialty preference can only be satisfied with virtual resources.
        if (preferredItem == ModItems.STONE_CANNONBALL || !ModItems.isCannonball(preferredItem)) {
            return context.mayUseVirtualStandardResources();
        }
        return (resources.brireRio$hasMachineResource(preferredItem, 1)
                && resources.brireRio$hasMachineResource(Items.GUNPOWDER, 1))
                || context.mayUseVirtualStandardResources();
    }

    @Override
    public int brireRio$getNpcCrewActionTicks(MachineCrewAction action, MachineCrewRole role) {
        // Loading takes 24 ticks for a dedicated loader and 32 for an operator doing it, and
        // lighting takes 6.
        return switch (action) {
            case LOAD -> role == MachineCrewRole.LOADER ? 24 : 32;
            case IGNITE -> 6;
            default -> super.brireRio$getNpcCrewActionTicks(action, role);
        };
    }

    @Override
    public boolean brireRio$performNpcCrewAction(Entity npc, MachineCrewRole role, MachineCrewAction action, MachineCrewWorkContext context) {
        // Crew actions change state only on the server; the client always reports failure.
        if (!(level() instanceof ServerLevel)) return false;
        if (action == MachineCrewAction.LOAD) {
            // An NPC without a stockpile places a virtual stone round and, if needed, virtual
            // powder; both are flagged virtual so nothing is refunded later.
            if (!(npc instanceof MachineCrewResourceAccess resources)) {
                // Without a stockpile, only a virtual standard round can be loaded into an empty gun.
                if (!context.mayUseVirtualStandardResources() || !getAmmunition().isEmpty()) return false;
                setAmmunition(new ItemStack(ModItems.STONE_CANNONBALL));
                markNpcAmmunitionLoaded(true);
                if (getPowder().isEmpty()) {
                    setPowder(new ItemStack(Items.GUNPOWDER));
                    markNpcPowderLoaded(true);
                }
                if (isReadyToFire()) playSound(SoundEvents.IRON_TRAPDOOR_CLOSE, 0.65F, 1.35F);
                return isReadyToFire();
            }
            ItemStack preferred = resources.brireRio$getPreferredMachineAmmunition();
            Item preferredItem = preferred.isEmpty() ? ModItems.STONE_CANNONBALL : preferred.getItem();
            if (!getAmmunition().isEmpty()) {
                // Both slots are filled, so there is nothing to load and the result is just
                // whether the gun can fire.
                if (!getPowder().isEmpty()) return isReadyToFire();
                // Powder is missing: a stone round takes virtual powder when allowed, otherwise a
                // stockpiled gunpowder is consumed and flagged as physical.
                if (getAmmunition().is(ModItems.STONE_CANNONBALL) && context.mayUseVirtualStandardResources()) {
                    setPowder(new ItemStack(Items.GUNPOWDER));
                    markNpcPowderLoaded(true);
                } else if (resources.brireRio$consumeMachineResource(Items.GUNPOWDER, 1)) {
                    setPowder(new ItemStack(Items.GUNPOWDER));
                    markNpcPowderLoaded(false);
                } else if (context.mayUseVirtualStandardResources()) {
                    // The gun holds only one ammunition stack. Move the specialty round into the
                    // stockpile before loading a virtual standard round in its place.
                    Item loadedItem = getAmmunition().getItem();
                    // The specialty round is swapped out only if the stockpile accepts it; if
                    // storage refuses, the gun is left with its round and no powder.
                    if (resources.brireRio$storeMachineResource(loadedItem, 1) == 1) {
                        setAmmunition(ItemStack.EMPTY);
                        setAmmunition(new ItemStack(ModItems.STONE_CANNONBALL));
                        markNpcAmmunitionLoaded(true);
                        setPowder(new ItemStack(Items.GUNPOWDER));
                        markNpcPowderLoaded(true);
                    }
                }
                if (isReadyToFire()) playSound(SoundEvents.IRON_TRAPDOOR_CLOSE, 0.65F, 1.35F);
                return isReadyToFire();
            }
            // NPC gunners physically consume the selected projectile and powder. If those supplies do
            // not exist, fall back to a virtual standard round.
            boolean specialSelected = preferredItem != ModItems.STONE_CANNONBALL
                    && ModItems.isCannonball(preferredItem);
            if (specialSelected
                    && resources.brireRio$hasMachineResource(preferredItem, 1)
                    && resources.brireRio$hasMachineResource(Items.GUNPOWDER, 1)) {
                // Checks came first, but consumption can still fail, so each consume is tested; if
                // the powder cannot be taken the round is stored back so nothing is lost.
                if (!resources.brireRio$consumeMachineResource(preferredItem, 1)) return false;
                if (!resources.brireRio$consumeMachineResource(Items.GUNPOWDER, 1)) {
                    resources.brireRio$storeMachineResource(preferredItem, 1);
                    return false;
                }
                setAmmunition(new ItemStack(preferredItem));
                markNpcAmmunitionLoaded(false);
                setPowder(new ItemStack(Items.GUNPOWDER));
                markNpcPowderLoaded(false);
            } else {
                // Without the virtual allowance there is nothing to load when no specialty set is
                // available.
                if (!context.mayUseVirtualStandardResources()) return false;
                setAmmunition(new ItemStack(ModItems.STONE_CANNONBALL));
                markNpcAmmunitionLoaded(true);
                setPowder(new ItemStack(Items.GUNPOWDER));
                markNpcPowderLoaded(true);
            }
            if (isReadyToFire()) playSound(SoundEvents.IRON_TRAPDOOR_CLOSE, 0.65F, 1.35F);
            return isReadyToFire();
        }
        if (action == MachineCrewAction.IGNITE) {
            // Ignition requires the operator role and a ready, unlit gun, the same conditions that
            // made getNpcCrewAction offer IGNITE.
            if (role != MachineCrewRole.OPERATOR || !isReadyToFire() || isIgnited()) return false;
            setIgnitionTicks(IGNITION_DURATION_TICKS);
            playSound(SoundEvents.FLINTANDSTEEL_USE, 1.0F, 1.0F);
            return true;
        }
        return super.brireRio$performNpcCrewAction(npc, role, action, context);
    }

    @Override
    protected void initMachineDataTracker(SynchedEntityData.Builder builder) {
        builder.define(POWDER, ItemStack.EMPTY);
        builder.define(AMMUNITION, ItemStack.EMPTY);
        builder.define(IGNITION_TICKS, 0);
        builder.define(RECOIL_TICKS, 0);
        builder.define(BARREL_PITCH, DEFAULT_BARREL_PITCH);
    }

    @Override
    protected void tickMachineServer(ServerLevel world) {
        // Recoil counts down before the fuse is processed, so a shot fired this tick starts its
        // recoil fresh at full length.
        if (getRecoilTicks() > 0) setRecoilTicks(getRecoilTicks() - 1);
        tickIgnition(world);
    }

    @Override
    public InteractionResult interact(Player player,
                                      InteractionHand hand) {
        ItemStack held = player.getItemInHand(hand);
        // Order matters: the spanner check wins over everything, sneaking toggles aiming before
        // any held item is looked at, and an empty hand opens the menu only after all item cases.
        if (MachineSpannerItem.tryDismantle(this, player, hand))
            return InteractionResult.sidedSuccess(level().isClientSide);
        if (player.isShiftKeyDown()) {
            // Sneak-clicking toggles this player's aiming control: release if they hold it, claim
            // if free, otherwise report that someone else is using it.
            if (!level().isClientSide && player instanceof ServerPlayer serverPlayer) {
                if (isOperatedBy(player.getUUID())) {
                    releaseOperator(player.getUUID());
                    LoaderHooks.machineControlStopped(serverPlayer, this);
                    player.displayClientMessage(Component.translatable(
                            "message.medieval-machinery.field_cannon.aiming_stopped"), true);
                } else if (tryClaimOperator(player.getUUID())) {
                    LoaderHooks.machineControlStarted(serverPlayer, this);
                    player.displayClientMessage(Component.translatable(
                            "message.medieval-machinery.field_cannon.aiming_mode"), true);
                } else {
                    player.displayClientMessage(Component.translatable(
                            "message.medieval-machinery.field_cannon.in_use"), true);
                }
            }
            return InteractionResult.sidedSuccess(level().isClientSide);
        }
        if (held.is(Items.IRON_INGOT)) return repairWithIron(player, held);
        if (held.is(Items.GUNPOWDER)) {
            // A filled powder slot still reports success, so the click is consumed without taking
            // the item.
            if (!getPowder().isEmpty()) return InteractionResult.sidedSuccess(level().isClientSide);
            if (!level().isClientSide) {
                setPowder(new ItemStack(Items.GUNPOWDER));
                consumeOne(player, held);
                playSound(SoundEvents.ITEM_PICKUP, 0.45F, 0.85F);
                announceReadyIfNeeded(player);
            }
            return InteractionResult.sidedSuccess(level().isClientSide);
        }
        if (ModItems.isCannonball(held.getItem())) {
            if (!getAmmunition().isEmpty()) return InteractionResult.sidedSuccess(level().isClientSide);
            if (!level().isClientSide) {
                // Only a single ball is loaded, a copy of the held stack set to count one, before
                // the held stack is reduced.
                ItemStack loaded = held.copy();
                loaded.setCount(1);
                setAmmunition(loaded);
                consumeOne(player, held);
                playSound(SoundEvents.ITEM_PICKUP, 0.45F, 0.85F);
                announceReadyIfNeeded(player);
            }
            return InteractionResult.sidedSuccess(level().isClientSide);
        }
        if (held.is(Items.FLINT_AND_STEEL)) {
            if (!level().isClientSide) {
                if (isIgnited()) {
                    player.displayClientMessage(Component.translatable("message.medieval-machinery.field_cannon.already_ignited"), true);
                } else if (!isReadyToFire()) {
                    player.displayClientMessage(Component.translatable("message.medieval-machinery.field_cannon.not_ready"), true);
                } else {
                    setIgnitionTicks(IGNITION_DURATION_TICKS);
                    playSound(SoundEvents.FLINTANDSTEEL_USE, 1.0F, 1.0F);
                    // Flint and steel loses durability only outside creative and only when the
                    // fuse is actually lit.
                    if (!player.getAbilities().instabuild) held.hurtAndBreak(1, player, LivingEntity.getSlotForHand(hand));
                    player.displayClientMessage(Component.translatable("message.medieval-machinery.field_cannon.ignited"), true);
                }
            }
            return InteractionResult.sidedSuccess(level().isClientSide);
        }
        if (held.isEmpty()) {
            if (!level().isClientSide && player instanceof ServerPlayer serverPlayer)
                LoaderHooks.openCannon(serverPlayer, this);
            return InteractionResult.sidedSuccess(level().isClientSide);
        }
        return InteractionResult.PASS;
    }

    private InteractionResult repairWithIron(Player player,
                                             ItemStack held) {
        // At full health the iron is not consumed; the player just gets a message.
        if (getHealth() >= MAX_HEALTH) {
            if (!level().isClientSide)
                player.displayClientMessage(Component.translatable("message.medieval-machinery.field_cannon.already_repaired"), true);
            return InteractionResult.sidedSuccess(level().isClientSide);
        }
        if (!level().isClientSide) {
            // Repairs 20 health per ingot; the message shows what repair reports as repaired next
            // to current and maximum health.
            int repaired = repair(20);
            consumeOne(player, held);
            playSound(SoundEvents.IRON_GOLEM_REPAIR, 1.0F, 1.0F);
            if (level() instanceof ServerLevel serverWorld)
                serverWorld.sendParticles(ParticleTypes.WAX_ON, getX(), getY(0.55D), getZ(), 12, 0.45D, 0.35D, 0.45D, 0.06D);
            player.displayClientMessage(Component.translatable("message.medieval-machinery.field_cannon.repaired", repaired, getHealth(), MAX_HEALTH), true);
        }
        return InteractionResult.sidedSuccess(level().isClientSide);
    }

    /**
     * Plays the breech sound and tells the player once both slots make the gun ready.
     */
    private void announceReadyIfNeeded(Player player) {
        if (isReadyToFire()) {
            playSound(SoundEvents.IRON_TRAPDOOR_CLOSE, 0.65F, 1.35F);
            player.displayClientMessage(Component.translatable("message.medieval-machinery.field_cannon.loaded"), true);
        }
    }

    /**
     * Each tick lowers the fuse by one; smoke is shown every tick, flame when the remaining count
     * is a multiple of 3, and a crackle when it is a multiple of 6, so from 30 the gun fires on
     * the 30th tick.
     */
    private void tickIgnition(ServerLevel world) {
        int ignitionTicks = getIgnitionTicks();
        if (ignitionTicks <= 0) return;

        ignitionTicks--;
        setIgnitionTicks(ignitionTicks);

        Vec3 fuse = getFusePosition();
        world.sendParticles(ParticleTypes.SMOKE,
                fuse.x, fuse.y, fuse.z,
                1, 0.025D, 0.025D, 0.025D, 0.005D);
        if (ignitionTicks % 3 == 0) {
            world.sendParticles(ParticleTypes.FLAME,
                    fuse.x, fuse.y, fuse.z,
                    1, 0.012D, 0.012D, 0.012D, 0.002D);
        }
        if (ignitionTicks % 6 == 0) {
            world.playSound(null,
                    fuse.x, fuse.y, fuse.z,
                    SoundEvents.FIRE_AMBIENT, SoundSource.BLOCKS,
                    0.35F, 1.65F);
        }
        if (ignitionTicks == 0) fire(world);
    }

    private void fire(ServerLevel world) {
        // Readiness is checked again because the slots can be emptied through the menu while the
        // fuse burns.
        if (!isReadyToFire()) return;

        Item ammunitionItem = getAmmunition().getItem();
        Vec3 direction = getBarrelDirection();
        Vec3 muzzle = getMuzzlePosition();

        // The projectile is given the round's maximum range, and shoot applies the launch speed
        // with 0.10 inaccuracy along the current barrel direction.
        CannonballEntity projectile = new CannonballEntity(world,
                muzzle.x, muzzle.y, muzzle.z,
                ammunitionItem,
                CannonBallistics.maximumRange(ammunitionItem));
        float speed = CannonBallistics.launchSpeed(ammunitionItem);
        projectile.shoot(direction.x, direction.y, direction.z, speed, 0.10F);
        world.addFreshEntity(projectile);

        world.playSound(null,
                muzzle.x, muzzle.y, muzzle.z,
                SoundEvents.GENERIC_EXPLODE, SoundSource.BLOCKS,
                3.2F, 0.78F + world.random.nextFloat() * 0.08F);
        world.sendParticles(ParticleTypes.FLAME,
                muzzle.x, muzzle.y, muzzle.z,
                14, 0.12D, 0.12D, 0.12D, 0.08D);
        world.sendParticles(ParticleTypes.CAMPFIRE_COSY_SMOKE,
                muzzle.x, muzzle.y, muzzle.z,
                28, 0.22D, 0.22D, 0.22D, 0.10D);

        // Both slots and their provenance are cleared after every shot, then recoil starts.
        setPowder(ItemStack.EMPTY);
        setAmmunition(ItemStack.EMPTY);
        clearNpcLoadProvenance();
        setRecoilTicks(RECOIL_DURATION_TICKS);
    }

    public Vec3 getBarrelDirection() {
        // Clients use the interpolated visual yaw; the server uses the entity rotation.
        double yaw = Math.toRadians(level().isClientSide ? getVisualYaw(1.0F) : getYRot());
        double pitch = Math.toRadians(getBarrelPitch());
        double horizontal = Math.cos(pitch);
        return new Vec3(
                -Math.sin(yaw) * horizontal,
                Math.sin(pitch),
                Math.cos(yaw) * horizontal
        ).normalize();
    }

    /**
     * Offsets from the entity origin 1.16 blocks along the barrel's up axis and 1.48 blocks along
     * the barrel, so the muzzle moves with yaw and pitch.
     */
    public Vec3 getMuzzlePosition() {
        return position()
                .add(getBarrelUpDirection().scale(1.16D))
                .add(getBarrelDirection().scale(1.48D));
    }

    /**
     * Launch speed for the currently loaded item, for display.
     */
    public float getPreviewLaunchSpeed() {
        return CannonBallistics.launchSpeed(getAmmunition().getItem());
    }

    /**
     * Unit vector perpendicular to getBarrelDirection (their dot product is zero), tilting back as
     * pitch rises; at pitch 0 it is straight up.
     */
    protected Vec3 getBarrelUpDirection() {
        double yaw = Math.toRadians(level().isClientSide ? getVisualYaw(1.0F) : getYRot());
        double pitch = Math.toRadians(getBarrelPitch());
        return new Vec3(
                Math.sin(yaw) * Math.sin(pitch),
                Math.cos(pitch),
                -Math.cos(yaw) * Math.sin(pitch)
        ).normalize();
    }

    /**
     * The fuse sits 1.48 blocks up the barrel's up axis and 0.22 blocks behind the origin.
     */
    protected Vec3 getFusePosition() {
        return position()
                .add(getBarrelUpDirection().scale(1.48D))
                .add(getBarrelDirection().scale(-0.22D));
    }

    /**
     * Follows half a sine wave over the 12 recoil ticks with a 1.45 peak: ticks 12 at tickDelta 0
     * gives 0, ticks 6 gives progress 0.5 and the full 1.45.
     */
    public float getRecoilOffset(float tickDelta) {
        int ticks = getRecoilTicks();
        if (ticks <= 0) return 0.0F;

        float progress = (RECOIL_DURATION_TICKS - ticks + tickDelta) / RECOIL_DURATION_TICKS;
        return (float) Math.sin(Math.PI * Mth.clamp(progress, 0.0F, 1.0F)) * 1.45F;
    }

    @Override
    public void loadFromItem(CompoundTag nbt) {
        if (nbt.contains("Health")) setHealth(nbt.getInt("Health"));
        if (nbt.contains("Powder")) {
            setPowder(ItemStack.parseOptional(level().registryAccess(), nbt.getCompound("Powder")));
        }
        if (nbt.contains("Ammunition")) {
            setAmmunition(ItemStack.parseOptional(level().registryAccess(), nbt.getCompound("Ammunition")));
        }
    }

    protected abstract Item getCannonItem();

    @Override
    protected ItemStack createDroppedStack() {
        ItemStack stack = new ItemStack(getCannonItem());
        if (getHealth() != MAX_HEALTH || !getPowder().isEmpty() || !getAmmunition().isEmpty()) {
            CompoundTag nbt = new CompoundTag();
            if (getHealth() != MAX_HEALTH) nbt.putInt("Health", getHealth());
            if (!getPowder().isEmpty()) nbt.put("Powder", getPowder().save(level().registryAccess()));
            if (!getAmmunition().isEmpty()) nbt.put("Ammunition", getAmmunition().save(level().registryAccess()));
            CustomData.set(DataComponents.CUSTOM_DATA, stack, nbt);
        }
        return stack;
    }

    private static void consumeOne(Player player,
                                   ItemStack stack) {
        // Creative players keep their items.
        if (!player.getAbilities().instabuild) stack.shrink(1);
    }

    public float getBarrelPitch() { return entityData.get(BARREL_PITCH); }
    public float getMinimumBarrelPitch() { return MIN_PITCH; }
    public float getMaximumBarrelPitch() { return MAX_PITCH; }
    /**
     * Every pitch write, including NBT loads and NPC turning, passes through this clamp.
     */
    public void setBarrelPitch(float pitch) { entityData.set(BARREL_PITCH, Mth.clamp(pitch, getMinimumBarrelPitch(), getMaximumBarrelPitch())); }
    @Override protected float clampAimPitch(float pitch) { return Mth.clamp(pitch, getMinimumBarrelPitch(), getMaximumBarrelPitch()); }
    /**
     * Only pitch is stored here; the absolute yaw argument is not used by this method.
     */
    @Override protected void applyAimTarget(float absoluteYaw, float pitch) { setBarrelPitch(pitch); }

    private void markNpcPowderLoaded(boolean virtual) { npcLoadedPowder = true; npcVirtualPowder = virtual; }
    private void markNpcAmmunitionLoaded(boolean virtual) { npcLoadedAmmunition = true; npcVirtualAmmunition = virtual; }
    private void clearNpcLoadProvenance() { npcLoadedPowder = false; npcLoadedAmmunition = false; npcVirtualPowder = false; npcVirtualAmmunition = false; }

    /**
     * Slot 0 is powder and slot 1 ammunition; a slot is locked only while its NPC-loaded flag is
     * set.
     */
    @Override public boolean brireRio$canPlayerTakeMachineSlot(int slot) {
        // Players cannot take powder or ammunition that an NPC crewman loaded.
        return switch (slot) { case 0 -> !npcLoadedPowder; case 1 -> !npcLoadedAmmunition; default -> true; };
    }

    @Override public void brireRio$onNpcAssignmentCleared(Entity npc) {
        // Physically loaded rounds go back to the NPC's stockpile (or drop if it is full);
        // virtual rounds simply disappear.
        if (npc instanceof MachineCrewResourceAccess resources) {
            // Only physically consumed items that are still in the gun are refunded, one at a
            // time, and an item the stockpile cannot hold is dropped at the NPC.
            if (npcLoadedAmmunition && !npcVirtualAmmunition && !getAmmunition().isEmpty()) {
                int stored = resources.brireRio$storeMachineResource(getAmmunition().getItem(), 1);
                if (stored < 1) {
                    npc.spawnAtLocation(getAmmunition().copyWithCount(1));
                }
            }
            if (npcLoadedPowder && !npcVirtualPowder && !getPowder().isEmpty()) {
                int stored = resources.brireRio$storeMachineResource(Items.GUNPOWDER, 1);
                if (stored < 1) {
                    npc.spawnAtLocation(new ItemStack(Items.GUNPOWDER));
                }
            }
        }
        // Slots are emptied only if an NPC loaded them, so player-loaded items stay in the gun
        // when the crew leaves.
        if (npcLoadedAmmunition) {
            setAmmunition(ItemStack.EMPTY);
        }
        if (npcLoadedPowder) {
            setPowder(ItemStack.EMPTY);
        }
        clearNpcLoadProvenance();
    }

    public ItemStack getPowder() { return entityData.get(POWDER); }
    private void setPowder(ItemStack stack) { entityData.set(POWDER, stack.copy()); }
    public ItemStack getAmmunition() { return entityData.get(AMMUNITION); }
    private void setAmmunition(ItemStack stack) { entityData.set(AMMUNITION, stack.copy()); }
    /**
     * Ready means gunpowder in the powder slot and any cannonball in the ammunition slot; empty or
     * wrong items in either make this false.
     */
    public boolean isReadyToFire() { return getPowder().is(Items.GUNPOWDER) && ModItems.isCannonball(getAmmunition().getItem()); }
    public boolean isIgnited() { return getIgnitionTicks() > 0; }
    public int getIgnitionTicks() { return entityData.get(IGNITION_TICKS); }
    /**
     * The fuse and recoil counters never go below zero, which keeps isIgnited and getRecoilOffset
     * from seeing negative values.
     */
    private void setIgnitionTicks(int ticks) { entityData.set(IGNITION_TICKS, Math.max(0, ticks)); }
    public int getRecoilTicks() { return entityData.get(RECOIL_TICKS); }
    private void setRecoilTicks(int ticks) { entityData.set(RECOIL_TICKS, Math.max(0, ticks)); }

    @Override public int getContainerSize() { return 2; }
    /**
     * The container exposes exactly two slots backed by the synced powder and ammunition values.
     */
    @Override public boolean isEmpty() { return getPowder().isEmpty() && getAmmunition().isEmpty(); }
    @Override public ItemStack getItem(int slot) { return slot == 0 ? getPowder() : slot == 1 ? getAmmunition() : ItemStack.EMPTY; }
    /**
     * split shrinks the stack read from the synced data, and setItem then writes it back, so the
     * entity data holds the reduced stack.
     */
    @Override public ItemStack removeItem(int slot, int amount) {
        ItemStack current = getItem(slot);
        if (current.isEmpty()) return ItemStack.EMPTY;
        ItemStack removed = current.split(amount);
        setItem(slot, current);
        return removed;
    }
    @Override public ItemStack removeItemNoUpdate(int slot) {
        ItemStack current = getItem(slot).copy();
        setItem(slot, ItemStack.EMPTY);
        return current;
    }
    /**
     * Anything placed is stored as a single item, and placing through the container marks the slot
     * as not NPC-loaded, so the player can take it back out.
     */
    @Override public void setItem(int slot, ItemStack stack) {
        ItemStack one = stack.copy();
        if (!one.isEmpty()) one.setCount(1);
        if (slot == 0) {
            setPowder(one);
            npcLoadedPowder = false;
            npcVirtualPowder = false;
        } else if (slot == 1) {
            setAmmunition(one);
            npcLoadedAmmunition = false;
            npcVirtualAmmunition = false;
        }
    }
    @Override public void setChanged() {}
    /**
     * The menu stays open while the cannon exists and the player is within 8 blocks, since 64 is
     * the squared distance.
     */
    @Override public boolean stillValid(Player player) { return !isRemoved() && player.distanceToSqr(this) <= 64.0D; }
    @Override public void clearContent() { setPowder(ItemStack.EMPTY); setAmmunition(ItemStack.EMPTY); }

    /**
     * The menu accepts only gunpowder in slot 0 and only cannonballs in slot 1.
     */
    @Override public boolean canPlaceItem(int slot, ItemStack stack) {
        return slot == 0 ? stack.is(Items.GUNPOWDER) : slot == 1 && ModItems.isCannonball(stack.getItem());
    }
    /**
     * Sends the entity id so the client can locate this cannon when the menu opens.
     */
    @Override public void writeScreenOpeningData(ServerPlayer player, FriendlyByteBuf buf) { buf.writeVarInt(getId()); }

    @Override protected void readMachineNbt(CompoundTag nbt) {
        // Every value is guarded by contains or read with a false or zero default, so data missing
        // a tag leaves the cannon in its default state.
        if (nbt.contains("CannonYaw")) setYRot(nbt.getFloat("CannonYaw"));
        if (nbt.contains("BarrelPitch")) setBarrelPitch(nbt.getFloat("BarrelPitch"));
        if (nbt.contains("Powder")) setPowder(ItemStack.parseOptional(level().registryAccess(), nbt.getCompound("Powder")));
        if (nbt.contains("Ammunition")) setAmmunition(ItemStack.parseOptional(level().registryAccess(), nbt.getCompound("Ammunition")));
        // Absent flags read as false, matching writeMachineNbt, which saves only flags that are
        // true.
        npcLoadedPowder = nbt.getBoolean("NpcLoadedPowder");
        npcLoadedAmmunition = nbt.getBoolean("NpcLoadedAmmunition");
        npcVirtualPowder = nbt.getBoolean("NpcVirtualPowder");
        npcVirtualAmmunition = nbt.getBoolean("NpcVirtualAmmunition");
        // Restoring the fuse lets a lit cannon finish its countdown after reload, since the values
        // are written back through the non-negative setters.
        setIgnitionTicks(nbt.getInt("IgnitionTicks"));
        setRecoilTicks(nbt.getInt("RecoilTicks"));
    }

    @Override protected void writeMachineNbt(CompoundTag nbt) {
        // Pitch, fuse and recoil are always saved, while slot contents and provenance flags are
        // saved only when present.
        nbt.putFloat("BarrelPitch", getBarrelPitch());
        if (!getPowder().isEmpty()) nbt.put("Powder", getPowder().save(level().registryAccess()));
        if (!getAmmunition().isEmpty()) nbt.put("Ammunition", getAmmunition().save(level().registryAccess()));
        if (npcLoadedPowder) nbt.putBoolean("NpcLoadedPowder", true);
        if (npcLoadedAmmunition) nbt.putBoolean("NpcLoadedAmmunition", true);
        if (npcVirtualPowder) nbt.putBoolean("NpcVirtualPowder", true);
        if (npcVirtualAmmunition) nbt.putBoolean("NpcVirtualAmmunition", true);
        nbt.putInt("IgnitionTicks", getIgnitionTicks());
        nbt.putInt("RecoilTicks", getRecoilTicks());
    }
}
