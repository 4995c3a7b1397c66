// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.level;

/** Structure lookups of a level during generation; the in-memory levels generate no structures. */
public class StructureManager {
    public StructureManager(LevelAccessor level) { }
}
