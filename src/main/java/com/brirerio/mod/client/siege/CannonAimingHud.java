/*
 * Draws the cannon aiming overlay on every HUD frame while ClientSiegeAimingController reports an
 * active cannon. The overlay has a centre reticle, a horizontal yaw scale near the bottom, a
 * vertical pitch scale at the right edge, a rounded angle readout and a leave hint. Yaw comes from
 * where the player is looking relative to the cannon. Pitch comes from the controller's scroll-set
 * value.
 */
package com.brirerio.mod.client.siege;

import com.brirerio.mod.blockentity.machine.cannon.StationaryCannonBlockEntity;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3532;

@Environment(EnvType.CLIENT)
public final class CannonAimingHud {
    private static final int PANEL_BACKGROUND = 0x99000000;
    private static final int PANEL_BORDER = 0xCC8A785B;
    private static final int TRACK = 0x884A4A4A;
    private static final int MARKER = 0xFFE7D6AF;
    private static final int TEXT = 0xFFF2E8D5;
    private static final int MUTED_TEXT = 0xFFB8AA91;

    private CannonAimingHud() {
    }

    public static void register() {
        // Registered once; render itself decides on each frame whether anything is drawn, so
        // nothing has to be unregistered when aiming stops.
        HudRenderCallback.EVENT.register(CannonAimingHud::render);
    }

    private static void render(class_332 context, float tickDelta) {
        class_310 client = class_310.method_1551();
        // Nothing is drawn when not aiming, when the player or world is absent, or when the
        // options flag field_1842 is set.
        if (!ClientSiegeAimingController.isAiming() || client.field_1724 == null || client.field_1687 == null || client.field_1690.field_1842) {
            return;
        }

        StationaryCannonBlockEntity cannon = ClientSiegeAimingController.getActiveCannon(client);
        if (cannon == null) {
            return;
        }

        // Yaw is the player's look angle relative to the cannon's facing, already clamped to
        // -90..90; pitch is the scroll-controlled value in -5..45.
        float yaw = ClientSiegeAimingController.getCurrentYawOffset(client);
        float pitch = ClientSiegeAimingController.getDesiredPitch();

        int width = client.method_22683().method_4486();
        int height = client.method_22683().method_4502();
        int centreX = width / 2;
        int centreY = height / 2;

        drawReticle(context, centreX, centreY);
        // The yaw scale sits 48 pixels above the bottom edge and the pitch scale 34 pixels in from
        // the right edge, each centred on the middle of the screen.
        drawYawScale(context, centreX, height - 48, yaw);
        drawPitchScale(context, width - 34, centreY, pitch);

        class_2561 values = class_2561.method_43469("hud.medieval-machinery.cannon.angles", Math.round(yaw), Math.round(pitch));
        int valuesWidth = client.field_1772.method_27525(values);
        // The backing panel is the text width plus 6 pixels of padding on each side and 14 pixels
        // tall (height-30 to height-16); the text starts 3 pixels below the panel's top.
        context.method_25294(centreX - valuesWidth / 2 - 6, height - 30, centreX + valuesWidth / 2 + 6, height - 16, PANEL_BACKGROUND);
        context.method_27535(client.field_1772, values, centreX - valuesWidth / 2, height - 27, TEXT);

        class_2561 leave = class_2561.method_43471("hud.medieval-machinery.cannon.leave");
        context.method_27535(client.field_1772, leave, 8, height - 16, MUTED_TEXT);
    }

    /**
     * Four 6-pixel arms leave a small gap around the centre, and a dark 3-pixel square from x-1 to
     * x+2 covers the exact centre.
     */
    private static void drawReticle(class_332 context, int x, int y) {
        context.method_25294(x - 8, y, x - 2, y + 1, MARKER);
        context.method_25294(x + 3, y, x + 9, y + 1, MARKER);
        context.method_25294(x, y - 8, x + 1, y - 2, MARKER);
        context.method_25294(x, y + 3, x + 1, y + 9, MARKER);
        context.method_25294(x - 1, y - 1, x + 2, y + 2, 0xCC000000);
    }

    private static void drawYawScale(class_332 context, int centreX, int y, float yaw) {
        int halfWidth = 90;
        int left = centreX - halfWidth;
        int right = centreX + halfWidth;

        context.method_25294(left - 3, y - 7, right + 3, y + 8, PANEL_BACKGROUND);
        context.method_25294(left - 3, y - 7, right + 3, y - 6, PANEL_BORDER);
        context.method_25294(left, y, right + 1, y + 1, TRACK);
        // This fixed tick at centreX marks a yaw offset of zero.
        context.method_25294(centreX, y - 3, centreX + 1, y + 4, PANEL_BORDER);

        // Maps -90..90 onto 0..1 across the 180-pixel track: yaw 0 gives 0.5 and puts the marker
        // at centreX, and yaw 45 gives 0.75 and centreX+45. Values outside the range are clamped
        // to the track ends.
        float normalized = class_3532.method_15363((yaw - -90.0F) / 180.0F, 0.0F, 1.0F);
        int markerX = left + Math.round(normalized * (right - left));
        context.method_25294(markerX - 1, y - 5, markerX + 2, y + 6, MARKER);
    }

    private static void drawPitchScale(class_332 context, int x, int centreY, float pitch) {
        int halfHeight = 70;
        int top = centreY - halfHeight;
        int bottom = centreY + halfHeight;

        context.method_25294(x - 7, top - 3, x + 8, bottom + 3, PANEL_BACKGROUND);
        context.method_25294(x + 7, top - 3, x + 8, bottom + 3, PANEL_BORDER);
        context.method_25294(x, top, x + 1, bottom + 1, TRACK);

        // Maps -5..45 onto 0..1, measured upward from the bottom: pitch 20 gives 0.5 so markerY
        // equals centreY, pitch 45 reaches top, and -5 sits at bottom.
        float normalized = class_3532.method_15363((pitch - -5.0F) / 50.0F, 0.0F, 1.0F);
        int markerY = bottom - Math.round(normalized * (bottom - top));
        context.method_25294(x - 5, markerY - 1, x + 6, markerY + 2, MARKER);
    }
}
