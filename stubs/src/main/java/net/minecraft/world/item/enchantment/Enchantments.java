// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.item.enchantment;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/** Keys of the vanilla enchantments the mod names; bootstrap fills a server's ENCHANTMENT registry with them. */
public class Enchantments {
    public static final ResourceKey<Enchantment> MENDING = key("mending");
    public static final ResourceKey<Enchantment> UNBREAKING = key("unbreaking");
    public static final ResourceKey<Enchantment> SHARPNESS = key("sharpness");
    public static final ResourceKey<Enchantment> KNOCKBACK = key("knockback");

    private static ResourceKey<Enchantment> key(String name) {
        return ResourceKey.create(Registries.ENCHANTMENT, ResourceLocation.withDefaultNamespace(name));
    }

    /** Registers one Enchantment per key above (for the registry LEVEL's RegistryAccess holds). */
    public static void bootstrap(Registry<Enchantment> registry) {
        register(registry, MENDING, 1);
        register(registry, UNBREAKING, 3);
        register(registry, SHARPNESS, 5);
        register(registry, KNOCKBACK, 2);
    }

    private static void register(Registry<Enchantment> registry, ResourceKey<Enchantment> key, int maxLevel) {
        if (!registry.containsKey(key)) {
            Registry.register(registry, key, new Enchantment(
                    Component.translatable("enchantment.minecraft." + key.location().getPath()), maxLevel));
        }
    }
}
