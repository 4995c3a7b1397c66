/*
 * Carries operable-machine control between client and server over one payload channel: the client
 * sends ControlPacket actions (stop, aim, move, catapult tension, catapult fire), and the server
 * answers with StatePacket start or stop notices. register wires it all up. It registers both
 * packet types, installs a MachineControlSync handler that keeps BrireRioControlRegistry sessions
 * in step with the client, and subscribes the static event handlers. Each control packet is queued
 * onto the server thread and checked against the sender's registry session and the entity's own
 * operator check before it is dispatched. Sessions end on logout or dimension change, and all are
 * cleared when the server stops.
 */
package com.brirerio.mod.network;

import com.brirerio.mod.client.control.ForgeMachineControlClientHandler;
import com.brirerio.mod.entity.catapult.CatapultEntity;
import com.brirerio.mod.entity.machine.AbstractMedievalMachineEntity;
import com.brirerio.mod.machine.control.MachineControlSync;
import com.brirerio.mod.machine.control.BrireRioControlRegistry;
import com.brirerio.mod.machine.control.BrireRioOperable;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Minimal NeoForge transport for operable machine control. Packets contain only the operation, the
 * target entity id, and two scalar values needed by that one operation.
 */
public final class ForgeMachineControlNetworking
{
    private static final NeoPayloadChannel CHANNEL = new NeoPayloadChannel(ResourceLocation.fromNamespaceAndPath("medieval-machinery", "machine_control"));
    /**
     * Running registration index: each register call takes the next value, so the first call gives
     * ControlPacket 0 and StatePacket 1.
     */
    private static int discriminator;

    private ForgeMachineControlNetworking()
    {
    }

    public static void register(final PayloadRegistrar registrar)
    {
        // ControlPacket is sent with sendToServer and handled by handleServer (flag true), while
        // StatePacket is sent to a player and handled on the client (flag false).
        CHANNEL.register(registrar, discriminator++, ControlPacket.class, ControlPacket::encode, ControlPacket::decode, ForgeMachineControlNetworking::handleServer, true);
        CHANNEL.register(registrar, discriminator++, StatePacket.class, StatePacket::encode, StatePacket::decode, ForgeMachineControlNetworking::handleClient, false);
        // Bridges machine-side start and stop events to the registry and to the controlling
        // player's client.
        MachineControlSync.install(new MachineControlSync.Handler()
        {
            @Override
            public void notifyStarted(final ServerPlayer player, final AbstractMedievalMachineEntity machine)
            {
                // The session is recorded before the start notice goes out, so control packets the
                // client sends after receiving it find a matching session.
                BrireRioControlRegistry.start(player, machine.getId());
                CHANNEL.sendToPlayer(player, new StatePacket(true, machine.getId()));
            }

            @Override
            public void notifyStopped(final ServerPlayer player, final AbstractMedievalMachineEntity machine)
            {
                final BrireRioControlRegistry.Session session = BrireRioControlRegistry.get(player.getUUID());
                // The stop notice applies only when the session names this exact machine id in
                // this machine's dimension; a notice about any other machine leaves the current
                // session and the client untouched.
                if (session == null || session.entityId() != machine.getId() || !session.world().equals(machine.level().dimension()))
                {
                    return;
                }
                BrireRioControlRegistry.stop(player.getUUID());
                CHANNEL.sendToPlayer(player, new StatePacket(false, machine.getId()));
            }
        });
        // Subscribes the static @SubscribeEvent methods below (logout, dimension change, block
        // break, server stopping).
        NeoForge.EVENT_BUS.register(ForgeMachineControlNetworking.class);
    }

    private static void handleServer(final ControlPacket packet, final Supplier<IPayloadContext> contextSupplier)
    {
        final IPayloadContext context = contextSupplier.get();
        // When no server player can be taken from the context, the packet is silently dropped.
        final ServerPlayer player = NeoPayloadChannel.sender(context);
        if (player != null)
        {
            // Work is deferred to the server thread so that registry and world access happen
            // there, not on the network thread.
            context.enqueueWork(() -> apply(player, packet));
        }
    }

    private static void handleClient(final StatePacket packet, final Supplier<IPayloadContext> contextSupplier)
    {
        final IPayloadContext context = contextSupplier.get();
        // The client handler is reached only through runClient's nested supplier, which receives
        // the started flag and entity id from the packet.
        context.enqueueWork(() -> NeoPayloadChannel.runClient(() -> () -> ForgeMachineControlClientHandler.apply(packet.started, packet.entityId)));
    }

    public static void sendStop(final int entityId)
    {
        // STOP uses no scalar values, so both slots are zero.
        CHANNEL.sendToServer(new ControlPacket(Action.STOP, entityId, 0.0f, 0.0f));
    }

    public static void sendAim(final int entityId, final float yawDegrees, final float pitchDegrees)
    {
        CHANNEL.sendToServer(new ControlPacket(Action.AIM, entityId, yawDegrees, pitchDegrees));
    }

    public static void sendMove(final int entityId, final float forward, final float sideways)
    {
        CHANNEL.sendToServer(new ControlPacket(Action.MOVE, entityId, forward, sideways));
    }

    public static void sendCatapultTension(final int entityId, final float delta)
    {
        // The tension delta travels in the first slot; the second is unused.
        CHANNEL.sendToServer(new ControlPacket(Action.CATAPULT_TENSION, entityId, delta, 0.0f));
    }

    public static void sendCatapultFire(final int entityId)
    {
        CHANNEL.sendToServer(new ControlPacket(Action.CATAPULT_FIRE, entityId, 0.0f, 0.0f));
    }

    /**
     * STOP is handled before the finite-value check because its scalar slots carry nothing.
     */
    private static void apply(final ServerPlayer player, final ControlPacket packet)
    {
        if (packet.action == Action.STOP)
        {
            final BrireRioControlRegistry.Session session = BrireRioControlRegistry.get(player.getUUID());
            // STOP for any entity other than the one in the player's session is ignored, so a
            // stale stop cannot end a newer session.
            if (session == null || session.entityId() != packet.entityId)
            {
                return;
            }
            // If the machine still exists and is operated by this player, it is released first;
            // when that release already cleared the session, nothing more is done here.
            final BrireRioOperable operated = exactMachine(player, packet.entityId);
            if (operated != null)
            {
                operated.brireRio$release(player.getUUID());
                if (BrireRioControlRegistry.get(player.getUUID()) == null)
                {
                    return;
                }
            }
            // Also reached when the machine is gone or no longer operated by this player, so the
            // client is still told it stopped, e.g. after the entity was removed.
            BrireRioControlRegistry.stop(player.getUUID());
            CHANNEL.sendToPlayer(player, new StatePacket(false, packet.entityId));
            return;
        }
        // NaN or infinite values reject every non-STOP action, including CATAPULT_FIRE, which
        // ignores them anyway.
        if (!Float.isFinite(packet.first) || !Float.isFinite(packet.second))
        {
            return;
        }
        final BrireRioOperable machine = exactMachine(player, packet.entityId);
        if (machine == null)
        {
            return;
        }
        switch (packet.action)
        {
            case AIM -> machine.brireRio$setAim(player.getUUID(), packet.first, packet.second);
            // MOVE is ignored for machines that report themselves not mobile.
            case MOVE -> { if (machine.brireRio$isMobile()) machine.brireRio$move(player.getUUID(), packet.first, packet.second); }
            // Catapult actions sent for any other machine type are ignored.
            case CATAPULT_TENSION -> { if (machine instanceof CatapultEntity catapult) catapult.adjustTension(player.getUUID(), packet.first); }
            case CATAPULT_FIRE -> { if (machine instanceof CatapultEntity catapult) catapult.fire(player.getUUID()); }
            default -> { }
        }
    }

    /**
     * Returns the machine only if the player has a session for this id, that session's dimension
     * is the player's current one, the entity exists in the player's level and is not removed, and
     * it reports this player as its operator; otherwise it returns null.
     */
    private static BrireRioOperable exactMachine(final ServerPlayer player, final int id)
    {
        final BrireRioControlRegistry.Session session = BrireRioControlRegistry.get(player.getUUID());
        if (session == null || session.entityId() != id || session.world() != player.level().dimension())
        {
            return null;
        }
        final Entity entity = player.level().getEntity(id);
        if (!(entity instanceof BrireRioOperable machine) || entity.isRemoved())
        {
            return null;
        }
        return machine.brireRio$isOperatedBy(player.getUUID()) ? machine : null;
    }

    /**
     * Looks the machine up in the session's stored dimension, not the player's current one, so it
     * can still be released after a dimension change. The registry entry is removed even when no
     * machine is found, and no StatePacket is sent from here.
     */
    private static void release(final ServerPlayer player)
    {
        final BrireRioControlRegistry.Session session = BrireRioControlRegistry.get(player.getUUID());
        if (session != null && player.getServer() != null)
        {
            final ServerLevel world = player.getServer().getLevel(session.world());
            if (world != null)
            {
                final Entity entity = world.getEntity(session.entityId());
                if (entity instanceof BrireRioOperable machine)
                {
                    machine.brireRio$release(player.getUUID());
                }
            }
        }
        BrireRioControlRegistry.stop(player.getUUID());
    }

    @SubscribeEvent
    public static void onLogout(final PlayerEvent.PlayerLoggedOutEvent event)
    {
        if (event.getEntity() instanceof ServerPlayer player)
        {
            release(player);
        }
    }

    /**
     * Changing dimension ends control, which also leaves later control packets failing the
     * dimension check in exactMachine.
     */
    @SubscribeEvent
    public static void onDimensionChange(final PlayerEvent.PlayerChangedDimensionEvent event)
    {
        if (event.getEntity() instanceof ServerPlayer player)
        {
            release(player);
        }
    }

    @SubscribeEvent
    public static void onBlockBreak(final BlockEvent.BreakEvent event)
    {
        // While a player controls a machine, every block break they trigger is cancelled.
        if (event.getPlayer() instanceof ServerPlayer player && BrireRioControlRegistry.isControlling(player.getUUID()))
        {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onServerStopping(final ServerStoppingEvent event)
    {
        // Empties every session when the server stops.
        BrireRioControlRegistry.clearAll();
    }

    /**
     * The order of these constants matters, because writeEnum and readEnum carry the enum through
     * the buffer.
     */
    public enum Action { STOP, AIM, MOVE, CATAPULT_TENSION, CATAPULT_FIRE }

    /**
     * Wire order is action, varint entity id, first float, second float; decode reads in that same
     * order. Meaning of the two floats depends on the action, e.g. yaw and pitch for AIM, forward
     * and sideways for MOVE.
     */
    public static final class ControlPacket
    {
        final Action action;
        final int entityId;
        final float first;
        final float second;

        public ControlPacket(final Action action, final int entityId, final float first, final float second)
        {
            this.action = action;
            this.entityId = entityId;
            this.first = first;
            this.second = second;
        }

        static void encode(final ControlPacket packet, final FriendlyByteBuf buf)
        {
            buf.writeEnum(packet.action);
            buf.writeVarInt(packet.entityId);
            buf.writeFloat(packet.first);
            buf.writeFloat(packet.second);
        }

        static ControlPacket decode(final FriendlyByteBuf buf)
        {
            return new ControlPacket(buf.readEnum(Action.class), buf.readVarInt(), buf.readFloat(), buf.readFloat());
        }
    }

    /**
     * Server-to-client notice: started is true when control begins and false when it ends, for the
     * given entity id.
     */
    public static final class StatePacket
    {
        final boolean started;
        final int entityId;

        StatePacket(final boolean started, final int entityId)
        {
            this.started = started;
            this.entityId = entityId;
        }

        static void encode(final StatePacket packet, final FriendlyByteBuf buf)
        {
            buf.writeBoolean(packet.started);
            buf.writeVarInt(packet.entityId);
        }

        static StatePacket decode(final FriendlyByteBuf buf)
        {
            return new StatePacket(buf.readBoolean(), buf.readVarInt());
        }
    }
}
