/*
 * Registers two armor materials, order and general, in the armor material registry under the
 * medieval-machinery namespace and exposes their holders for armor items. Each material gets
 * per-slot defense, a fixed enchantment value, an equip sound, a repair ingredient, one texture
 * layer from the vanilla namespace, toughness and knockback resistance. Registration runs when the
 * class is first loaded, which the empty register method forces.
 */
package com.brirerio.mod.item;

import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Ingredient;

public final class MedievalArmorMaterials {
    private MedievalArmorMaterials() {}

    // Order tier uses the vanilla iron armor texture, general tier the vanilla diamond one.
    public static final Holder<ArmorMaterial> ORDER = register(
            "order", 3, 6, 8, 3, SoundEvents.ARMOR_EQUIP_IRON,
            () -> Ingredient.of(Items.IRON_INGOT), "iron", 2.5f, 0.05f);

    public static final Holder<ArmorMaterial> GENERAL = register(
            "general", 4, 7, 9, 4, SoundEvents.ARMOR_EQUIP_DIAMOND,
            () -> Ingredient.of(Items.DIAMOND), "diamond", 4.0f, 0.10f);

    /**
     * Defense arguments are given in boots, legs, chest, helmet order, so ORDER has 3 boots, 6
     * legs, 8 chest and 3 helmet.
     */
    private static Holder<ArmorMaterial> register(String name, int boots, int legs, int chest, int helmet,
                                                  Holder<SoundEvent> sound, Supplier<Ingredient> repair,
                                                  String backingTexture, float toughness, float knockbackResistance) {
        // The body slot reuses the chest value, and both materials share an enchantment value of
        // 12.
        ArmorMaterial material = new ArmorMaterial(
                Map.of(
                        ArmorItem.Type.BOOTS, boots,
                        ArmorItem.Type.LEGGINGS, legs,
                        ArmorItem.Type.CHESTPLATE, chest,
                        ArmorItem.Type.HELMET, helmet,
                        ArmorItem.Type.BODY, chest),
                12,
                sound,
                repair,
                List.of(new ArmorMaterial.Layer(ResourceLocation.withDefaultNamespace(backingTexture))),
                toughness,
                knockbackResistance);
        return Registry.registerForHolder(BuiltInRegistries.ARMOR_MATERIAL,
                ResourceLocation.fromNamespaceAndPath("medieval-machinery", name), material);
    }

    public static void register() {
        // Calling this loads the class, whose static fields register the materials above.
    }
}
