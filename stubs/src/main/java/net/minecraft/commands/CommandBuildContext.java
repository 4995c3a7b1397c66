// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.commands;

/** Registry access handed to argument types while commands are built; no member is used here. */
public interface CommandBuildContext {
}
