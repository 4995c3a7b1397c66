// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.level.levelgen;

/** Noise state of a level's generator; the in-memory levels have no noise, so it holds nothing. */
public final class RandomState {
}
