/*
 * Keeps a static map from player UUID to the position of the machine that player is bound to.
 * start overwrites any earlier binding, so each player maps to at most one machine. stop, isAiming
 * and getMachinePos look up by UUID alone.
 */
package com.brirerio.mod.siege.common;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_2338;
import net.minecraft.class_3222;

import org.jetbrains.annotations.Nullable;

/**
 * 攻城机器操作者绑定的服务端状态容器。
 *
 * <p>名字保留“瞄准”，实际记录的是当前哪个玩家被绑定为哪台机器的操作者。</p>
 *
 * <p>只在服务端主线程访问，因此使用普通 HashMap。</p>
 */
public final class SiegeAimingManager {

    /** 当前正被绑定操作的玩家 → 它操作的机器位置。 */
    private static final Map<UUID, class_2338> ACTIVE_MACHINES = new HashMap<>();

    private SiegeAimingManager() {}

    // =========================================================================
    // 注册 / 注销
    // =========================================================================

    public static void start(class_3222 player, class_2338 machinePos) {
        // A second start for the same player replaces the previous position rather than adding
        // one.
        ACTIVE_MACHINES.put(player.method_5667(), machinePos.method_10062());
    }

    public static void stop(UUID playerId) {
        // Removing an absent UUID changes nothing, so calling stop more than once, as with
        // notifyStopped followed by a disconnect, has no further effect.
        ACTIVE_MACHINES.remove(playerId);
    }

    // =========================================================================
    // 查询
    // =========================================================================

    public static boolean isAiming(UUID playerId) {
        return ACTIVE_MACHINES.containsKey(playerId);
    }

    /** 若未在操作任何机器，返回 null。 */
    @Nullable
    public static class_2338 getMachinePos(UUID playerId) {
        return ACTIVE_MACHINES.get(playerId);
    }
}
