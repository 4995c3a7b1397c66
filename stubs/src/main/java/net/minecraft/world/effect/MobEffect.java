// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.effect;

import net.minecraft.world.entity.LivingEntity;

public class MobEffect {
    private final MobEffectCategory category;
    private final int color;
    private String descriptionId;

    private final java.util.Map<net.minecraft.core.Holder<net.minecraft.world.entity.ai.attributes.Attribute>,
            net.minecraft.world.entity.ai.attributes.AttributeModifier> attributeModifiers = new java.util.LinkedHashMap<>();

    protected MobEffect(MobEffectCategory category, int color) {
        this.category = category;
        this.color = color;
    }

    /** The modifier is applied while the effect lasts, its amount multiplied by (amplifier + 1). */
    public MobEffect addAttributeModifier(net.minecraft.core.Holder<net.minecraft.world.entity.ai.attributes.Attribute> attribute,
            net.minecraft.resources.ResourceLocation id, double amount, net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation operation) {
        attributeModifiers.put(attribute, new net.minecraft.world.entity.ai.attributes.AttributeModifier(id, amount, operation));
        return this;
    }

    public void addAttributeModifiers(net.minecraft.world.entity.ai.attributes.AttributeMap map, int amplifier) {
        attributeModifiers.forEach((attribute, template) -> {
            var instance = map.getInstance(attribute);
            if (instance != null) {
                instance.removeModifier(template.id());
                instance.addPermanentModifier(new net.minecraft.world.entity.ai.attributes.AttributeModifier(template.id(),
                        template.amount() * (amplifier + 1), template.operation()));
            }
        });
    }

    public void removeAttributeModifiers(net.minecraft.world.entity.ai.attributes.AttributeMap map) {
        attributeModifiers.forEach((attribute, template) -> {
            var instance = map.getInstance(attribute);
            if (instance != null) instance.removeModifier(template.id());
        });
    }

    public int getColor() { return color; }

    public boolean isBeneficial() { return category == MobEffectCategory.BENEFICIAL; }

    public boolean isInstantenous() { return this == MobEffects.HEAL.value() || this == MobEffects.HARM.value(); }

    public boolean applyEffectTick(LivingEntity entity, int amplifier) { return true; }

    public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) { return false; }

    public void onEffectStarted(LivingEntity entity, int amplifier) {
    }

    /** Instant effects (healing, harming) applied at once, scaled by health (e.g. splash distance). */
    public void applyInstantenousEffect(net.minecraft.world.entity.Entity source, net.minecraft.world.entity.Entity indirectSource,
            LivingEntity target, int amplifier, double health) {
        // Unlike the game, the target is not checked for inverted healing and harming, as undead
        // mobs have there, so heal always heals and harm always hurts.
        if (this == MobEffects.HEAL.value()) {
            target.heal((float) Math.max(4 << amplifier, 0) * (float) health);
        } else if (this == MobEffects.HARM.value()) {
            float amount = (float) (6 << amplifier) * (float) health;
            target.hurt(source == null ? target.damageSources().magic() : target.damageSources().indirectMagic(source, indirectSource), amount);
        } else {
            applyEffectTick(target, amplifier);
        }
    }

    public String getDescriptionId() {
        if (descriptionId == null) {
            var key = net.minecraft.core.registries.BuiltInRegistries.MOB_EFFECT.getKey(this);
            // Slashes in the path are kept, and an unregistered effect gives effect.unregistered.
            // The game turns slashes into dots and uses effect.unregistered_sadface.
            descriptionId = key == null ? "effect.unregistered" : "effect." + key.getNamespace() + "." + key.getPath();
        }
        return descriptionId;
    }
}
