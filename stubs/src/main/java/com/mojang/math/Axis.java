// Stand-in for Minecraft (not served here): only the members this mod calls.
package com.mojang.math;

import org.joml.Quaternionf;

@FunctionalInterface
public interface Axis {
    Axis XP = angle -> new Quaternionf().rotationX(angle);

    Axis YP = angle -> new Quaternionf().rotationY(angle);

    Axis ZP = angle -> new Quaternionf().rotationZ(angle);

    /** Radians. */
    Quaternionf rotation(float angle);

    default Quaternionf rotationDegrees(float degrees) {
        return rotation(degrees * (float) (Math.PI / 180.0));
    }
}
