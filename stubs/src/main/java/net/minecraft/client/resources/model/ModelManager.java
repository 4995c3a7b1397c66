// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.client.resources.model;

/** The client's baked models; here it only knows the texture atlases by name. */
public class ModelManager {
}
