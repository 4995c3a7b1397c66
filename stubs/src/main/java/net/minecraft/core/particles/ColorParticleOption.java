// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.core.particles;

public class ColorParticleOption implements ParticleOptions {
    private ColorParticleOption(ParticleType<ColorParticleOption> type, int color) {
    }

    // color is ARGB.
    public static ColorParticleOption create(ParticleType<ColorParticleOption> type, int color) {
        return new ColorParticleOption(type, color);
    }
}
