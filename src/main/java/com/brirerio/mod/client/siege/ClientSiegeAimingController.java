/*
 * Server packets set or clear the active cannon position, and everything else depends on that one
 * static field. At the start of each client tick, tick wipes movement input and pins the hotbar
 * slot. It then moves the player to a seat point beside the barrel, mirrors the aim onto the block
 * entity as a local preview, sends throttled UPDATE_AIM packets and spawns trajectory particles.
 * Pitch changes only through handleMouseScroll and yaw only through where the player looks;
 * CannonAimingHud reads both through the public getters. Local state remains until STOP_AIMING or
 * a disconnect clears it.
 */
package com.brirerio.mod.client.siege;

import com.brirerio.mod.block.machine.cannon.StationaryCannonBlock;
import com.brirerio.mod.blockentity.machine.cannon.StationaryCannonBlockEntity;
import com.brirerio.mod.network.SiegeAimingNetworking;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.minecraft.class_2338;
import net.minecraft.class_239;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2540;
import net.minecraft.class_2680;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_3959;

import org.jetbrains.annotations.Nullable;

/**
 * Client state for operating one stationary cannon at a time. The server starts and ends aiming by
 * packet. While aiming, movement keys and two other key bindings are suppressed, the player is held beside
 * the cannon, and aim changes are sent at most every third tick.
 */
@Environment(EnvType.CLIENT)
public final class ClientSiegeAimingController {
    /**
     * Ticks to wait between sends: after a send at tick t the cooldown is 2, ticks t+1 and t+2
     * only count it down, and tick t+3 may send again.
     */
    private static final int AIM_SEND_INTERVAL_TICKS = 2;
    /**
     * Degrees that either angle must move since the last packet before another is sent; a 0.2° yaw
     * drift alone sends nothing, while a one-degree scroll step always passes.
     */
    private static final float MIN_SEND_CHANGE = 0.25F;

    @Nullable
    private static class_2338 activeMachinePos;
    /**
     * Stays true from the start of aiming until key field_1832 is first seen released, so a key
     * still held when aiming began cannot immediately request a stop.
     */
    private static boolean waitingForInitialShiftRelease;
    /**
     * Holds the key state from the previous tick, so that only the moment of pressing is acted on.
     */
    private static boolean shiftWasDown;
    private static int sendCooldown;
    /**
     * NaN means nothing has been sent yet in this session, which forces the first check in
     * sendAimTarget to send.
     */
    private static float lastSentYawOffset = Float.NaN;
    private static float lastSentPitch = Float.NaN;
    /**
     * Captured at the start of aiming and written back on every tick, so the selected slot cannot
     * change while aiming.
     */
    private static int lockedHotbarSlot;
    private static float desiredPitch;
    /**
     * Incremented on every call to renderTrajectoryPreview and never reset, so the
     * every-third-tick rhythm carries over between sessions.
     */
    private static int trajectoryParticleTick;

    private ClientSiegeAimingController() {
    }

    public static boolean isAiming() {
        return activeMachinePos != null;
    }

    public static float getDesiredPitch() {
        return desiredPitch;
    }

    /**
     * Same offset as the one sent to the server: the player's yaw minus the facing's base angle,
     * passed through method_15393 and clamped to -90..90. Returns 0 when not aiming or when the
     * block at the position is not a cannon with FACING.
     */
    public static float getCurrentYawOffset(class_310 client) {
        if (activeMachinePos == null || client.field_1724 == null || client.field_1687 == null) {
            return 0.0F;
        }

        class_2680 state = client.field_1687.method_8320(activeMachinePos);
        if (state.method_26204() instanceof StationaryCannonBlock && state.method_28498(StationaryCannonBlock.FACING)) {
            float baseYaw = state.method_11654(StationaryCannonBlock.FACING).method_10144();
            return class_3532.method_15363(class_3532.method_15393(client.field_1724.method_36454() - baseYaw), -90.0F, 90.0F);
        }

        return 0.0F;
    }

    @Nullable
    public static StationaryCannonBlockEntity getActiveCannon(class_310 client) {
        if (activeMachinePos == null || client.field_1687 == null) {
            return null;
        }

        // Returns null when the block entity at the stored position is missing or is of another
        // type.
        return client.field_1687.method_8321(activeMachinePos) instanceof StationaryCannonBlockEntity cannon ? cannon : null;
    }

    public static void register() {
        ClientPlayNetworking.registerGlobalReceiver(SiegeAimingNetworking.START_AIMING, (client, handler, buffer, responseSender) -> {
            // The position is read inside the handler, and only the state change is handed to the
            // client thread through execute.
            class_2338 machinePos = buffer.method_10811();
            client.execute(() -> beginAiming(client, machinePos));
        });

        ClientPlayNetworking.registerGlobalReceiver(SiegeAimingNetworking.STOP_AIMING, (client, handler, buffer, responseSender) -> {
            // The position is read but not used, so whichever cannon is currently active is
            // cleared.
            buffer.method_10811();
            client.execute(ClientSiegeAimingController::clearAiming);
        });

        ClientTickEvents.START_CLIENT_TICK.register(ClientSiegeAimingController::tick);
        // Disconnecting also clears the state, so aiming never carries over past the connection.
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> client.execute(ClientSiegeAimingController::clearAiming));
    }

    private static void beginAiming(class_310 client, class_2338 machinePos) {
        activeMachinePos = machinePos.method_10062();
        waitingForInitialShiftRelease = true;
        // Captured now so that a key already held at the start is not taken as a new press.
        shiftWasDown = client.field_1690.field_1832.method_1434();
        sendCooldown = 0;
        lastSentYawOffset = Float.NaN;
        lastSentPitch = Float.NaN;
        lockedHotbarSlot = client.field_1724 != null ? client.field_1724.method_31548().field_7545 : 0;
        desiredPitch = 0.0F;
        // Pitch starts from the cannon's stored target, so the first scroll adjusts from where the
        // barrel already points; without a loaded block entity it stays 0.
        if (client.field_1687 != null && client.field_1687.method_8321(machinePos) instanceof StationaryCannonBlockEntity cannon) {
            desiredPitch = cannon.getTargetPitch();
        }
    }

    private static void clearAiming() {
        class_310 client = class_310.method_1551();
        // Must run before activeMachinePos is set to null, because the position is needed to find
        // the cannon whose preview is removed.
        if (activeMachinePos != null && client.field_1687 != null && client.field_1687.method_8321(activeMachinePos) instanceof StationaryCannonBlockEntity cannon) {
            cannon.clearClientAimPreview();
        }
        activeMachinePos = null;
        waitingForInitialShiftRelease = false;
        shiftWasDown = false;
        sendCooldown = 0;
        lastSentYawOffset = Float.NaN;
        lastSentPitch = Float.NaN;
        lockedHotbarSlot = 0;
        desiredPitch = 0.0F;
    }

    private static void tick(class_310 client) {
        if (activeMachinePos == null || client.field_1724 == null || client.field_1687 == null) {
            return;
        }

        // Movement input and movement keys are cleared every tick start, before the player's input is computed.
        client.field_1690.field_1894.method_23481(false);
        client.field_1690.field_1881.method_23481(false);
        client.field_1690.field_1913.method_23481(false);
        client.field_1690.field_1849.method_23481(false);
        client.field_1690.field_1903.method_23481(false);
        client.field_1724.field_3913.field_3905 = 0.0F;
        client.field_1724.field_3913.field_3907 = 0.0F;
        client.field_1724.field_3913.field_3904 = false;
        client.field_1724.field_3913.field_3903 = false;
        // Two further key bindings are also forced up on every tick.
        client.field_1690.field_1886.method_23481(false);
        client.field_1690.field_1822.method_23481(false);
        client.field_1724.method_31548().field_7545 = lockedHotbarSlot;
        // method_1436 is called until it returns false, so no press counted for this key is left
        // over after the tick.
        while (client.field_1690.field_1822.method_1436()) {
            // Discard any queued presses of this key.
        }

        // The position and local preview are updated before sending, so both use the same yaw for
        // this tick. The stop-key check runs last, and while waiting for the first release it
        // returns only after these calls have already run.
        updateLocalAimAndOperatorPosition(client);
        sendAimTarget(client);
        renderTrajectoryPreview(client);

        boolean shiftDown = client.field_1690.field_1832.method_1434();
        if (waitingForInitialShiftRelease) {
            if (!shiftDown) {
                waitingForInitialShiftRelease = false;
            }
            shiftWasDown = shiftDown;
            return;
        }

        // Only the rising edge sends a request; aiming continues locally until the server answers
        // with STOP_AIMING, and another press repeats the request.
        if (shiftDown && !shiftWasDown) {
            class_2540 buffer = PacketByteBufs.create();
            buffer.method_10807(activeMachinePos);
            ClientPlayNetworking.send(SiegeAimingNetworking.REQUEST_STOP_AIMING, buffer);
        }

        shiftWasDown = shiftDown;
    }

    private static void renderTrajectoryPreview(class_310 client) {
        // Runs on every third call; tick has already checked that the world and player are
        // present.
        if (++trajectoryParticleTick % 3 != 0 || activeMachinePos == null) {
            return;
        }

        if (!(client.field_1687.method_8321(activeMachinePos) instanceof StationaryCannonBlockEntity cannon)) {
            return;
        }

        class_2680 state = client.field_1687.method_8320(activeMachinePos);
        class_243 position = cannon.getPreviewMuzzlePosition(state);
        class_243 velocity = cannon.getPreviewDirection(state).method_1021(cannon.getPreviewLaunchSpeed());
        class_243 impact = position;
        boolean foundImpact = false;

        // Steps the shot for up to 200 ticks, ray-casting each segment from position to next with
        // the player passed as the entity. A particle is dropped at the start of the segment on
        // every third step.
        for (int tick = 0; tick < 200; tick++) {
            class_243 next = position.method_1019(velocity);
            class_239 hit = client.field_1687.method_17742(new class_3959(position, next, class_3959.class_3960.field_17558, class_3959.class_242.field_1348, client.field_1724));
            // On a miss the impact point follows the segment end; on a hit it is the exact hit
            // location.
            impact = hit.method_17783() == class_239.class_240.field_1333 ? next : hit.method_17784();
            if (tick % 3 == 0) {
                client.field_1687.method_8406(class_2398.field_11207, position.field_1352, position.field_1351, position.field_1350, 0.0, 0.0, 0.0);
            }
            if (hit.method_17783() != class_239.class_240.field_1333) {
                foundImpact = true;
                break;
            }
            // Falling below the world's minimum height ends the path without an impact ring.
            if (next.field_1351 < client.field_1687.method_31607()) {
                break;
            }
            position = next;
            // Drag and then gravity are applied on each step: a velocity of (0, 1, 0) becomes (0,
            // 0.94, 0) after one step.
            velocity = velocity.method_1021(0.99).method_1031(0.0, -0.05, 0.0);
        }

        // The ring is drawn only for a real hit; running all 200 steps or dropping below the
        // bottom leaves foundImpact false.
        if (foundImpact) {
            // Twelve particles 30° apart on a circle of radius 0.32 blocks, placed 0.03 above the
            // impact point.
            for (int i = 0; i < 12; i++) {
                double angle = Math.PI * 2.0 * i / 12.0;
                client.field_1687.method_8406(class_2398.field_11205, impact.field_1352 + Math.cos(angle) * 0.32, impact.field_1351 + 0.03, impact.field_1350 + Math.sin(angle) * 0.32, 0.0, 0.0, 0.0);
            }
        }
    }

    public static boolean handleMouseScroll(double verticalAmount) {
        if (activeMachinePos == null || verticalAmount == 0.0) {
            return false;
        }

        // Only the sign of the scroll matters: each event moves pitch by exactly one degree,
        // clamped to the same -5..45 range the HUD scale shows.
        float direction = verticalAmount > 0.0 ? 1.0F : -1.0F;
        desiredPitch = class_3532.method_15363(desiredPitch + direction, -5.0F, 45.0F);
        // The cooldown is cleared so the new pitch goes out on the next tick instead of waiting
        // out the throttle. The method returns true whenever aiming with a non-zero scroll, even
        // if the clamp left the pitch unchanged.
        sendCooldown = 0;
        return true;
    }

    private static void updateLocalAimAndOperatorPosition(class_310 client) {
        class_2680 state = client.field_1687.method_8320(activeMachinePos);
        if (!(state.method_26204() instanceof StationaryCannonBlock) || !state.method_28498(StationaryCannonBlock.FACING)) {
            return;
        }

        float baseYaw = state.method_11654(StationaryCannonBlock.FACING).method_10144();
        float yawOffset = class_3532.method_15363(class_3532.method_15393(client.field_1724.method_36454() - baseYaw), -90.0F, 90.0F);
        float cannonPitch = desiredPitch;
        if (client.field_1687.method_8321(activeMachinePos) instanceof StationaryCannonBlockEntity cannon) {
            // The preview gets the player's raw yaw offset and the scroll pitch. The seat below
            // follows the cannon's own getYawOffset(1.0F), so the player is placed according to
            // the barrel's yaw.
            cannon.setClientAimPreview(yawOffset, cannonPitch);
            float cannonYaw = baseYaw + cannon.getYawOffset(1.0F);
            double radians = Math.toRadians(cannonYaw);
            double rightOffset = 0.45;
            // The seat point is 1.35 blocks from the block centre along the barrel's yaw and 0.45
            // to one side, at the block's own y. For cannonYaw 0 that gives x = bx + 0.05 and z =
            // bz - 0.85.
            double x = activeMachinePos.method_10263() + 0.5 + Math.sin(radians) * 1.35 - Math.cos(radians) * rightOffset;
            double y = activeMachinePos.method_10264();
            double z = activeMachinePos.method_10260() + 0.5 - Math.cos(radians) * 1.35 - Math.sin(radians) * rightOffset;
            double dx = client.field_1724.method_23317() - x;
            double dy = client.field_1724.method_23318() - y;
            double dz = client.field_1724.method_23321() - z;
            // 0.0025 is 0.05 squared, so the player is moved only when more than 0.05 blocks away
            // from the seat, which avoids a reposition on every tick.
            if (dx * dx + dy * dy + dz * dz > 0.0025) {
                client.field_1724.method_30634(x, y, z);
            }
            // Velocity and field_6017 are zeroed on every tick whether or not the player was
            // moved.
            client.field_1724.method_18800(0.0, 0.0, 0.0);
            client.field_1724.field_6017 = 0.0F;
        }
    }

    private static void sendAimTarget(class_310 client) {
        // The cooldown counts down on every tick. A block that is not a cannon skips sending
        // without setting the cooldown again.
        if (sendCooldown > 0) {
            sendCooldown--;
            return;
        }

        class_2680 state = client.field_1687.method_8320(activeMachinePos);
        if (!(state.method_26204() instanceof StationaryCannonBlock) || !state.method_28498(StationaryCannonBlock.FACING)) {
            return;
        }

        float baseYaw = state.method_11654(StationaryCannonBlock.FACING).method_10144();
        float yawOffset = class_3532.method_15363(class_3532.method_15393(client.field_1724.method_36454() - baseYaw), -90.0F, 90.0F);
        float cannonPitch = desiredPitch;
        // Angles are compared with the last sent values, not the last computed ones, so slow drift
        // builds up until it reaches 0.25° and is then sent.
        boolean changed = Float.isNaN(lastSentYawOffset)
                || Math.abs(yawOffset - lastSentYawOffset) >= MIN_SEND_CHANGE
                || Math.abs(cannonPitch - lastSentPitch) >= MIN_SEND_CHANGE;
        if (!changed) {
            return;
        }

        // The packet body is the cannon position, followed by the yaw offset and the pitch as
        // floats.
        class_2540 buffer = PacketByteBufs.create();
        buffer.method_10807(activeMachinePos);
        buffer.writeFloat(yawOffset);
        buffer.writeFloat(cannonPitch);
        ClientPlayNetworking.send(SiegeAimingNetworking.UPDATE_AIM, buffer);
        lastSentYawOffset = yawOffset;
        lastSentPitch = cannonPitch;
        // Only an actual send restarts the cooldown.
        sendCooldown = AIM_SEND_INTERVAL_TICKS;
    }
}
