/*
 * Turns a barrel pitch in degrees into a pose for the elevation support. The trunnion point is
 * rotated about the barrel pivot in the Y-Z plane, and the support head moves by that point's
 * displacement. The stem is then rescaled and tilted so that it reaches from its fixed anchor to
 * the moved head.
 */
package com.brirerio.mod.client.cannon;

/** Computes how the elevation support stem and head follow the barrel pitch. */
public final class CannonElevationSupportPose {
    private CannonElevationSupportPose() {
    }

    public record Pose(float stemScaleY, float stemRotationX, float headShiftY, float headShiftZ) {
    }

    public static Pose forFortress(final float pitch) {
        return calculate(
                Math.max(-5.0F, Math.min(70.0F, pitch)),
                12.0, 5.0, 9.0, -6.0, 5.75, -6.0, 9.75, 4.5, 0.5);
    }

    public static Pose forField(final float pitch) {
        // Pitch is clamped to -5..70 and then offset by 12, so the field layout is at rest at
        // pitch 12. There the shift is zero and the stem spans 18 - 14 = 4 against a reference
        // length of 4, giving scale 1 and rotation 0.
        final double angle = Math.max(-5.0F, Math.min(70.0F, pitch)) - 12.0;
        return calculate(angle, 16.5, 4.0, 18.25, -5.6,
                14.0, -5.6, 17.6, 4.0, 0.4);
    }

    private static Pose calculate(final double angle, final double barrelPivotY, final double barrelPivotZ,
            final double trunnionY, final double trunnionZ, final double elevationAnchorY,
            final double elevationAnchorZ, final double platformFaceY, final double referenceLength,
            final double headOverlap) {
        final double radians = Math.toRadians(angle);
        final double cosine = Math.cos(radians);
        final double sine = Math.sin(radians);

        final double dy = trunnionY - barrelPivotY;
        final double dz = trunnionZ - barrelPivotZ;
        final double rotatedY = barrelPivotY + dy * cosine - dz * sine;
        final double rotatedZ = barrelPivotZ + dy * sine + dz * cosine;
        final double shiftY = rotatedY - trunnionY;
        final double shiftZ = rotatedZ - trunnionZ;

        final double modelStartY = platformFaceY + shiftY + headOverlap;
        final double deltaY = modelStartY - elevationAnchorY;
        final double deltaZ = trunnionZ + shiftZ - elevationAnchorZ;
        // For the fortress at pitch 0, deltaY is 10.25 - 5.75 = 4.5 and deltaZ is 0. That gives
        // scale 4.5 / 4.5 = 1 and rotation atan2(0, 4.5) = 0 radians, an upright stem at its
        // modelled length.
        final double scale = Math.hypot(deltaY, deltaZ) / referenceLength;
        final float rotation = (float) Math.atan2(deltaZ, deltaY);
        return new Pose((float) scale, rotation, (float) shiftY, (float) shiftZ);
    }
}
