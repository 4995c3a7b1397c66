// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.level.block.entity;

import java.util.function.BiConsumer;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/** Keys of the vanilla banner patterns the mod names. */
public class BannerPatterns {
    public static final ResourceKey<BannerPattern> BASE = create("base");
    public static final ResourceKey<BannerPattern> BORDER = create("border");

    private static ResourceKey<BannerPattern> create(String name) {
        return ResourceKey.create(Registries.BANNER_PATTERN, ResourceLocation.withDefaultNamespace(name));
    }

    /** Hands each vanilla pattern to the registry being built (the server's registry access). */
    public static void bootstrap(BiConsumer<ResourceKey<BannerPattern>, BannerPattern> register) {
        register(register, BASE);
        register(register, BORDER);
    }

    private static void register(BiConsumer<ResourceKey<BannerPattern>, BannerPattern> register, ResourceKey<BannerPattern> key) {
        ResourceLocation id = key.location();
        register.accept(key, new BannerPattern(id, "block.minecraft.banner." + id.toShortLanguageKey()));
    }
}
