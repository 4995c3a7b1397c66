/*
 * Turns an ammunition item into a firing range and launch speed. maximumRange picks the configured
 * range for the matching cannonball and adds a fixed bonus, and launchSpeed inverts the projectile
 * range formula using that range.
 */
package com.brirerio.mod.machine.cannon;

import com.brirerio.mod.config.BrireRioConfig;
import com.brirerio.mod.registry.ModItems;

import net.minecraft.world.item.Item;

/**
 * 初速度由期望水平射程和固定重力反推。
 */
public final class CannonBallistics
{
    /** 在各弹种配置射程之上额外增加的射程。 */
    private static final float CANNONBALL_RANGE_BONUS = 24.0F;

    private CannonBallistics()
    {
    }

    public static float maximumRange(Item ammunition)
    {
        BrireRioConfig config = BrireRioConfig.get();
        if (ammunition == ModItems.TNT_CANNONBALL)
        {
            return config.tnt.range + CANNONBALL_RANGE_BONUS;
        }
        if (ammunition == ModItems.HEAVY_IRON_CANNONBALL)
        {
            return config.heavyIron.range + CANNONBALL_RANGE_BONUS;
        }
        if (ammunition == ModItems.IRON_CANNONBALL)
        {
            return config.iron.range + CANNONBALL_RANGE_BONUS;
        }
        // Any item that is not one of the three listed cannonballs falls back to the stone range,
        // including non-ammunition items.
        return config.stone.range + CANNONBALL_RANGE_BONUS;
    }

    public static float launchSpeed(Item ammunition)
    {
        double desiredRange = maximumRange(ammunition);
        double gravity = 0.05D;
        double sinTwoTheta = Math.sin(Math.toRadians(80.0D));
        // Solves R = v²·sin(2θ)/g for v with 2θ at 80 degrees; a total range of 40 gives
        // sqrt(40·0.05/0.985) ≈ 1.42.
        return (float) Math.sqrt(desiredRange * gravity / sinTwoTheta);
    }
}
