// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.core.Holder;

/**
 * Registers only some of Minecraft's attributes, and adds idOf and byId, which Minecraft's class
 * lacks. They work over a name map keyed like "minecraft:generic.armor" or
 * "minecraft:player.block_interaction_range". byId prefixes an id that has no colon with
 * "minecraft:", and idOf also matches a different holder that wraps the same Attribute object.
 */
public class Attributes {
    private static final java.util.Map<String, Holder<Attribute>> BY_ID = new java.util.LinkedHashMap<>();

    public static final Holder<Attribute> ARMOR = register("armor", new RangedAttribute("attribute.name.generic.armor", 0.0, 0.0, 30.0));
    public static final Holder<Attribute> ARMOR_TOUGHNESS = register("armor_toughness", new RangedAttribute("attribute.name.generic.armor_toughness", 0.0, 0.0, 20.0));
    public static final Holder<Attribute> ATTACK_DAMAGE = register("attack_damage", new RangedAttribute("attribute.name.generic.attack_damage", 2.0, 0.0, 2048.0));
    public static final Holder<Attribute> ATTACK_KNOCKBACK = register("attack_knockback", new RangedAttribute("attribute.name.generic.attack_knockback", 0.0, 0.0, 5.0));
    public static final Holder<Attribute> ATTACK_SPEED = register("attack_speed", new RangedAttribute("attribute.name.generic.attack_speed", 4.0, 0.0, 1024.0));
    public static final Holder<Attribute> FOLLOW_RANGE = register("follow_range", new RangedAttribute("attribute.name.generic.follow_range", 32.0, 0.0, 2048.0));
    public static final Holder<Attribute> KNOCKBACK_RESISTANCE = register("knockback_resistance", new RangedAttribute("attribute.name.generic.knockback_resistance", 0.0, 0.0, 1.0));
    public static final Holder<Attribute> MAX_HEALTH = register("max_health", new RangedAttribute("attribute.name.generic.max_health", 20.0, 1.0, 1024.0));
    public static final Holder<Attribute> MOVEMENT_SPEED = register("movement_speed", new RangedAttribute("attribute.name.generic.movement_speed", 0.7, 0.0, 1024.0));
    public static final Holder<Attribute> JUMP_STRENGTH = register("jump_strength", new RangedAttribute("attribute.name.generic.jump_strength", 0.42, 0.0, 32.0));
    public static final Holder<Attribute> SAFE_FALL_DISTANCE = register("safe_fall_distance", new RangedAttribute("attribute.name.generic.safe_fall_distance", 3.0, -1024.0, 1024.0));
    public static final Holder<Attribute> FALL_DAMAGE_MULTIPLIER = register("fall_damage_multiplier", new RangedAttribute("attribute.name.generic.fall_damage_multiplier", 1.0, 0.0, 100.0));
    public static final Holder<Attribute> STEP_HEIGHT = register("step_height", new RangedAttribute("attribute.name.generic.step_height", 0.6, 0.0, 10.0));
    public static final Holder<Attribute> GRAVITY = register("gravity", new RangedAttribute("attribute.name.generic.gravity", 0.08, -1.0, 1.0));
    public static final Holder<Attribute> SCALE = register("scale", new RangedAttribute("attribute.name.generic.scale", 1.0, 0.0625, 16.0));
    public static final Holder<Attribute> ENTITY_INTERACTION_RANGE = register("player.entity_interaction_range", new RangedAttribute("attribute.name.player.entity_interaction_range", 3.0, 0.0, 64.0));
    public static final Holder<Attribute> BLOCK_INTERACTION_RANGE = register("player.block_interaction_range", new RangedAttribute("attribute.name.player.block_interaction_range", 4.5, 0.0, 64.0));

    private static Holder<Attribute> register(String name, Attribute attribute) {
        String id = name.startsWith("player.") ? name : "generic." + name;
        Holder<Attribute> holder = net.minecraft.core.Registry.registerForHolder(net.minecraft.core.registries.BuiltInRegistries.ATTRIBUTE,
                net.minecraft.resources.ResourceLocation.withDefaultNamespace(id), attribute);
        BY_ID.put("minecraft:" + id, holder);
        return holder;
    }

    /** The saved id of an attribute ("minecraft:generic.max_health"), or null. */
    public static String idOf(Holder<Attribute> attribute) {
        for (var e : BY_ID.entrySet()) {
            if (e.getValue().equals(attribute) || e.getValue().value() == attribute.value()) return e.getKey();
        }
        return null;
    }

    public static Holder<Attribute> byId(String id) {
        if (id == null) return null;
        return BY_ID.get(id.contains(":") ? id : "minecraft:" + id);
    }
}
