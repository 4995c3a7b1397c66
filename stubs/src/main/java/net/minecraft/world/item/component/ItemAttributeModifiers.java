// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.item.component;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import net.minecraft.core.Holder;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.resources.ResourceLocation;

/**
 * Minecraft's codec also accepts a bare list of modifier entries and reads it as this with the
 * tooltip shown; this stub's codec requires the object form with a modifiers field.
 */
public record ItemAttributeModifiers(List<Entry> modifiers, boolean showInTooltip) {
    public static final ItemAttributeModifiers EMPTY = new ItemAttributeModifiers(List.of(), true);
    /** {modifiers:[{type, id, amount, operation, slot}], show_in_tooltip}. */
    public static final Codec<ItemAttributeModifiers> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Entry.CODEC.listOf().fieldOf("modifiers").forGetter(ItemAttributeModifiers::modifiers),
            Codec.BOOL.optionalFieldOf("show_in_tooltip", true).forGetter(ItemAttributeModifiers::showInTooltip)
    ).apply(instance, ItemAttributeModifiers::new));

    public static Builder builder() {
        return new Builder();
    }

    public void forEach(EquipmentSlot slot, BiConsumer<Holder<Attribute>, AttributeModifier> action) {
        for (Entry entry : modifiers) {
            if (entry.slot().test(slot)) action.accept(entry.attribute(), entry.modifier());
        }
    }

    public static class Builder {
        private final List<Entry> entries = new ArrayList<>();

        public Builder add(Holder<Attribute> attribute, AttributeModifier modifier, EquipmentSlotGroup slot) {
            entries.add(new Entry(attribute, modifier, slot));
            return this;
        }

        public ItemAttributeModifiers build() {
            return new ItemAttributeModifiers(List.copyOf(entries), true);
        }
    }

    public record Entry(Holder<Attribute> attribute, AttributeModifier modifier, EquipmentSlotGroup slot) {
        private record Raw(String type, ResourceLocation id, double amount, String operation, String slot) {
        }

        private static final Codec<Raw> RAW_CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.STRING.fieldOf("type").forGetter(Raw::type),
                ResourceLocation.CODEC.fieldOf("id").forGetter(Raw::id),
                Codec.DOUBLE.fieldOf("amount").forGetter(Raw::amount),
                Codec.STRING.fieldOf("operation").forGetter(Raw::operation),
                Codec.STRING.optionalFieldOf("slot", "any").forGetter(Raw::slot)
        ).apply(instance, Raw::new));

        public static final Codec<Entry> CODEC = RAW_CODEC.comapFlatMap(raw -> {
            Holder<Attribute> attribute = Attributes.byId(raw.type());
            if (attribute == null) return DataResult.error(() -> "Unknown attribute " + raw.type());
            AttributeModifier.Operation operation = null;
            for (AttributeModifier.Operation op : AttributeModifier.Operation.values()) {
                if (op.getSerializedName().equals(raw.operation())) operation = op;
            }
            if (operation == null) return DataResult.error(() -> "Unknown operation " + raw.operation());
            EquipmentSlotGroup group;
            try {
                group = EquipmentSlotGroup.valueOf(raw.slot().toUpperCase(java.util.Locale.ROOT));
            } catch (IllegalArgumentException exception) {
                return DataResult.error(() -> "Unknown slot group " + raw.slot());
            }
            return DataResult.success(new Entry(attribute, new AttributeModifier(raw.id(), raw.amount(), operation), group));
        }, entry -> new Raw(String.valueOf(Attributes.idOf(entry.attribute())), entry.modifier().id(), entry.modifier().amount(),
                entry.modifier().operation().getSerializedName(), entry.slot().name().toLowerCase(java.util.Locale.ROOT)));
    }
}
