/*
 * Handles a client request to hit an entity at spear range. The receiver reads a target entity id
 * and schedules attack on the server thread. attack checks, in order, the main-hand item, the
 * target, the distance and the line of sight, and returns silently at the first failure. Only when
 * every check passes does it attack and swing the main hand.
 */
package com.brirerio.mod.network;

import com.brirerio.mod.BrireRio;
import com.brirerio.mod.item.spear.SpearItem;

import net.minecraft.class_1268;
import net.minecraft.class_1297;
import net.minecraft.class_1799;
import net.minecraft.class_2960;
import net.minecraft.class_3222;

public final class SpearCombatNetworking {
    public static final class_2960 LONG_REACH_ATTACK = BrireRio.id("spear_long_reach_attack");

    private SpearCombatNetworking() {}

    public static void registerServer() {
        FabricPayloads.registerGlobalReceiver(LONG_REACH_ATTACK, (server, player, handler, buf, responseSender) -> {
            int targetId = buf.method_10816();
            server.execute(() -> attack(player, targetId));
        });
    }

    private static void attack(class_3222 player, int targetId) {
        class_1799 stack = player.method_6047();
        if (!(stack.method_7909() instanceof SpearItem spear)) {
            return;
        }
        class_1297 target = player.method_37908().method_8469(targetId);
        if (target == null || target == player || !target.method_5805() || target.method_7325()) {
            return;
        }
        // spear reach plus half the target's width, at least 0.35 blocks
        double maxDistance = spear.getReach() + Math.max(0.35D, target.method_17681() * 0.5D);
        // Comparing the squared distance with maxDistance squared gives the same result as
        // comparing plain distances, without a square root.
        if (player.method_5858(target) > maxDistance * maxDistance) {
            return;
        }
        // The range check alone would allow hits through walls; this sight check also requires the
        // player to see the target.
        if (!player.method_6057(target)) {
            return;
        }
        player.method_7324(target);
        player.method_23667(class_1268.field_5808, true);
    }
}
