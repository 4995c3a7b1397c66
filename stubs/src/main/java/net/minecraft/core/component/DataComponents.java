// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.core.component;

import com.mojang.serialization.Codec;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.UnaryOperator;
import net.minecraft.network.chat.Component;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.component.ChargedProjectiles;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.CustomModelData;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.item.component.ResolvableProfile;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.level.block.entity.BannerPatternLayers;
import org.jetbrains.annotations.Nullable;

/** The item components the mod reads; each keeps its vanilla id (used for saving stacks). */
public class DataComponents {
    private static final Map<String, DataComponentType<?>> BY_NAME = new LinkedHashMap<>();
    private static final Map<DataComponentType<?>, String> NAMES = new LinkedHashMap<>();

    public static final DataComponentType<CustomData> CUSTOM_DATA = register("custom_data", b -> b.persistent(CustomData.CODEC));
    /**
     * Codec.INT takes any int here. Minecraft's codecs only accept 1 to 99 for the stack size, a
     * positive max damage and a non-negative damage.
     */
    public static final DataComponentType<Integer> MAX_STACK_SIZE = register("max_stack_size", b -> b.persistent(Codec.INT));
    public static final DataComponentType<Integer> MAX_DAMAGE = register("max_damage", b -> b.persistent(Codec.INT));
    public static final DataComponentType<Integer> DAMAGE = register("damage", b -> b.persistent(Codec.INT));
    public static final DataComponentType<Component> CUSTOM_NAME = register("custom_name", b -> b.persistent(componentCodec()));
    public static final DataComponentType<Component> ITEM_NAME = register("item_name", b -> b.persistent(componentCodec()));
    public static final DataComponentType<ItemEnchantments> ENCHANTMENTS = register("enchantments", b -> b.persistent(ItemEnchantments.CODEC));
    public static final DataComponentType<ItemAttributeModifiers> ATTRIBUTE_MODIFIERS = register("attribute_modifiers", b -> b.persistent(ItemAttributeModifiers.CODEC));
    public static final DataComponentType<CustomModelData> CUSTOM_MODEL_DATA = register("custom_model_data", b -> b.persistent(CustomModelData.CODEC));
    public static final DataComponentType<Integer> REPAIR_COST = register("repair_cost", b -> b.persistent(Codec.INT));
    /**
     * There is no codec here, so codec() is null and food is not saved. Minecraft's food component
     * is persistent.
     */
    public static final DataComponentType<FoodProperties> FOOD = register("food", b -> b);
    public static final DataComponentType<CustomData> BLOCK_ENTITY_DATA = register("block_entity_data", b -> b.persistent(CustomData.CODEC));
    public static final DataComponentType<ChargedProjectiles> CHARGED_PROJECTILES = register("charged_projectiles", b -> b.persistent(ChargedProjectiles.CODEC));
    public static final DataComponentType<PotionContents> POTION_CONTENTS = register("potion_contents", b -> b.persistent(PotionContents.CODEC));
    public static final DataComponentType<ResolvableProfile> PROFILE = register("profile", b -> b.persistent(ResolvableProfile.CODEC));
    /**
     * This also has no codec, unlike Minecraft, which saves banner patterns with the stack.
     */
    public static final DataComponentType<BannerPatternLayers> BANNER_PATTERNS = register("banner_patterns", b -> b);
    public static final DataComponentType<ItemContainerContents> CONTAINER = register("container", b -> b.persistent(ItemContainerContents.CODEC));

    private static <T> DataComponentType<T> register(String name, UnaryOperator<DataComponentType.Builder<T>> builder) {
        DataComponentType<T> type = builder.apply(DataComponentType.builder()).build();
        BY_NAME.put("minecraft:" + name, type);
        NAMES.put(type, "minecraft:" + name);
        net.minecraft.core.Registry.register(net.minecraft.core.registries.BuiltInRegistries.DATA_COMPONENT_TYPE,
                net.minecraft.resources.ResourceLocation.withDefaultNamespace(name), type);
        return type;
    }

    // Names are kept as plain text when a stack is saved.
    private static Codec<Component> componentCodec() {
        // Minecraft saves these names as JSON text components, which keep the styles that this
        // plain string drops.
        return Codec.STRING.xmap(Component::literal, Component::getString);
    }

    /** The component's id: vanilla ones from this class, others (mod components) from DATA_COMPONENT_TYPE. */
    @Nullable
    public static String nameOf(DataComponentType<?> type) {
        String name = NAMES.get(type);
        if (name != null) return name;
        return net.minecraft.core.registries.BuiltInRegistries.DATA_COMPONENT_TYPE.getResourceKey(type)
                .map(key -> key.location().toString()).orElse(null);
    }

    @Nullable
    public static DataComponentType<?> byName(String name) {
        String full = name.contains(":") ? name : "minecraft:" + name;
        DataComponentType<?> type = BY_NAME.get(full);
        if (type != null) return type;
        var id = net.minecraft.resources.ResourceLocation.tryParse(full);
        return id == null ? null : net.minecraft.core.registries.BuiltInRegistries.DATA_COMPONENT_TYPE.getOptional(id).orElse(null);
    }
}
