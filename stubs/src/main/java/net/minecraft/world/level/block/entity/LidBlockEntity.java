// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.level.block.entity;

public interface LidBlockEntity {
    /** How far the lid is open, 0 (shut) to 1 (open), between the last two ticks. */
    float getOpenNess(float partialTicks);
}
