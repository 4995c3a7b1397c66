/*
 * Links the aiming registry with the client over the network. Each of the two receivers reads a
 * machine position from its packet (UPDATE_AIM also reads two floats). Each then defers its work
 * to the server thread with server.execute, and acts only if the player's registered machine
 * matches that position. notifyStarted and notifyStopped change the registry first and then send
 * the position to the player. While a player is registered, block breaking is vetoed for them, and
 * a disconnect removes their entry.
 */
package com.brirerio.mod.network;

import com.brirerio.mod.BrireRio;
import com.brirerio.mod.blockentity.machine.cannon.StationaryCannonBlockEntity;
import com.brirerio.mod.siege.common.SiegeAimingManager;

import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_2338;
import net.minecraft.class_2540;
import net.minecraft.class_2561;
import net.minecraft.class_2586;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_3532;

/**
 * 攻城机器瞄准操作者的服务端管理 + 网络收发。
 *
 * <p>S → C 发送：START_AIMING、STOP_AIMING。<br>
 * C → S 接收：REQUEST_STOP_AIMING（请求停止操作）、UPDATE_AIM（上报镜头 yaw/pitch）。</p>
 *
 * <p>玩家断线时通过 DISCONNECT 清理操作者状态。</p>
 */
public final class SiegeAimingNetworking {
    /** 服务端 → 客户端：开始瞄准。Payload：BlockPos（machine）。 */
    public static final class_2960 START_AIMING    = BrireRio.id("siege/start_aiming");

    /** 服务端 → 客户端：停止瞄准。Payload：BlockPos（machine）。 */
    public static final class_2960 STOP_AIMING     = BrireRio.id("siege/stop_aiming");

    /** 客户端 → 服务端：请求停止操作者。Payload：BlockPos（machine）。 */
    public static final class_2960 REQUEST_STOP_AIMING = BrireRio.id("siege/request_stop_aiming");

    /** 客户端 → 服务端：上报瞄准镜头 yaw/pitch。Payload：BlockPos + 2 floats。 */
    public static final class_2960 UPDATE_AIM      = BrireRio.id("siege/update_aim");

    private SiegeAimingNetworking() {}

    // =========================================================================
    // 服务端注册
    // =========================================================================

    public static void registerServer() {
        // Payload fields are read inside the callback, and only the plain decoded values are
        // captured by the deferred task that runs on the server thread.
        ServerPlayNetworking.registerGlobalReceiver(REQUEST_STOP_AIMING, (server, player, handler, buf, resp) -> {
            class_2338 machinePos = buf.method_10811();
            server.execute(() -> handleStopRequest(player, machinePos));
        });

        ServerPlayNetworking.registerGlobalReceiver(UPDATE_AIM, (server, player, handler, buf, resp) -> {
            class_2338 machinePos = buf.method_10811();
            // Read order must match the client's write order: position, then yaw offset, then
            // pitch.
            float yawOffset     = buf.readFloat();
            float pitch         = buf.readFloat();
            server.execute(() -> handleAimUpdate(player, machinePos, yawOffset, pitch));
        });

        // 瞄准期间禁止破坏方块。
        PlayerBlockBreakEvents.BEFORE.register(
                (world, player, pos, state, be) -> !SiegeAimingManager.isAiming(player.method_5667()));

        // 玩家断线：清理操作者状态。
        ServerPlayConnectionEvents.DISCONNECT.register((playConn, server) ->
                SiegeAimingManager.stop(playConn.field_14140.method_5667()));
    }

    // =========================================================================
    // 服务端业务逻辑
    // =========================================================================

    /**
     * 开始瞄准：登记操作者并通知客户端。
     */
    public static void notifyStarted(class_3222 player, class_2338 machinePos) {
        // The player is registered before the packet goes out, so aim updates the client sends
        // after START_AIMING already pass the position check in handleAimUpdate.
        SiegeAimingManager.start(player, machinePos);
        class_2540 buf = PacketByteBufs.create();
        buf.method_10807(machinePos);
        ServerPlayNetworking.send(player, START_AIMING, buf);
    }

    /**
     * 停止瞄准：注销操作者并通知客户端。
     */
    public static void notifyStopped(class_3222 player, class_2338 machinePos) {
        // The entry is removed first, so any aim update that arrives afterwards fails the registry
        // check and is dropped.
        SiegeAimingManager.stop(player.method_5667());
        class_2540 buf = PacketByteBufs.create();
        buf.method_10807(machinePos);
        ServerPlayNetworking.send(player, STOP_AIMING, buf);
    }

    // =========================================================================
    // 包处理辅助
    // =========================================================================

    private static void handleAimUpdate(class_3222 player, class_2338 machinePos,
                                         float yawOffset, float pitch) {
        class_2338 activePos = SiegeAimingManager.getMachinePos(player.method_5667());
        // Packets from a player with no registration, or naming a different machine (for example a
        // late packet for a cannon just left), are ignored.
        if (activePos == null || !activePos.equals(machinePos)) return;

        class_2586 be = player.method_37908().method_8321(activePos);
        // Any other block entity type is ignored here and the registration is kept. For a cannon,
        // the yaw offset is limited to -90..90 and the pitch to -5..45 (for example 120 becomes 90
        // and -10 becomes -5) before they reach setAimTarget with the player's UUID.
        if (be instanceof StationaryCannonBlockEntity cannonBE) {
            // 限制偏航 / 俯仰范围后写入炮台。
            cannonBE.setAimTarget(player.method_5667(),
                    class_3532.method_15363(yawOffset, -90f, 90f),
                    class_3532.method_15363(pitch,     -5f, 45f));
        }
    }

    private static void handleStopRequest(class_3222 player, class_2338 machinePos) {
        class_2338 activePos = SiegeAimingManager.getMachinePos(player.method_5667());
        // Same ownership check as for aim updates: the request must name the machine the player is
        // registered to.
        if (activePos == null || !activePos.equals(machinePos)) return;

        class_2586 be = player.method_37908().method_8321(activePos);
        if (be instanceof StationaryCannonBlockEntity cannonBE) {
            // If the cannon does not release this player, nothing is sent and the registry entry
            // stays in place.
            if (!cannonBE.releaseOperator(player.method_5667())) return;
            // notifyStopped clears the registry entry and tells the client, and then the player is
            // shown a translated message.
            notifyStopped(player, activePos);
            player.method_7353(
                    class_2561.method_43471("message.medieval-machinery.stationary_cannon.aiming_stopped"), true);
        } else {
            // The block at the registered position is no longer a cannon, so only the registry
            // entry is dropped and no STOP_AIMING packet is sent.
            SiegeAimingManager.stop(player.method_5667());
        }
    }

}
