// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.flag;

public class FeatureFlags {
    public static final FeatureFlagSet VANILLA_SET = FeatureFlagSet.of();
    public static final FeatureFlagSet DEFAULT_FLAGS = FeatureFlagSet.of();
}
