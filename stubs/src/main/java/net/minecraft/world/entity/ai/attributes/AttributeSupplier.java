// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.entity.ai.attributes;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.Holder;

/**
 * Holds one default base value per attribute and seeds new instances with it; for an attribute it
 * lacks, createInstance gives null and getBaseValue throws.
 */
public class AttributeSupplier {
    private final Map<Holder<Attribute>, Double> defaults;

    AttributeSupplier(Map<Holder<Attribute>, Double> defaults) {
        this.defaults = Map.copyOf(defaults);
    }

    public double getBaseValue(Holder<Attribute> attribute) {
        Double v = defaults.get(attribute);
        if (v == null) throw new IllegalArgumentException("Can't find attribute " + attribute);
        return v;
    }

    public double getValue(Holder<Attribute> attribute) { return getBaseValue(attribute); }

    public AttributeInstance createInstance(java.util.function.Consumer<AttributeInstance> onDirty, Holder<Attribute> attribute) {
        if (!defaults.containsKey(attribute)) return null;
        AttributeInstance instance = new AttributeInstance(attribute, onDirty);
        instance.setBaseValue(defaults.get(attribute));
        return instance;
    }

    Map<Holder<Attribute>, Double> defaults() { return defaults; }

    public static Builder builder() { return new Builder(); }

    public static class Builder {
        private final Map<Holder<Attribute>, Double> values = new HashMap<>();

        public Builder() {
        }

        public Builder add(Holder<Attribute> attribute) {
            values.put(attribute, attribute.value().getDefaultValue());
            return this;
        }

        public Builder add(Holder<Attribute> attribute, double value) {
            values.put(attribute, value);
            return this;
        }

        public AttributeSupplier build() { return new AttributeSupplier(values); }
    }
}
