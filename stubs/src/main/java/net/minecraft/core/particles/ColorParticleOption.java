// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.core.particles;

public class ColorParticleOption implements ParticleOptions {
    private final ParticleType<ColorParticleOption> type;
    private final int color;

    private ColorParticleOption(ParticleType<ColorParticleOption> type, int color) {
        this.type = type;
        this.color = color;
    }

    // color is ARGB.
    public static ColorParticleOption create(ParticleType<ColorParticleOption> type, int color) {
        return new ColorParticleOption(type, color);
    }
    public static ColorParticleOption create(ParticleType<ColorParticleOption> type, float r, float g, float b) {
        int argb = 0xFF000000 | (Math.round(r * 255.0F) & 255) << 16 | (Math.round(g * 255.0F) & 255) << 8 | (Math.round(b * 255.0F) & 255);
        return new ColorParticleOption(type, argb);
    }

    @Override public ParticleType<ColorParticleOption> getType() { return type; }
    public float getRed() { return ((color >> 16) & 255) / 255.0F; }
    public float getGreen() { return ((color >> 8) & 255) / 255.0F; }
    public float getBlue() { return (color & 255) / 255.0F; }
    public float getAlpha() { return ((color >>> 24) & 255) / 255.0F; }
}
