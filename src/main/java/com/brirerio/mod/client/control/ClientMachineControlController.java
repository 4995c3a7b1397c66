/*
 * Runs the client side of operating a siege machine while the server has the player controlling
 * it. The server's start and stop packets call beginAimingFromServer and stopAimingFromServer,
 * clientTick runs once per client tick, and handleMouseScroll changes catapult tension or cannon
 * pitch. All state is static and tied to one machine entity id, where -1 means not aiming. While
 * aiming, each tick forces a third-person camera, blocks normal player input, sends movement, aim
 * and fire packets only when they change, and draws a trajectory preview with particles.
 * MachineControlHud reads isAiming and getActiveMachine.
 */
package com.brirerio.mod.client.control;

import com.brirerio.mod.catapult.CatapultAmmunition;
import com.brirerio.mod.entity.cannon.AbstractCannonEntity;
import com.brirerio.mod.entity.cannon.FieldCannonEntity;
import com.brirerio.mod.entity.cannon.StationaryCannonEntity;
import com.brirerio.mod.entity.catapult.CatapultEntity;
import com.brirerio.mod.entity.machine.AbstractMedievalMachineEntity;
import com.brirerio.mod.network.ForgeMachineControlNetworking;

import java.util.ArrayList;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public final class ClientMachineControlController {
    /**
     * After each aim packet, sendAimTarget skips this many ticks, so aim goes out at most every
     * second tick.
     */
    private static final int AIM_SEND_INTERVAL_TICKS = 1;
    /**
     * Smallest change in degrees of yaw or pitch that is worth sending again.
     */
    private static final float MIN_SEND_CHANGE = 0.05F;

    /**
     * Entity id of the operated machine. Every getter looks the entity up again by this id, so a
     * removed or unloaded machine resolves to null.
     */
    private static int activeMachineEntityId = -1;
    /**
     * Set on start so the shift press that is still held does not count as a stop request until it
     * is released once.
     */
    private static boolean waitingForInitialShiftRelease;
    private static boolean shiftWasDown;
    private static int sendCooldown;
    private static float lastSentYawOffset = Float.NaN;
    private static float lastSentPitch = Float.NaN;
    private static int lockedHotbarSlot;
    private static float desiredPitch;
    private static boolean desiredPitchSeeded;
    private static int trajectoryParticleTick;
    private static float lastSentForward = Float.NaN;
    private static float lastSentSideways = Float.NaN;
    private static int movementKeepAlive;
    private static boolean thirdPersonForced;
    private static boolean catapultFireButtonWasDown;
    private static boolean catapultUseButtonWasDown;
    /**
     * Number of ticks the camera is still snapped to the machine, which covers the case where the
     * entity is not yet in the client level when aiming starts.
     */
    private static int pendingCameraAlignmentTicks;

    private ClientMachineControlController() {
    }

    public static boolean isAiming() {
        return activeMachineEntityId >= 0;
    }

    public static float getDesiredPitch() {
        return desiredPitch;
    }

    @Nullable
    public static AbstractMedievalMachineEntity getActiveMachine(Minecraft client) {
        if (activeMachineEntityId < 0 || client.level == null) {
            return null;
        }
        Entity entity = client.level.getEntity(activeMachineEntityId);
        return entity instanceof AbstractMedievalMachineEntity machine && !machine.isRemoved()
                ? machine
                : null;
    }

    public static void beginAimingFromServer(Minecraft client, int entityId) {
        beginAiming(client, entityId);
    }

    public static void stopAimingFromServer() {
        clearAiming();
    }

    public static void clientTick(Minecraft client) {
        tick(client);
    }

    private static void beginAiming(Minecraft client, int entityId) {
        activeMachineEntityId = entityId;
        waitingForInitialShiftRelease = true;
        shiftWasDown = client.options.keyShift.isDown();
        sendCooldown = 0;
        lastSentYawOffset = Float.NaN;
        lastSentPitch = Float.NaN;
        lastSentForward = Float.NaN;
        lastSentSideways = Float.NaN;
        movementKeepAlive = 0;
        // Takes the current button states so buttons that are already held do not count as a new
        // press and fire the catapult on the first tick.
        catapultFireButtonWasDown = client.options.keyAttack.isDown();
        catapultUseButtonWasDown = client.options.keyUse.isDown();
        pendingCameraAlignmentTicks = 8;
        // The hotbar slot held at start is restored every tick, so the slot cannot change while
        // aiming.
        lockedHotbarSlot = client.player != null ? client.player.getInventory().selected : 0;
        desiredPitch = 0.0F;
        desiredPitchSeeded = false;
        CatapultEntity catapult = getActiveCatapult(client);
        if (catapult == null) {
            AbstractCannonEntity cannon = getActiveCannon(client);
            if (cannon != null) {
                seedDesiredPitch(cannon);
            }
        }

        client.options.setCameraType(CameraType.THIRD_PERSON_BACK);
        thirdPersonForced = true;
        alignCameraToOperator(client);
    }

    private static boolean alignCameraToOperator(Minecraft client) {
        AbstractMedievalMachineEntity machine = getActiveMachine(client);
        if (client.player == null || machine == null) {
            return false;
        }
        // Faces the player's view in the machine's direction plus the operator offset, and sets
        // the old-rotation fields too so there is no interpolation swing, with a small fixed
        // downward pitch of 8 degrees.
        float cameraYaw = Mth.wrapDegrees(machine.getViewYRot(1.0F) + machine.getClientOperatorBodyYawOffset());
        client.player.setYRot(cameraYaw);
        client.player.setYHeadRot(cameraYaw);
        client.player.yBodyRot = cameraYaw;
        client.player.yRotO = cameraYaw;
        client.player.yHeadRotO = cameraYaw;
        client.player.yBodyRotO = cameraYaw;
        client.player.setXRot(8.0F);
        client.player.xRotO = 8.0F;
        return true;
    }

    private static void clearAiming() {
        Minecraft client = Minecraft.getInstance();
        // Goes back to first person only when aiming forced third person, then resets every field
        // to its idle value.
        if (thirdPersonForced) {
            client.options.setCameraType(CameraType.FIRST_PERSON);
        }
        thirdPersonForced = false;
        activeMachineEntityId = -1;
        waitingForInitialShiftRelease = false;
        shiftWasDown = false;
        sendCooldown = 0;
        lastSentYawOffset = Float.NaN;
        lastSentPitch = Float.NaN;
        lockedHotbarSlot = 0;
        desiredPitch = 0.0F;
        desiredPitchSeeded = false;
        lastSentForward = Float.NaN;
        lastSentSideways = Float.NaN;
        movementKeepAlive = 0;
        catapultFireButtonWasDown = false;
        catapultUseButtonWasDown = false;
        pendingCameraAlignmentTicks = 0;
    }

    private static void tick(Minecraft client) {
        if (activeMachineEntityId < 0 || client.player == null || client.level == null) {
            return;
        }

        CatapultEntity activeCatapult = getActiveCatapult(client);
        FieldCannonEntity activeFieldCannon = getActiveFieldCannon(client);
        // Only catapults and field cannons can be driven; for a stationary cannon this is null and
        // no movement is sent.
        AbstractMedievalMachineEntity mobileMachine = activeCatapult != null ? activeCatapult : activeFieldCannon;
        if (pendingCameraAlignmentTicks > 0) {
            alignCameraToOperator(client);
            pendingCameraAlignmentTicks--;
        }

        float cannonForward = 0.0F;
        float cannonSideways = 0.0F;
        if (mobileMachine != null) {
            // Each axis becomes -1, 0 or 1 from the opposing key pair, e.g. forward and back held
            // together give 0.
            cannonForward = (client.options.keyUp.isDown() ? 1.0F : 0.0F)
                    - (client.options.keyDown.isDown() ? 1.0F : 0.0F);
            cannonSideways = (client.options.keyRight.isDown() ? 1.0F : 0.0F)
                    - (client.options.keyLeft.isDown() ? 1.0F : 0.0F);
            sendMachineMovement(client, cannonForward, cannonSideways);
            // Steering is applied locally right away so turning does not wait for the server.
            mobileMachine.predictClientSteering(cannonSideways);
        }
        // Clearing the player's own input each tick stops the operator from walking, jumping or
        // sneaking.
        client.player.input.forwardImpulse = 0.0F;
        client.player.input.leftImpulse = 0.0F;
        client.player.input.jumping = false;
        client.player.input.shiftKeyDown = false;
        boolean attackDown = client.options.keyAttack.isDown();
        boolean useDown = client.options.keyUse.isDown();
        // Fires only on a new press of attack or use, compared with last tick's state, so holding
        // a button sends one fire packet.
        if (activeCatapult != null
                && ((attackDown && !catapultFireButtonWasDown) || (useDown && !catapultUseButtonWasDown))) {
            ForgeMachineControlNetworking.sendCatapultFire(activeMachineEntityId);
        }
        catapultFireButtonWasDown = attackDown;
        catapultUseButtonWasDown = useDown;
        // Released after reading so the game does not also run normal attacks, and use for
        // catapults; for cannons, use is not cleared here.
        client.options.keyAttack.setDown(false);
        if (activeCatapult != null) {
            client.options.keyUse.setDown(false);
        }
        client.options.keyInventory.setDown(false);
        client.player.getInventory().selected = lockedHotbarSlot;
        // Drains the queued inventory key presses so the inventory screen cannot open while
        // aiming.
        while (client.options.keyInventory.consumeClick()) {
        }

        updateLocalAimAndOperatorPosition(client);
        sendAimTarget(client);
        renderTrajectoryPreview(client);

        boolean shiftDown = client.options.keyShift.isDown();
        // Until shift is released once after starting, shift presses are ignored.
        if (waitingForInitialShiftRelease) {
            if (!shiftDown) {
                waitingForInitialShiftRelease = false;
            }
            shiftWasDown = shiftDown;
            return;
        }
        // A new shift press, not a held one, asks the server to stop control.
        if (shiftDown && !shiftWasDown) {
            ForgeMachineControlNetworking.sendStop(activeMachineEntityId);
        }
        shiftWasDown = shiftDown;
    }

    private static void renderTrajectoryPreview(Minecraft client) {
        trajectoryParticleTick++;
        // The preview is drawn only on even counter values, every second tick.
        if (trajectoryParticleTick % 2 != 0 || activeMachineEntityId < 0) {
            return;
        }
        CatapultEntity catapult = getActiveCatapult(client);
        AbstractCannonEntity fieldCannon = getActiveCannon(client);
        if (fieldCannon == null && catapult == null) {
            return;
        }

        Vec3 position = catapult != null ? catapult.getLaunchPosition() : fieldCannon.getMuzzlePosition();
        Vec3 velocity;
        if (catapult != null) {
            CatapultAmmunition.Profile profile = CatapultAmmunition.resolve(catapult.getLoadedAmmunition(),
                    client.level, catapult.blockPosition());
            // Launch speed rises with tension, e.g. tension 50 gives 0.65 + 0.5 * 1.75 = 1.525
            // before the ammunition multiplier.
            velocity = catapult.getLaunchDirection()
                    .scale((0.65D + catapult.getTension() / 100.0D * 1.75D) * profile.velocityMultiplier());
        } else {
            velocity = fieldCannon.getBarrelDirection().scale(fieldCannon.getPreviewLaunchSpeed());
        }
        Vec3 impact = position;
        boolean foundImpact = false;
        ArrayList<Vec3> path = new ArrayList<>();
        CatapultAmmunition.Profile catapultProfile = catapult != null
                ? CatapultAmmunition.resolve(catapult.getLoadedAmmunition(), client.level, catapult.blockPosition())
                : null;

        // Steps the projectile one tick at a time for up to 600 catapult or 800 cannon ticks,
        // stopping at the first block hit or below the world's minimum build height.
        for (int tick = 0; tick < (catapult != null ? 600 : 800); tick++) {
            path.add(position);
            Vec3 next = position.add(velocity);
            // A ray test over each step finds a hit between samples, and the hit point becomes the
            // impact.
            HitResult hit = client.level.clip(new ClipContext(position, next,
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, client.player));
            impact = hit.getType() == HitResult.Type.MISS ? next : hit.getLocation();
            if (hit.getType() != HitResult.Type.MISS) {
                foundImpact = true;
                break;
            }
            if (next.y < client.level.getMinBuildHeight()) {
                break;
            }
            position = next;
            if (catapultProfile != null) {
                // Catapult ammunition sets its own drag and gravity, and cannon shots use 1% drag
                // with 0.05 gravity per tick.
                velocity = velocity.scale(1.0D - catapultProfile.drag())
                        .add(0.0D, -0.05D * catapultProfile.gravityMultiplier(), 0.0D);
            } else {
                velocity = velocity.scale(0.99D).add(0.0D, -0.05D, 0.0D);
            }
        }

        // Thins the path to about 360 particles, e.g. 800 points give a stride of 3 and about 267
        // particles.
        int stride = Math.max(1, (int) Math.ceil(path.size() / 360.0));
        for (int i = 0; i < path.size(); i += stride) {
            Vec3 point = path.get(i);
            client.level.addAlwaysVisibleParticle(ParticleTypes.CRIT, true,
                    point.x, point.y, point.z, 0.0D, 0.0D, 0.0D);
        }
        if (!path.isEmpty()) {
            // The last point is always drawn, even when the stride skips it.
            Vec3 last = path.get(path.size() - 1);
            client.level.addAlwaysVisibleParticle(ParticleTypes.CRIT, true,
                    last.x, last.y, last.z, 0.0D, 0.0D, 0.0D);
        }
        if (foundImpact) {
            // A ring of 12 particles with radius 0.32 marks where a block was hit.
            for (int i = 0; i < 12; i++) {
                double angle = Math.PI * 2.0D * i / 12.0D;
                client.level.addAlwaysVisibleParticle(ParticleTypes.CRIT, true,
                        impact.x + Math.cos(angle) * 0.32D, impact.y + 0.03D, impact.z + Math.sin(angle) * 0.32D,
                        0.0D, 0.0D, 0.0D);
            }
        }
    }

    /**
     * Returns true when the scroll was used, so the caller can stop normal hotbar scrolling.
     */
    public static boolean handleMouseScroll(double verticalAmount) {
        if (activeMachineEntityId < 0 || verticalAmount == 0.0D) {
            return false;
        }
        // Scrolling up lowers the value and scrolling down raises it.
        float direction = verticalAmount > 0.0D ? -1.0F : 1.0F;
        Minecraft client = Minecraft.getInstance();
        CatapultEntity catapult = getActiveCatapult(client);
        if (catapult != null) {
            // Tension changes by 2 locally for instant feedback, while only the direction goes to
            // the server.
            catapult.setTension(catapult.getTension() + direction * 2.0F);
            ForgeMachineControlNetworking.sendCatapultTension(activeMachineEntityId, direction);
            return true;
        }
        AbstractCannonEntity cannon = getActiveCannon(client);
        if (cannon == null) {
            return false;
        }
        seedDesiredPitch(cannon);
        // Pitch moves one degree per scroll step within the cannon's barrel limits.
        desiredPitch = Mth.clamp(desiredPitch + direction,
                cannon.getMinimumBarrelPitch(), cannon.getMaximumBarrelPitch());
        // Clearing the cooldown lets the next tick send the new pitch at once.
        sendCooldown = 0;
        return true;
    }

    private static void updateLocalAimAndOperatorPosition(Minecraft client) {
        AbstractMedievalMachineEntity machine = getActiveMachine(client);
        if (machine == null || client.player == null) {
            return;
        }
        AbstractCannonEntity cannon = getActiveCannon(client);
        if (cannon != null) {
            seedDesiredPitch(cannon);
            // Applying the desired pitch to the local barrel each tick makes the barrel and the
            // preview follow scrolling before the server answers.
            cannon.setBarrelPitch(desiredPitch);
        }
        // Resets fall distance each tick while the player rides the machine.
        client.player.fallDistance = 0.0F;
    }

    /**
     * The first time the cannon is seen while aiming, the desired pitch starts from its barrel, so
     * a cannon that arrives after aiming began is not forced to pitch zero.
     */
    private static void seedDesiredPitch(AbstractCannonEntity cannon) {
        if (!desiredPitchSeeded) {
            desiredPitch = cannon.getBarrelPitch();
            desiredPitchSeeded = true;
        }
    }

    private static void sendMachineMovement(Minecraft client, float forward, float sideways) {
        boolean changed = Float.isNaN(lastSentForward)
                || Math.abs(forward - lastSentForward) > 0.001F
                || Math.abs(sideways - lastSentSideways) > 0.001F;
        // When nothing changed, a packet still goes out on every 10th unchanged tick as a
        // keep-alive.
        if (!changed && ++movementKeepAlive < 10) {
            return;
        }
        ForgeMachineControlNetworking.sendMove(activeMachineEntityId, forward, sideways);
        lastSentForward = forward;
        lastSentSideways = sideways;
        movementKeepAlive = 0;
    }

    private static void sendAimTarget(Minecraft client) {
        if (sendCooldown > 0) {
            sendCooldown--;
            return;
        }
        CatapultEntity catapult = getActiveCatapult(client);
        if (catapult != null) {
            // Catapults send no aim from here; they change only through tension, movement and fire
            // packets.
            return;
        }
        AbstractCannonEntity machine = getActiveCannon(client);
        if (machine == null || client.player == null) {
            return;
        }

        float absoluteYaw;
        // A stationary cannon turns at most 90 degrees either way from its base, e.g. base 0 and
        // player yaw 120 give an aim of 90.
        if (machine instanceof StationaryCannonEntity) {
            float baseYaw = machine.getBaseYaw();
            float offset = Mth.clamp(Mth.wrapDegrees(client.player.getYRot() - baseYaw), -90.0F, 90.0F);
            absoluteYaw = Mth.wrapDegrees(baseYaw + offset);
            machine.predictClientAimYaw(absoluteYaw);
        } else {
            // A field cannon aims where its body faces, so driving changes its yaw.
            absoluteYaw = machine.getYRot();
        }
        float pitch = desiredPitch;
        // Wrapping the yaw difference makes 179.98 versus -179.99 count as a change of 0.03, not
        // about 360.
        boolean changed = Float.isNaN(lastSentYawOffset)
                || Math.abs(Mth.wrapDegrees(absoluteYaw - lastSentYawOffset)) >= MIN_SEND_CHANGE
                || Math.abs(pitch - lastSentPitch) >= MIN_SEND_CHANGE;
        if (!changed) {
            return;
        }

        ForgeMachineControlNetworking.sendAim(activeMachineEntityId, absoluteYaw, pitch);
        lastSentYawOffset = absoluteYaw;
        lastSentPitch = pitch;
        sendCooldown = AIM_SEND_INTERVAL_TICKS;
    }

    @Nullable
    private static CatapultEntity getActiveCatapult(Minecraft client) {
        if (activeMachineEntityId < 0 || client.level == null) {
            return null;
        }
        Entity entity = client.level.getEntity(activeMachineEntityId);
        return entity instanceof CatapultEntity catapult && !catapult.isRemoved() ? catapult : null;
    }

    @Nullable
    private static AbstractCannonEntity getActiveCannon(Minecraft client) {
        if (activeMachineEntityId < 0 || client.level == null) {
            return null;
        }
        Entity entity = client.level.getEntity(activeMachineEntityId);
        return entity instanceof AbstractCannonEntity cannon && !cannon.isRemoved() ? cannon : null;
    }

    @Nullable
    private static FieldCannonEntity getActiveFieldCannon(Minecraft client) {
        if (activeMachineEntityId < 0 || client.level == null) {
            return null;
        }
        Entity entity = client.level.getEntity(activeMachineEntityId);
        return entity instanceof FieldCannonEntity cannon && !cannon.isRemoved() ? cannon : null;
    }
}
