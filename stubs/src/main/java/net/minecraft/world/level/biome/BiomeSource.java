// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.level.biome;

public abstract class BiomeSource {
    /** One biome everywhere (the in-memory levels have no biome layout). */
    public static class Fixed extends BiomeSource {
    }
}
