/*
 * Builds and reads armor item stacks whose order style, kingdom, tier and style are stored in one
 * custom-data sub-tag. From that tag it derives each stack's display name, tooltip and inventory
 * model number, and for netherite-upgraded tiers its attribute modifiers. Stacks are made by
 * getDefaultInstance, createFromSigil or upgradeToNetherite. Each writes the sub-tag and then
 * calls refreshInventoryModel, so the model number matches the stored order and tier. The static
 * getters accept any stack and fall back to defaults when the tag or a key is absent, while
 * rendering is handed to a client class loaded by name.
 */
package com.brirerio.mod.item;

import com.brirerio.mod.npc.armor.ArmorStyle;
import com.brirerio.mod.npc.armor.ArmorTier;
import com.brirerio.mod.npc.core.NpcRank;
import com.brirerio.mod.npc.entity.MedievalSoldierEntity;
import com.brirerio.mod.npc.organization.OrderStyle;

import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomModelData;
import net.minecraft.world.item.component.ItemAttributeModifiers;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.animatable.GeoItem;
import software.bernie.geckolib.animatable.client.GeoRenderProvider;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.util.GeckoLibUtil;

public final class MedievalArmorItem extends ArmorItem implements GeoItem {
    /**
     * Key of the sub-tag under which every per-stack value is stored; the other keys name entries
     * inside it.
     */
    private static final String ROOT = "BrireRioArmor";
    private static final String KEY_KINGDOM = "KingdomId";
    private static final String KEY_ORDER = "OrderVariant";
    private static final String KEY_KINGDOM_NAME = "KingdomName";
    private static final String KEY_TIER = "ArmorTier";
    private static final String KEY_STYLE = "ArmorStyle";
    /**
     * Records which tier the current attribute modifiers were built for, so applyTierAttributes
     * can skip rebuilding them.
     */
    private static final String KEY_ATTRIBUTE_TIER = "AppliedAttributeTier";
    private final AnimatableInstanceCache geoCache = GeckoLibUtil.createInstanceCache(this);
    private final ArmorTier armorTier;

    public MedievalArmorItem(Holder<ArmorMaterial> material, Type type, ArmorTier armorTier, Properties settings) {
        // Durability uses the vanilla per-slot base scaled by 42 for the general family and by 35
        // otherwise, so general pieces last longer.
        super(material, type, settings.durability(type.getDurability(armorTier.isGeneralFamily() ? 42 : 35)));
        this.armorTier = armorTier;
    }

    public ArmorTier getArmorTier() {
        return armorTier;
    }

    @Override
    public ItemStack getDefaultInstance() {
        // Default stacks carry the iron order, an empty kingdom name and no kingdom id, and their
        // style follows the tier family: general for the general family, plate otherwise.
        ItemStack stack = new ItemStack(this);
        CompoundTag data = CustomItemData.readOrCreateSub(stack, ROOT);
        data.putString(KEY_ORDER, OrderStyle.IRON.getSerializedName());
        data.putString(KEY_KINGDOM_NAME, "");
        data.putString(KEY_TIER, armorTier.serializedName());
        data.putString(KEY_STYLE, armorTier.isGeneralFamily() ? ArmorStyle.GENERAL.serializedName() : ArmorStyle.PLATE.serializedName());
        CustomItemData.writeSub(stack, ROOT, data);
        refreshInventoryModel(stack);
        return stack;
    }

    public boolean isGeneralFamily() {
        return armorTier.isGeneralFamily();
    }

    /** A stamped sigil carries its kingdom and order; an unstamped sigil only gives its own order style. */
    public static ItemStack createFromSigil(MedievalArmorItem item, ItemStack sigil) {
        // Anything but an order sigil yields an empty stack, which callers must treat as no
        // result.
        if (!(sigil.getItem() instanceof OrderSigilItem sg)) return ItemStack.EMPTY;
        ItemStack out = new ItemStack(item);
        CompoundTag data = CustomItemData.readOrCreateSub(out, ROOT);
        if (OrderSigilItem.isStamped(sigil)) {
            UUID kingdomId = OrderSigilItem.getKingdomId(sigil);
            OrderStyle order = OrderSigilItem.getStampedOrder(sigil);
            // A stamped sigil missing either its kingdom id or a real order is rejected rather
            // than producing half-filled armor.
            if (kingdomId == null || order == OrderStyle.NONE) return ItemStack.EMPTY;
            data.putUUID(KEY_KINGDOM, kingdomId);
            data.putString(KEY_ORDER, order.getSerializedName());
            data.putString(KEY_KINGDOM_NAME, OrderSigilItem.getKingdomNameSnapshot(sigil));
        } else {
            // Unstamped sigils write no kingdom id, so getKingdomId later returns null for this
            // stack.
            data.putString(KEY_ORDER, sg.getOrderStyle().getSerializedName());
            data.putString(KEY_KINGDOM_NAME, "");
        }
        // Tier and style come from the target item, not from the sigil.
        data.putString(KEY_TIER, item.armorTier.serializedName());
        data.putString(KEY_STYLE, item.armorTier.isGeneralFamily() ? ArmorStyle.GENERAL.serializedName() : ArmorStyle.PLATE.serializedName());
        CustomItemData.writeSub(out, ROOT, data);
        refreshInventoryModel(out);
        return out;
    }

    public static boolean isMedievalArmor(ItemStack stack) {
        return stack.getItem() instanceof MedievalArmorItem;
    }

    public static OrderStyle getOrderStyle(ItemStack stack) {
        if (!(stack.getItem() instanceof MedievalArmorItem)) return OrderStyle.NONE;
        CompoundTag data = CustomItemData.readSub(stack, ROOT);
        if (data == null) return OrderStyle.NONE;
        return OrderStyle.fromSerializedName(data.getString(KEY_ORDER));
    }

    @Nullable
    public static UUID getKingdomId(ItemStack stack) {
        // Unlike getOrderStyle, this does not check the item type, so any stack carrying the
        // sub-tag is read.
        CompoundTag data = CustomItemData.readSub(stack, ROOT);
        return data != null && data.hasUUID(KEY_KINGDOM) ? data.getUUID(KEY_KINGDOM) : null;
    }

    public static String getKingdomName(ItemStack stack) {
        CompoundTag data = CustomItemData.readSub(stack, ROOT);
        return data == null ? "" : data.getString(KEY_KINGDOM_NAME);
    }

    public static ArmorTier getTier(ItemStack stack) {
        // Non-armor stacks report ORDER, and armor without a stored tier falls back to the tier
        // the item was constructed with.
        if (!(stack.getItem() instanceof MedievalArmorItem item)) return ArmorTier.ORDER;
        CompoundTag data = CustomItemData.readSub(stack, ROOT);
        if (data != null && data.contains(KEY_TIER)) return ArmorTier.fromSerializedName(data.getString(KEY_TIER));
        return item.getArmorTier();
    }

    public static ItemStack upgradeToNetherite(ItemStack stack) {
        if (!(stack.getItem() instanceof MedievalArmorItem)) return ItemStack.EMPTY;
        ArmorTier current = getTier(stack);
        // Already-upgraded stacks return empty, so the upgrade cannot be applied twice; the family
        // is kept, so general becomes NETHERITE_GENERAL and every other tier becomes
        // NETHERITE_ORDER.
        if (current.isNetheriteUpgraded()) return ItemStack.EMPTY;
        ArmorTier upgraded = current.isGeneralFamily() ? ArmorTier.NETHERITE_GENERAL : ArmorTier.NETHERITE_ORDER;
        // The input is copied and cut to one item, leaving the caller's stack untouched.
        ItemStack out = stack.copy();
        out.setCount(1);
        CompoundTag data = CustomItemData.readOrCreateSub(out, ROOT);
        data.putString(KEY_TIER, upgraded.serializedName());
        CustomItemData.writeSub(out, ROOT, data);
        // Attributes must be applied after the new tier is written, since applyTierAttributes
        // reads the tier back from the stack.
        applyTierAttributes(out);
        refreshInventoryModel(out);
        return out;
    }

    private static void applyTierAttributes(ItemStack stack) {
        if (!(stack.getItem() instanceof MedievalArmorItem item)) return;
        ArmorTier tier = getTier(stack);
        // Only netherite tiers get explicit modifiers; other tiers keep whatever their armor
        // material provides.
        if (!tier.isNetheriteUpgraded()) return;
        CompoundTag root = CustomItemData.readOrCreateSub(stack, ROOT);
        // Rebuilding is skipped when modifiers already exist and were built for this same tier.
        if (tier.serializedName().equals(root.getString(KEY_ATTRIBUTE_TIER)) && stack.has(net.minecraft.core.component.DataComponents.ATTRIBUTE_MODIFIERS)) return;

        boolean general = tier == ArmorTier.NETHERITE_GENERAL;
        // For example, a NETHERITE_GENERAL chestplate gets 9.5 armor, 4.0 toughness and 0.14
        // knockback resistance, and a NETHERITE_ORDER one gets 8.5, 3.5 and 0.12. BODY throws
        // here, before the slot switch is reached.
        double protection = switch (item.getType()) {
            case HELMET, BOOTS -> general ? 4.5 : 3.5;
            case LEGGINGS -> general ? 7.5 : 6.5;
            case CHESTPLATE -> general ? 9.5 : 8.5;
            case BODY -> throw new IllegalStateException("Unsupported armor slot");
        };
        double toughness = general ? 4.0 : 3.5;
        double knockback = general ? 0.14 : 0.12;
        EquipmentSlot slot = switch (item.getType()) {
            case HELMET -> EquipmentSlot.HEAD;
            case CHESTPLATE -> EquipmentSlot.CHEST;
            case LEGGINGS -> EquipmentSlot.LEGS;
            case BOOTS -> EquipmentSlot.FEET;
            case BODY -> EquipmentSlot.BODY;
        };
        ItemAttributeModifiers.Builder modifiers = ItemAttributeModifiers.builder();
        addTierModifier(modifiers, stack, Attributes.ARMOR, "armor", protection, slot);
        addTierModifier(modifiers, stack, Attributes.ARMOR_TOUGHNESS, "toughness", toughness, slot);
        addTierModifier(modifiers, stack, Attributes.KNOCKBACK_RESISTANCE, "knockback", knockback, slot);
        // Setting this component replaces the whole modifier list, so the three entries above
        // become the stack's only attribute modifiers.
        stack.set(net.minecraft.core.component.DataComponents.ATTRIBUTE_MODIFIERS, modifiers.build());
        root.putString(KEY_ATTRIBUTE_TIER, tier.serializedName());
        CustomItemData.writeSub(stack, ROOT, root);
    }

    private static void addTierModifier(ItemAttributeModifiers.Builder modifiers, ItemStack stack, Holder<Attribute> attribute, String kind, double value, EquipmentSlot slot) {
        // Ids combine tier, slot name and kind, such as armor/<tier>/<slot>/toughness, so each of
        // the three modifiers on a stack has a distinct id.
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("medieval-machinery",
                "armor/" + getTier(stack).serializedName() + "/" + ((MedievalArmorItem)stack.getItem()).getType().getName() + "/" + kind);
        modifiers.add(attribute, new AttributeModifier(id, value, AttributeModifier.Operation.ADD_VALUE), EquipmentSlotGroup.bySlot(slot));
    }

    private static int inventoryModelId(ItemStack stack) {
        OrderStyle order = getOrderStyle(stack);
        // A missing or NONE order uses iron's slot.
        if (order == null || order == OrderStyle.NONE) order = OrderStyle.IRON;
        int orderIndex = switch (order) {
            case GOLD -> 0;
            case COPPER -> 1;
            case IRON -> 2;
            case DIAMOND -> 3;
            case REDSTONE -> 4;
            case AMETHYST -> 5;
            case LAPIS -> 6;
            case EMERALD -> 7;
            case QUARTZ -> 8;
            case COAL -> 9;
            case NETHERITE -> 10;
            case NONE -> 2;
        };
        // Each order gets two consecutive numbers starting at 100, the odd one for netherite
        // tiers. A diamond order on an upgraded tier gives 100 + 3 * 2 + 1 = 107, and an
        // unupgraded iron order gives 104.
        return 100 + orderIndex * 2 + (getTier(stack).isNetheriteUpgraded() ? 1 : 0);
    }

    private static void refreshInventoryModel(ItemStack stack) {
        if (!(stack.getItem() instanceof MedievalArmorItem)) return;
        stack.set(DataComponents.CUSTOM_MODEL_DATA, new CustomModelData(inventoryModelId(stack)));
    }

    public static ArmorStyle getArmorStyle(ItemStack stack) {
        CompoundTag data = CustomItemData.readSub(stack, ROOT);
        if (data != null && data.contains(KEY_STYLE)) return ArmorStyle.fromSerializedName(data.getString(KEY_STYLE));
        // Without a stored style, the default follows the tier family, as it does when stacks are
        // created.
        return getTier(stack).isGeneralFamily() ? ArmorStyle.GENERAL : ArmorStyle.PLATE;
    }

    public static void setArmorStyle(ItemStack stack, ArmorStyle style) {
        if (!(stack.getItem() instanceof MedievalArmorItem)) return;
        CompoundTag data = CustomItemData.readOrCreateSub(stack, ROOT);
        // A null style is stored as heavy brigandine.
        data.putString(KEY_STYLE, (style == null ? ArmorStyle.HEAVY_BRIGANDINE : style).serializedName());
        CustomItemData.writeSub(stack, ROOT, data);
        refreshInventoryModel(stack);
    }

    public static boolean canNpcEquip(MedievalSoldierEntity soldier, ItemStack stack) {
        // Items that are not this armor are never blocked here; general-family armor is limited to
        // soldiers of GENERAL rank.
        if (!(stack.getItem() instanceof MedievalArmorItem item)) return true;
        return !item.isGeneralFamily() || soldier.getNpcRank() == NpcRank.GENERAL;
    }

    @Override
    public Component getName(ItemStack stack) {
        ArmorTier tier = getTier(stack);
        // Netherite tiers use their own translation key per slot, such as
        // item.medieval-machinery.netherite_order_helmet; other tiers use the item's normal name.
        Component name = tier.isNetheriteUpgraded()
                ? Component.translatable("item.medieval-machinery." + (tier.isGeneralFamily() ? "netherite_general_" : "netherite_order_") + switch (getType()) {
                    case HELMET -> "helmet";
                    case CHESTPLATE -> "chestplate";
                    case LEGGINGS -> "leggings";
                    case BOOTS -> "boots";
                    case BODY -> throw new IllegalStateException("Unsupported armor slot");
                })
                : super.getName(stack);
        // General-family names stay plain, while other names get the armor style added through the
        // versioned_name format.
        if (tier.isGeneralFamily()) return name;
        ArmorStyle style = getArmorStyle(stack);
        return Component.translatable("item.medieval-machinery.armor.versioned_name",
                name,
                Component.translatable("armor_style.medieval-machinery." + style.serializedName()));
    }

    // The render provider is loaded by name so this class never references client-only code directly.
    private static GeoRenderProvider createPlatformRenderProvider() {
        try {
            Class<?> provider = Class.forName("com.brirerio.mod.client.npc.MedievalArmorRenderProvider");
            return (GeoRenderProvider) provider.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException("Unable to create Medieval Machinery armor renderer", exception);
        }
    }

    @Override
    public void createGeoRenderer(Consumer<GeoRenderProvider> consumer) {
        // A new provider is created on each call, and a failed reflective load surfaces as
        // IllegalStateException.
        consumer.accept(createPlatformRenderProvider());
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return geoCache;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag type) {
        super.appendHoverText(stack, context, tooltip, type);
        OrderStyle order = getOrderStyle(stack);
        // The order line is added in gray unless the order is NONE, the kingdom name in gold when
        // it is not blank, and the general-rank rule line for general-family items.
        if (order != OrderStyle.NONE) tooltip.add(Component.translatable("tooltip.medieval-machinery.armor.order", Component.translatable("order.medieval-machinery." + order.getSerializedName())).withStyle(ChatFormatting.GRAY));
        String kingdom = getKingdomName(stack);
        if (!kingdom.isBlank()) tooltip.add(Component.translatable("tooltip.medieval-machinery.armor.kingdom", kingdom).withStyle(ChatFormatting.GOLD));
        if (isGeneralFamily()) tooltip.add(Component.translatable("tooltip.medieval-machinery.armor.general_npc_rule").withStyle(ChatFormatting.DARK_AQUA));
    }
}
