// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.server;

/** Loads the game's own content, so it is in the registries before mods add theirs. */
public final class Bootstrap {
    private static final String[] CONTENT = {
            "net.minecraft.sounds.SoundEvents", "net.minecraft.world.level.material.Fluids",
            "net.minecraft.world.effect.MobEffects", "net.minecraft.world.level.block.Blocks",
            "net.minecraft.world.entity.EntityType", "net.minecraft.world.item.ArmorMaterials",
            "net.minecraft.world.item.Items", "net.minecraft.world.item.alchemy.Potions",
            "net.minecraft.core.particles.ParticleTypes", "net.minecraft.world.level.block.entity.BlockEntityType",
            "net.minecraft.world.inventory.MenuType", "net.minecraft.world.item.crafting.RecipeType",
            "net.minecraft.world.item.crafting.RecipeSerializer", "net.minecraft.world.entity.ai.attributes.Attributes",
            "net.minecraft.world.entity.npc.VillagerProfession", "net.minecraft.world.entity.ai.village.poi.PoiTypes",
            "net.minecraft.core.component.DataComponents", "net.minecraft.world.item.CreativeModeTabs"};
    private static volatile boolean isBootstrapped;

    private Bootstrap() {
    }

    public static void bootStrap() {
        if (isBootstrapped) return;
        isBootstrapped = true;
        ClassLoader loader = Bootstrap.class.getClassLoader();
        for (String name : CONTENT) {
            try {
                Class.forName(name, true, loader);
            } catch (ClassNotFoundException ignored) {
                // this content class is not part of the stand-in
            }
        }
    }
}
