// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.entity.ai.attributes;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.Holder;

/**
 * Creates an instance for every supplier default up front and gives each one an empty change
 * callback, whereas Minecraft's AttributeMap makes instances on first request and records changed
 * ones for syncing. On load, unknown attribute ids are skipped and an unrecognised operation name
 * is read as ADD_VALUE.
 */
public class AttributeMap {
    private final Map<Holder<Attribute>, AttributeInstance> attributes = new HashMap<>();
    private final AttributeSupplier supplier;

    public AttributeMap(AttributeSupplier supplier) {
        this.supplier = supplier;
        for (Holder<Attribute> attribute : supplier.defaults().keySet()) getInstance(attribute);
    }

    public String idOf(Holder<Attribute> attribute) { return Attributes.idOf(attribute); }

    /** Base values and permanent modifiers, as the game saves them under "attributes". */
    public net.minecraft.nbt.ListTag save() {
        net.minecraft.nbt.ListTag list = new net.minecraft.nbt.ListTag();
        for (AttributeInstance instance : attributes.values()) {
            String id = idOf(instance.getAttribute());
            if (id == null) continue;
            net.minecraft.nbt.CompoundTag tag = new net.minecraft.nbt.CompoundTag();
            tag.putString("id", id);
            tag.putDouble("base", instance.getBaseValue());
            if (!instance.permanentModifiers().isEmpty()) {
                net.minecraft.nbt.ListTag modifiers = new net.minecraft.nbt.ListTag();
                for (AttributeModifier modifier : instance.permanentModifiers()) {
                    net.minecraft.nbt.CompoundTag m = new net.minecraft.nbt.CompoundTag();
                    m.putString("id", modifier.id().toString());
                    m.putDouble("amount", modifier.amount());
                    m.putString("operation", modifier.operation().getSerializedName());
                    modifiers.add(m);
                }
                tag.put("modifiers", modifiers);
            }
            list.add(tag);
        }
        return list;
    }

    public void load(net.minecraft.nbt.ListTag list) {
        for (int i = 0; i < list.size(); i++) {
            net.minecraft.nbt.CompoundTag tag = list.getCompound(i);
            AttributeInstance instance = byId(tag.getString("id"));
            if (instance == null) continue;
            instance.setBaseValue(tag.getDouble("base"));
            net.minecraft.nbt.ListTag modifiers = tag.getList("modifiers", net.minecraft.nbt.Tag.TAG_COMPOUND);
            for (int j = 0; j < modifiers.size(); j++) {
                net.minecraft.nbt.CompoundTag m = modifiers.getCompound(j);
                AttributeModifier.Operation operation = AttributeModifier.Operation.ADD_VALUE;
                for (AttributeModifier.Operation o : AttributeModifier.Operation.values()) {
                    if (o.getSerializedName().equals(m.getString("operation"))) operation = o;
                }
                instance.addOrReplacePermanentModifier(new AttributeModifier(
                        net.minecraft.resources.ResourceLocation.parse(m.getString("id")), m.getDouble("amount"), operation));
            }
        }
    }

    public AttributeInstance byId(String id) {
        Holder<Attribute> attribute = Attributes.byId(id);
        return attribute == null ? null : getInstance(attribute);
    }

    public AttributeInstance getInstance(Holder<Attribute> attribute) {
        AttributeInstance instance = attributes.get(attribute);
        if (instance == null) {
            instance = supplier.createInstance(i -> { }, attribute);
            if (instance != null) attributes.put(attribute, instance);
        }
        return instance;
    }

    public double getValue(Holder<Attribute> attribute) {
        AttributeInstance instance = attributes.get(attribute);
        return instance != null ? instance.getValue() : supplier.getValue(attribute);
    }
}
