// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.server.network;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.PacketSendListener;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** The player side of the in-process connection: packets sent to the client are kept (newest last). */
public class ServerGamePacketListenerImpl {
    public final ServerPlayer player;
    private final MinecraftServer server;
    private final List<Packet<?>> sent = new ArrayList<>();

    public ServerGamePacketListenerImpl(MinecraftServer server, ServerPlayer player) {
        this.server = server;
        this.player = player;
    }

    public void send(Packet<?> packet, PacketSendListener listener) {
        sent.add(packet);
        if (sent.size() > 256) sent.remove(0);
    }

    public List<Packet<?>> sentPackets() { return sent; }

    public void disconnect(Component reason) { server.getPlayerList().remove(player); }
}
