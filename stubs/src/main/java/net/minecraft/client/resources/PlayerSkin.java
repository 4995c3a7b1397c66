// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.client.resources;

import net.minecraft.resources.ResourceLocation;

public record PlayerSkin(ResourceLocation texture, String textureUrl, ResourceLocation capeTexture,
                         ResourceLocation elytraTexture, Model model, boolean secure) {
    public enum Model {
        SLIM("slim"),
        WIDE("default");

        Model(String id) {
        }
    }
}
