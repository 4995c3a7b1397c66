// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.level.material;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.FluidTags;

public class Fluids {
    public static final Fluid EMPTY = register("empty", new EmptyFluid());
    /**
     * Source and flowing variants share one class here, while the game uses separate source and
     * flowing fluid classes.
     */
    public static final FlowingFluid FLOWING_WATER = register("flowing_water", new Simple(true));
    public static final FlowingFluid WATER = register("water", new Simple(true));
    public static final FlowingFluid FLOWING_LAVA = register("flowing_lava", new Simple(false));
    public static final FlowingFluid LAVA = register("lava", new Simple(false));

    static {
        // Tags are filled in code here; the game binds fluid tags from data packs.
        FluidTags.WATER.add(WATER, FLOWING_WATER);
        FluidTags.LAVA.add(LAVA, FLOWING_LAVA);
    }

    private static <T extends Fluid> T register(String id, T fluid) {
        Registry.register(BuiltInRegistries.FLUID, ResourceLocation.withDefaultNamespace(id), fluid);
        return fluid;
    }

    /** Water or lava: source and flowing variants are the pair of constants above. */
    private static final class Simple extends FlowingFluid {
        private final boolean water;

        Simple(boolean water) { this.water = water; }

        @Override public Fluid getSource() { return water ? WATER : LAVA; }

        @Override public String toString() { return water ? "water" : "lava"; }
    }
}
