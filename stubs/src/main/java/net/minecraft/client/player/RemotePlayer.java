// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.world.level.Level;

/** Another player as this client sees it (mirrored from the server each time the level lists it). */
public class RemotePlayer extends AbstractClientPlayer {
    public net.minecraft.world.level.GameType gameType = net.minecraft.world.level.GameType.SURVIVAL;

    public RemotePlayer(Level level, GameProfile profile) {
        super(level, profile);
    }

    @Override
    public boolean isSpectator() {
        return gameType == net.minecraft.world.level.GameType.SPECTATOR;
    }

    @Override
    public boolean isCreative() {
        return gameType == net.minecraft.world.level.GameType.CREATIVE;
    }
}
