// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public abstract class AbstractClientPlayer extends Player {
    protected AbstractClientPlayer(Level level, GameProfile profile) {
        // Starts at yaw 0 in this stub, where Minecraft's client player takes the level's shared
        // spawn angle.
        super(level, level.getSharedSpawnPos(), 0.0F, profile);
    }

    /** Takes over what the client is told of a player: place, look, motion, pose, health and held items. */
    public void mirror(Player source) {
        if (getId() != source.getId()) setId(source.getId());
        xo = source.xo;
        yo = source.yo;
        zo = source.zo;
        setPos(source.getX(), source.getY(), source.getZ());
        yRotO = source.yRotO;
        xRotO = source.xRotO;
        setYRot(source.getYRot());
        setXRot(source.getXRot());
        yHeadRot = source.yHeadRot;
        yHeadRotO = source.yHeadRotO;
        yBodyRot = source.yBodyRot;
        yBodyRotO = source.yBodyRotO;
        setDeltaMovement(source.getDeltaMovement());
        setOnGround(source.onGround());
        setPose(source.getPose());
        setShiftKeyDown(source.isShiftKeyDown());
        fallDistance = source.fallDistance;
        tickCount = source.tickCount;
        if (getHealth() != source.getHealth()) setHealth(source.getHealth());
        var mine = getInventory();
        var theirs = source.getInventory();
        for (int i = 0; i < theirs.getContainerSize(); i++) {
            if (!net.minecraft.world.item.ItemStack.matches(mine.getItem(i), theirs.getItem(i))) mine.setItem(i, theirs.getItem(i).copy());
        }
        mine.selected = theirs.selected;
    }
}
