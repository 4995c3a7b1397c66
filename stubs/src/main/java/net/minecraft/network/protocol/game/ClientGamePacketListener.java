// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.PacketListener;

/** The client's side of play packets; each handle method applies one packet to the client's world. */
public interface ClientGamePacketListener extends PacketListener {
}
