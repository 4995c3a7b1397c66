// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.core;

public record RegistrationInfo() {
    public static final RegistrationInfo BUILT_IN = new RegistrationInfo();
}
