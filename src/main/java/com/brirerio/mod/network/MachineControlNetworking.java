/*
 * Connects client control packets to the machine entity a player is operating, using
 * BrireRioControlRegistry sessions (player, entity id, world) as the shared state.
 * MachineControlSync is given a handler so the start and stop notices record or clear the session
 * and tell the client. Every incoming packet is checked against that session through exactMachine
 * before a machine is touched. Block breaking is refused while a session exists, and disconnects,
 * world changes and server shutdown release machines and clear sessions.
 */
package com.brirerio.mod.network;

import com.brirerio.mod.BrireRio;
import com.brirerio.mod.entity.catapult.CatapultEntity;
import com.brirerio.mod.entity.machine.AbstractMedievalMachineEntity;
import com.brirerio.mod.machine.control.MachineControlSync;
import com.brirerio.mod.machine.control.BrireRioControlRegistry;
import com.brirerio.mod.machine.control.BrireRioOperable;

import net.fabricmc.fabric.api.entity.event.v1.ServerEntityWorldChangeEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.class_1297;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

/**
 * MachineControlNetworking는 클라이언트가 제출한 조종 요청을 공개된 제어 기계 동작과 연결한다.
 */
public final class MachineControlNetworking {
    public static final class_2960 START_AIMING = BrireRio.id("machine/start_control");
    public static final class_2960 STOP_AIMING = BrireRio.id("machine/stop_control");
    public static final class_2960 REQUEST_STOP_AIMING = BrireRio.id("machine/request_stop_control");
    public static final class_2960 UPDATE_AIM = BrireRio.id("machine/update_aim");
    public static final class_2960 MOVE_MACHINE = BrireRio.id("machine/move");
    public static final class_2960 ADJUST_CATAPULT_TENSION = BrireRio.id("machine/catapult_tension");
    public static final class_2960 FIRE_CATAPULT = BrireRio.id("machine/catapult_fire");

    private MachineControlNetworking() {
    }

    public static void registerServer() {
        // Routes start and stop notices from MachineControlSync to the methods below, which keep
        // the registry and the client in step.
        MachineControlSync.install(new MachineControlSync.Handler() {
            @Override
            public void notifyStarted(class_3222 player, AbstractMedievalMachineEntity machine) {
                MachineControlNetworking.notifyStarted(player, machine);
            }

            @Override
            public void notifyStopped(class_3222 player, AbstractMedievalMachineEntity machine) {
                MachineControlNetworking.notifyStopped(player, machine);
            }
        });
        FabricPayloads.registerGlobalReceiver(REQUEST_STOP_AIMING, (server, player, handler, buf, responseSender) -> {
            int id = buf.method_10816();
            server.execute(() -> stop(player, id));
        });
        FabricPayloads.registerGlobalReceiver(UPDATE_AIM, (server, player, handler, buf, responseSender) -> {
            int id = buf.method_10816();
            float yaw = buf.readFloat();
            float pitch = buf.readFloat();
            server.execute(() -> updateAim(player, id, yaw, pitch));
        });
        FabricPayloads.registerGlobalReceiver(MOVE_MACHINE, (server, player, handler, buf, responseSender) -> {
            int id = buf.method_10816();
            float forward = buf.readFloat();
            float sideways = buf.readFloat();
            server.execute(() -> {
                // Non-finite input such as NaN or infinity is dropped before it can reach the
                // machine's movement.
                if (!Float.isFinite(forward) || !Float.isFinite(sideways)) {
                    return;
                }
                BrireRioOperable machine = exactMachine(player, id);
                // Only machines reporting themselves mobile accept movement; others ignore
                // MOVE_MACHINE packets.
                if (machine != null && machine.brireRio$isMobile()) {
                    machine.brireRio$move(player.method_5667(), forward, sideways);
                }
            });
        });
        FabricPayloads.registerGlobalReceiver(ADJUST_CATAPULT_TENSION, (server, player, handler, buf, responseSender) -> {
            int id = buf.method_10816();
            float direction = buf.readFloat();
            server.execute(() -> {
                if (!Float.isFinite(direction)) {
                    return;
                }
                if (exactMachine(player, id) instanceof CatapultEntity catapult) {
                    catapult.adjustTension(player.method_5667(), direction);
                }
            });
        });
        FabricPayloads.registerGlobalReceiver(FIRE_CATAPULT, (server, player, handler, buf, responseSender) -> {
            int id = buf.method_10816();
            server.execute(() -> {
                if (exactMachine(player, id) instanceof CatapultEntity catapult) {
                    catapult.fire(player.method_5667());
                }
            });
        });
        // Returning false from the BEFORE callback cancels the break, so a player with an active
        // control session cannot break blocks.
        PlayerBlockBreakEvents.BEFORE.register((world, player, pos, state, be) -> !BrireRioControlRegistry.isControlling(player.method_5667()));
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> releaseDisconnected(handler.field_14140));
        ServerEntityWorldChangeEvents.AFTER_PLAYER_CHANGE_WORLD.register((player, origin, destination) -> releaseWorldChanged(player, origin));
        // All sessions are dropped on shutdown so none remain for a later server start in the same
        // process.
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> BrireRioControlRegistry.clearAll());
    }

    public static void notifyStarted(class_3222 player, AbstractMedievalMachineEntity machine) {
        // The session is recorded before START_AIMING is sent, so packets the client sends in
        // response already find a matching session.
        BrireRioControlRegistry.start(player, machine.method_5628());
        class_2540 buf = PacketByteBufs.create();
        buf.method_10804(machine.method_5628());
        FabricPayloads.send(player, START_AIMING, buf);
    }

    public static void notifyStopped(class_3222 player, AbstractMedievalMachineEntity machine) {
        BrireRioControlRegistry.Session session = BrireRioControlRegistry.get(player.method_5667());
        // A stop for any other entity or world is ignored, so an outdated notice cannot end the
        // player's current session.
        if (session == null || session.entityId() != machine.method_5628() || !session.world().equals(machine.method_37908().method_27983())) {
            return;
        }
        BrireRioControlRegistry.stop(player.method_5667());
        class_2540 buf = PacketByteBufs.create();
        buf.method_10804(machine.method_5628());
        FabricPayloads.send(player, STOP_AIMING, buf);
    }

    private static void updateAim(class_3222 player, int id, float yaw, float pitch) {
        // Non-finite angles are ignored.
        if (Float.isFinite(yaw) && Float.isFinite(pitch)) {
            BrireRioOperable machine = exactMachine(player, id);
            if (machine != null) {
                machine.brireRio$setAim(player.method_5667(), yaw, pitch);
            }
        }
    }

    private static void stop(class_3222 player, int id) {
        BrireRioControlRegistry.Session session = BrireRioControlRegistry.get(player.method_5667());
        // A stop request naming an entity other than the session's is ignored.
        if (session == null || session.entityId() != id) {
            return;
        }
        BrireRioOperable machine = exactMachine(player, id);
        if (machine != null) {
            // Releasing may already end the session through the stop notice; if the registry no
            // longer has one afterwards, nothing more is sent here, so the client gets STOP_AIMING
            // once.
            machine.brireRio$release(player.method_5667());
            if (BrireRioControlRegistry.get(player.method_5667()) == null) {
                return;
            }
        }
        // Reached when the machine could not be resolved or release left the session in place; the
        // session is cleared and the client told directly.
        BrireRioControlRegistry.stop(player.method_5667());
        class_2540 buf = PacketByteBufs.create();
        buf.method_10804(id);
        FabricPayloads.send(player, STOP_AIMING, buf);
    }

    /**
     * Returns a machine only if the session matches the id and the player's current world, the
     * entity exists as a BrireRioOperable not flagged by method_31481, and the machine still lists
     * this player as its operator; otherwise null.
     */
    private static BrireRioOperable exactMachine(class_3222 player, int id) {
        BrireRioControlRegistry.Session session = BrireRioControlRegistry.get(player.method_5667());
        if (session == null || session.entityId() != id || session.world() != player.method_37908().method_27983()) {
            return null;
        }
        class_1297 entity = player.method_37908().method_8469(id);
        if (!(entity instanceof BrireRioOperable machine) || entity.method_31481()) {
            return null;
        }
        return machine.brireRio$isOperatedBy(player.method_5667()) ? machine : null;
    }

    /**
     * The machine is looked up in the origin world because the player has already moved; the
     * session is cleared in every case, even when nothing was found.
     */
    private static void releaseWorldChanged(class_3222 player, class_3218 origin) {
        BrireRioControlRegistry.Session session = BrireRioControlRegistry.get(player.method_5667());
        if (session != null && session.world() == origin.method_27983()) {
            class_1297 entity = origin.method_8469(session.entityId());
            if (entity instanceof BrireRioOperable machine) {
                machine.brireRio$release(player.method_5667());
            }
        }
        BrireRioControlRegistry.stop(player.method_5667());
    }

    /**
     * Uses the player's current world for the lookup and, as with world changes, always clears the
     * session afterwards.
     */
    private static void releaseDisconnected(class_3222 player) {
        BrireRioControlRegistry.Session session = BrireRioControlRegistry.get(player.method_5667());
        if (session != null && session.world() == player.method_37908().method_27983()) {
            class_1297 entity = player.method_37908().method_8469(session.entityId());
            if (entity instanceof BrireRioOperable machine) {
                machine.brireRio$release(player.method_5667());
            }
        }
        BrireRioControlRegistry.stop(player.method_5667());
    }
}
