// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.item;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.level.Level;

/** Armor: its default ATTRIBUTE_MODIFIERS component gives the material's armor, toughness and knockback resistance. */
public class ArmorItem extends Item implements Equipable {
    protected final Type type;

    private final int defense;
    private final float toughness;
    protected final float knockbackResistance;

    public ArmorItem(Holder<ArmorMaterial> material, Type type, Properties properties) {
        // This stub writes the modifiers into the item's ATTRIBUTE_MODIFIERS component; Minecraft
        // leaves that component empty and returns them from an overridden
        // getDefaultAttributeModifiers, which here stays Item's and gives EMPTY.
        super(withDefaultModifiers(material, type, properties));
        this.type = type;
        this.defense = material.value().getDefense(type);
        this.toughness = material.value().toughness();
        this.knockbackResistance = material.value().knockbackResistance();
    }

    private static Properties withDefaultModifiers(Holder<ArmorMaterial> material, Type type, Properties properties) {
        ArmorMaterial value = material.value();
        EquipmentSlotGroup group = EquipmentSlotGroup.bySlot(type.getSlot());
        ResourceLocation id = ResourceLocation.withDefaultNamespace("armor." + type.getName());
        ItemAttributeModifiers.Builder builder = ItemAttributeModifiers.builder();
        builder.add(Attributes.ARMOR, new AttributeModifier(id, value.getDefense(type), AttributeModifier.Operation.ADD_VALUE), group);
        builder.add(Attributes.ARMOR_TOUGHNESS, new AttributeModifier(id, value.toughness(), AttributeModifier.Operation.ADD_VALUE), group);
        if (value.knockbackResistance() > 0.0F) {
            builder.add(Attributes.KNOCKBACK_RESISTANCE, new AttributeModifier(id, value.knockbackResistance(), AttributeModifier.Operation.ADD_VALUE), group);
        }
        return properties.attributes(builder.build());
    }

    public Type getType() {
        return type;
    }

    /** Puts the piece on (swapping with what is worn). */
    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack held = player.getItemInHand(hand);
        EquipmentSlot slot = getEquipmentSlot();
        ItemStack worn = player.getItemBySlot(slot);
        // Unlike Minecraft, this stub never checks for an enchantment that blocks taking the worn
        // piece off, awards no stat, and clears the held stack even for a creative player.
        if (ItemStack.matches(held, worn)) return InteractionResultHolder.fail(held);
        ItemStack toHand = worn.isEmpty() ? ItemStack.EMPTY : worn.copyAndClear();
        player.setItemSlot(slot, held.copyAndClear());
        return InteractionResultHolder.sidedSuccess(toHand, level.isClientSide());
    }

    public int getDefense() {
        return defense;
    }

    public float getToughness() {
        return toughness;
    }

    @Override
    public EquipmentSlot getEquipmentSlot() {
        return type.getSlot();
    }

    public enum Type implements StringRepresentable {
        HELMET(EquipmentSlot.HEAD, 11, "helmet"),
        CHESTPLATE(EquipmentSlot.CHEST, 16, "chestplate"),
        LEGGINGS(EquipmentSlot.LEGS, 15, "leggings"),
        BOOTS(EquipmentSlot.FEET, 13, "boots"),
        BODY(EquipmentSlot.BODY, 16, "body");

        private final EquipmentSlot slot;
        private final String name;
        private final int durability;

        Type(EquipmentSlot slot, int durability, String name) {
            this.slot = slot;
            this.name = name;
            this.durability = durability;
        }

        public int getDurability(int multiplier) {
            return durability * multiplier;
        }

        public EquipmentSlot getSlot() {
            return slot;
        }

        public String getName() {
            return name;
        }

        @Override
        public String getSerializedName() {
            return name;
        }
    }
}
