// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.item;

public interface TooltipFlag {
    Default NORMAL = new Default(false, false);
    Default ADVANCED = new Default(true, false);

    record Default(boolean advanced, boolean creative) implements TooltipFlag {
    }
}
