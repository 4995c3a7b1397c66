// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world;

public interface ContainerListener {
    void containerChanged(Container container);
}
