// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.client.resources.model;

/** The client's baked models: nothing is drawn here, so it holds none. */
public class ModelManager {
}
