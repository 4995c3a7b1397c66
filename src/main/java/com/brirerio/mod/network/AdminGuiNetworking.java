/*
 * Carries a guillotine's admin settings screen between server and client. openFor sends the player
 * only the block position; registerServer handles action packets that hold a position, an action
 * code and an optional text value. The packet is decoded on the receiving thread. The change then
 * runs on the server thread, after permission, block-entity and distance checks, and calls one
 * setter or toggle on GuillotineBlockEntity.
 */
package com.brirerio.mod.network;

import com.brirerio.mod.BrireRio;
import com.brirerio.mod.block.machine.guillotine.GuillotineBlockEntity;
import com.brirerio.mod.block.machine.guillotine.PunishmentMode;

import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.minecraft.class_2338;
import net.minecraft.class_2540;
import net.minecraft.class_2586;
import net.minecraft.class_2960;
import net.minecraft.class_3222;

public final class AdminGuiNetworking {
    public static final class_2960 OPEN_ADMIN_GUI = BrireRio.id("open_admin_gui");
    public static final class_2960 ADMIN_GUI_ACTION = BrireRio.id("admin_gui_action");

    /**
     * These codes are the wire format of ADMIN_GUI_ACTION: 0 to 4 choose a punishment mode and the
     * rest toggle or save a field, so the client must send the same numbers.
     */
    public static final int ACTION_MODE_NONE = 0;
    public static final int ACTION_MODE_ADVENTURE = 1;
    public static final int ACTION_MODE_BAN_24H = 2;
    public static final int ACTION_MODE_PERMANENT = 3;
    public static final int ACTION_MODE_CUSTOM = 4;
    public static final int ACTION_TOGGLE_BROADCAST = 10;
    public static final int ACTION_SAVE_NAME = 20;
    public static final int ACTION_SAVE_CUSTOM_COMMAND = 21;
    public static final int ACTION_TOGGLE_HEAD_DROP = 22;
    public static final int ACTION_TOGGLE_EXECUTIONER = 24;

    private AdminGuiNetworking() {
    }

    public static void openFor(class_3222 player, class_2338 pos) {
        class_2540 buf = PacketByteBufs.create();
        buf.method_10807(pos);
        FabricPayloads.send(player, OPEN_ADMIN_GUI, buf);
    }

    public static void registerServer() {
        FabricPayloads.registerGlobalReceiver(ADMIN_GUI_ACTION, (server, player, handler, packet, responseSender) -> {
            class_2338 pos = packet.method_10811();
            int action = packet.method_10816();
            // All fields are read here, before server.execute, because
            // FabricPayloads.registerGlobalReceiver releases the buffer as soon as this callback
            // returns. The text is optional: with no bytes left it becomes an empty string, and it
            // is read with a 512-character cap.
            String textValue = packet.readableBytes() > 0 ? packet.method_10800(512) : "";

            server.execute(() -> {
                // Only operators within reach may change the guillotine settings.
                if (!player.method_5687(2)) return;

                class_2586 blockEntity = player.method_37908().method_8321(pos);
                if (!(blockEntity instanceof GuillotineBlockEntity guillotine)) return;
                // Distance is taken to the block's centre, hence the 0.5 offsets; a result above
                // 64.0 drops the request without reply.
                if (player.method_5649(pos.method_10263() + 0.5D, pos.method_10264() + 0.5D, pos.method_10260() + 0.5D) > 64.0D) return;

                // Unknown codes reach the empty default and change nothing; textValue only matters
                // for 20 and 21, e.g. action 20 with text "Gate" stores "Gate" as the display
                // name.
                switch (action) {
                    case ACTION_MODE_NONE -> guillotine.setPunishmentMode(PunishmentMode.NONE);
                    case ACTION_MODE_ADVENTURE -> guillotine.setPunishmentMode(PunishmentMode.ADVENTURE_10_MINUTES);
                    case ACTION_MODE_BAN_24H -> guillotine.setPunishmentMode(PunishmentMode.BAN_24_HOURS);
                    case ACTION_MODE_PERMANENT -> guillotine.setPunishmentMode(PunishmentMode.PERMANENT_BAN);
                    case ACTION_MODE_CUSTOM -> guillotine.setPunishmentMode(PunishmentMode.CUSTOM_COMMAND);
                    case ACTION_TOGGLE_BROADCAST -> guillotine.toggleBroadcastExecution();
                    case ACTION_SAVE_NAME -> guillotine.setDisplayName(textValue);
                    case ACTION_SAVE_CUSTOM_COMMAND -> guillotine.setCustomCommand(textValue);
                    case ACTION_TOGGLE_HEAD_DROP -> guillotine.toggleHeadDrop();
                    case ACTION_TOGGLE_EXECUTIONER -> guillotine.toggleExecutionerEnabled();
                    default -> {
                    }
                }
            });
        });
    }
}
