/*
 * Routes every custom play channel of the mod through one generic payload record that holds raw
 * bytes. registerTypes declares each channel once, with its direction, in Fabric's payload
 * registry and gives it a codec that copies bytes and enforces a size limit. On sending, pack
 * turns a filled buffer into a Data record. On receiving, registerGlobalReceiver wraps the bytes
 * in a fresh buffer, hands it to a Receiver and then releases it. Feature classes such as
 * AdminGuiNetworking therefore build and read buffers as before and never define payload classes
 * of their own.
 */
package com.brirerio.mod.network;

import io.netty.buffer.Unpooled;

import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_3244;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;
import net.minecraft.server.MinecraftServer;

public final class FabricPayloads {
    private FabricPayloads() {
    }

    /**
     * Builds a new payload type id for the channel on each call; register and pack both rely on
     * ids for the same channel being equal.
     */
    public static class_8710.class_9154<Data> id(class_2960 id) {
        return new class_8710.class_9154<>(id);
    }

    /**
     * Each channel gets its own codec whose lambdas capture the channel, the id and the limit, so
     * error messages name the channel that overflowed.
     */
    private static void register(class_2960 channel, boolean serverBound) {
        class_8710.class_9154<Data> id = id(channel);
        // Serverbound payloads get a smaller size limit than clientbound ones.
        int max = serverBound ? 32767 : 1048576;
        // The encoder writes the bytes with no length prefix. The decoder therefore takes every
        // readable byte left in the frame as the payload, and it checks the limit before
        // allocating the array.
        class_9139<class_9129, Data> codec = class_9139.method_56437((buf, value) -> {
            if (value.bytes().length > max) {
                throw new IllegalArgumentException("Payload too large: " + channel);
            }
            buf.method_52983(value.bytes());
        }, buf -> {
            int size = buf.readableBytes();
            if (size > max) {
                throw new IllegalArgumentException("Payload too large: " + channel);
            }
            byte[] bytes = new byte[size];
            buf.method_52979(bytes);
            return new Data(id, bytes);
        });
        // The direction flag picks the registry: client-to-server for serverBound,
        // server-to-client otherwise. A channel registered in only one direction can only be used
        // in that direction.
        PayloadTypeRegistry<class_9129> registry;
        if (serverBound) {
            registry = PayloadTypeRegistry.playC2S();
        } else {
            registry = PayloadTypeRegistry.playS2C();
        }
        registry.register(id, codec);
    }

    /**
     * Must run before any channel below is sent or given a receiver. The first block lists
     * serverbound channels and the last block clientbound ones, and each channel appears exactly
     * once, so it gets exactly one direction and one size limit.
     */
    public static void registerTypes() {
        register(AdminGuiNetworking.ADMIN_GUI_ACTION, true);
        register(KingdomNetworking.ACTION, true);
        register(KingdomNetworking.DIPLOMACY_ACTION, true);
        register(KingdomNetworking.DIPLOMACY_REQUEST, true);
        register(KingdomNetworking.REQUEST, true);
        register(MachineControlNetworking.ADJUST_CATAPULT_TENSION, true);
        register(MachineControlNetworking.FIRE_CATAPULT, true);
        register(MachineControlNetworking.MOVE_MACHINE, true);
        register(MachineControlNetworking.REQUEST_STOP_AIMING, true);
        register(MachineControlNetworking.UPDATE_AIM, true);
        register(RaidSetupNetworking.SAVE, true);
        register(SoldierCommandNetworking.BODYGUARD_EDIT_SELECT, true);
        register(SoldierCommandNetworking.BODYGUARD_EDIT_START, true);
        register(SoldierCommandNetworking.BODYGUARD_EDIT_STOP, true);
        register(SoldierCommandNetworking.CASTLE_DELETE, true);
        register(SoldierCommandNetworking.COMMAND, true);
        register(SoldierCommandNetworking.ENTITY_GROUP_CONTEXT_REQUEST, true);
        register(SoldierCommandNetworking.GROUP_MUTATION, true);
        register(SoldierCommandNetworking.GROUP_STATUS_REQUEST, true);
        register(SoldierCommandNetworking.GROUP_TRANSFER_RESPONSE, true);
        register(SoldierNetworking.CASTLE_TRANSFER_REQUEST, true);
        register(SoldierNetworking.GUI_DISMOUNT, true);
        register(SoldierNetworking.GUI_MOUNT, true);
        register(SoldierNetworking.GUI_SUPPLY, true);
        register(SoldierNetworking.MACHINE_ASSIGN_CLEAR, true);
        register(SoldierNetworking.MACHINE_ASSIGN_SELECT, true);
        register(SoldierNetworking.MACHINE_ASSIGN_START, true);
        register(SoldierNetworking.MACHINE_ASSIGN_STOP, true);
        register(SoldierNetworking.OBSERVATION_EDIT_ACTION, true);
        register(SoldierNetworking.OBSERVATION_EDIT_START, true);
        register(SoldierNetworking.OBSERVATION_EDIT_STOP, true);
        register(SoldierNetworking.OPEN_INVENTORY, true);
        register(SoldierNetworking.PATROL_ADD_POINT, true);
        register(SoldierNetworking.PATROL_CLEAR_ROUTE, true);
        register(SoldierNetworking.PATROL_EDIT_START, true);
        register(SoldierNetworking.PATROL_EDIT_STOP, true);
        register(SoldierNetworking.PATROL_MENU_REQUEST, true);
        register(SoldierNetworking.PATROL_REMOVE_LAST, true);
        register(SoldierNetworking.PREFERRED_SUPPLY_CLEAR, true);
        register(SoldierNetworking.PREFERRED_SUPPLY_EDIT_START, true);
        register(SoldierNetworking.QUARTERMASTER_COMPOSTER_CLEAR, true);
        register(SoldierNetworking.QUARTERMASTER_COMPOSTER_EDIT_START, true);
        register(SoldierNetworking.QUARTERMASTER_FARM_EDIT_ACTION, true);
        register(SoldierNetworking.QUARTERMASTER_FARM_EDIT_STOP, true);
        register(SoldierNetworking.QUARTERMASTER_FIELDS_CLEAR, true);
        register(SoldierNetworking.QUARTERMASTER_FIELD_EDIT_START, true);
        register(SoldierNetworking.QUARTERMASTER_FIELD_REMOVE, true);
        register(SoldierNetworking.RENAME, true);
        register(SoldierNetworking.TRANSFER_REQUEST, true);
        register(SoldierNetworking.TRANSFER_RESPONSE, true);
        register(SpearCombatNetworking.LONG_REACH_ATTACK, true);
        register(WatchpostNetworking.ASSIGN_CASTLE_AREA, true);
        register(WatchpostNetworking.ASSIGN_GROUP_CASTLE, true);
        register(WatchpostNetworking.ASSIGN_RALLY, true);
        register(WatchpostNetworking.ASSIGN_SUPPLY, true);
        register(WatchpostNetworking.ASSIGN_TAX, true);
        register(WatchpostNetworking.BREAK_ACTION, true);
        register(WatchpostNetworking.CASTLE_AREA_EDIT_ACTION, true);
        register(WatchpostNetworking.CASTLE_AREA_EDIT_CLEAR, true);
        register(WatchpostNetworking.CASTLE_AREA_EDIT_STOP, true);
        register(WatchpostNetworking.DETACH_GROUP_CASTLE, true);
        register(WatchpostNetworking.PROMOTE, true);
        register(WatchpostNetworking.RALLY_EDIT_ACTION, true);
        register(WatchpostNetworking.RALLY_EDIT_STOP, true);
        register(WatchpostNetworking.RECRUIT, true);
        register(WatchpostNetworking.RENAME, true);
        register(WatchpostNetworking.SUPPLY_EDIT_ACTION, true);
        register(WatchpostNetworking.SUPPLY_EDIT_STOP, true);
        register(WatchpostNetworking.TAX_EDIT_ACTION, true);
        register(WatchpostNetworking.TAX_EDIT_STOP, true);
        register(AdminGuiNetworking.OPEN_ADMIN_GUI, false);
        register(KingdomNetworking.DIPLOMACY_SNAPSHOT, false);
        register(KingdomNetworking.ONBOARDING_SNAPSHOT, false);
        register(KingdomNetworking.SNAPSHOT, false);
        register(MachineControlNetworking.START_AIMING, false);
        register(MachineControlNetworking.STOP_AIMING, false);
        register(RaidSetupNetworking.OPEN, false);
        register(SoldierCommandNetworking.ENTITY_GROUP_CONTEXT_SNAPSHOT, false);
        register(SoldierCommandNetworking.GROUP_STATUS_SNAPSHOT, false);
        register(SoldierCommandNetworking.GROUP_TRANSFER_CONFIRM, false);
        register(SoldierNetworking.MACHINE_ASSIGN_RESULT, false);
        register(SoldierNetworking.OPEN_PATROL_MENU, false);
        register(SoldierNetworking.OPEN_TRANSFER_CONFIRM, false);
        register(SoldierNetworking.PATROL_ROUTE_SNAPSHOT, false);
        register(SoldierNetworking.QUARTERMASTER_FARM_EDIT_COMPLETE, false);
        register(WatchpostNetworking.BREAK_PROMPT, false);
        register(WatchpostNetworking.CASTLE_AREA_EDIT_SNAPSHOT, false);
        register(WatchpostNetworking.RALLY_EDIT_SNAPSHOT, false);
        register(WatchpostNetworking.SUPPLY_EDIT_SNAPSHOT, false);
        register(WatchpostNetworking.TAX_CHEST_SYNC, false);
        register(WatchpostNetworking.TAX_EDIT_SNAPSHOT, false);
        register(WickerBasketCarryNetworking.SYNC, false);
    }

    /**
     * Takes ownership of buf: it copies the readable bytes starting at readerIndex without moving
     * the index, then always releases buf, even if the copy throws, so callers must not touch buf
     * afterwards.
     */
    public static Data pack(class_2960 channel, class_2540 buf) {
        try {
            byte[] bytes = new byte[buf.readableBytes()];
            buf.method_52952(buf.readerIndex(), bytes);
            return new Data(id(channel), bytes);
        } finally {
            buf.release();
        }
    }

    /**
     * Wraps the record's array without copying it, so writes to the returned buffer would change
     * the payload bytes; reading from it leaves them as they are.
     */
    public static class_2540 unpack(Data data) {
        return new class_2540(Unpooled.wrappedBuffer(data.bytes()));
    }

    /**
     * The buffer is consumed by pack and released before the packet goes out.
     */
    public static void send(class_3222 player, class_2960 channel, class_2540 buf) {
        ServerPlayNetworking.send(player, pack(channel, buf));
    }

    /**
     * The buffer handed to the receiver lives only while receive runs. Any work deferred to
     * another thread must read its fields first, as AdminGuiNetworking does before calling
     * server.execute.
     */
    public static void registerGlobalReceiver(class_2960 channel, Receiver receiver) {
        ServerPlayNetworking.registerGlobalReceiver(id(channel), (data, context) -> {
            class_2540 buf = unpack(data);
            try {
                // The player's network handler field is passed as the handler argument, alongside
                // the server, the buffer and the response sender from the Fabric context.
                receiver.receive(context.server(), context.player(), context.player().field_13987, buf, context.responseSender());
            } finally {
                buf.release();
            }
        });
    }

    /**
     * One record type serves every channel; only the id tells them apart, and it is what the codec
     * and receiver lookup match on.
     */
    public record Data(class_8710.class_9154<Data> id, byte[] bytes) implements class_8710 {
        @Override
        public class_8710.class_9154<Data> method_56479() {
            return id;
        }
    }

    /**
     * Gives handlers the server, player, connection handler, buffer and response sender in one
     * callback, so they work with a raw buffer instead of a typed payload.
     */
    @FunctionalInterface
    public interface Receiver {
        void receive(MinecraftServer server, class_3222 player, class_3244 handler, class_2540 buf, PacketSender responseSender);
    }
}
