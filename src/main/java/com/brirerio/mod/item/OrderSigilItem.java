/*
 * A sigil item bound to one order, whose stacks can carry a stamp holding a kingdom id, an order
 * and the kingdom's name in a custom data sub-tag. stamp writes that sub-tag once and never
 * overwrites a stamped stack. isStamped requires both a kingdom UUID and an order that parses to
 * something other than NONE. The getters read the same keys and fall back to null, NONE or an
 * empty string, and canStackStampedTogether and the tooltip build on them.
 */
package com.brirerio.mod.item;

import com.brirerio.mod.npc.organization.OrderStyle;

import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

import org.jetbrains.annotations.Nullable;

public final class OrderSigilItem extends Item {
    private static final String ROOT = "BrireRioSigil";
    private static final String KEY_KINGDOM = "KingdomId";
    private static final String KEY_ORDER = "OrderVariant";
    private static final String KEY_KINGDOM_NAME = "KingdomName";

    /**
     * The order this item was created with: the instance stamp uses it, while the static stamp
     * takes its order as a parameter.
     */
    private final OrderStyle orderStyle;

    public OrderSigilItem(OrderStyle orderStyle, Properties settings) {
        super(settings);
        this.orderStyle = orderStyle;
    }

    public OrderStyle getOrderStyle() {
        return orderStyle;
    }

    /**
     * Returns a new single-item stack already stamped with this item's own order.
     */
    public ItemStack stamp(UUID kingdomId, String kingdomName) {
        ItemStack stack = new ItemStack(this);
        stamp(stack, kingdomId, orderStyle, kingdomName);
        return stack;
    }

    /**
     * Non-sigil stacks and already stamped stacks are left unchanged, so a stamp is write-once. A
     * null name is stored as an empty string, which the tooltip then skips. readOrCreateSub
     * supplies the tag that writeSub stores back.
     */
    public static void stamp(ItemStack stack, UUID kingdomId, OrderStyle style, String kingdomName) {
        if (!(stack.getItem() instanceof OrderSigilItem) || isStamped(stack)) {
            return;
        }
        CompoundTag data = CustomItemData.readOrCreateSub(stack, ROOT);
        data.putUUID(KEY_KINGDOM, kingdomId);
        data.putString(KEY_ORDER, style.getSerializedName());
        data.putString(KEY_KINGDOM_NAME, kingdomName == null ? "" : kingdomName);
        CustomItemData.writeSub(stack, ROOT, data);
    }

    /**
     * A kingdom id alone is not enough: the stored order must also parse to something other than
     * NONE.
     */
    public static boolean isStamped(ItemStack stack) {
        CompoundTag data = CustomItemData.readSub(stack, ROOT);
        return stack.getItem() instanceof OrderSigilItem
            && data != null
            && data.hasUUID(KEY_KINGDOM)
            && OrderStyle.fromSerializedName(data.getString(KEY_ORDER)) != OrderStyle.NONE;
    }

    @Nullable
    public static UUID getKingdomId(ItemStack stack) {
        CompoundTag data = CustomItemData.readSub(stack, ROOT);
        return data != null && data.hasUUID(KEY_KINGDOM) ? data.getUUID(KEY_KINGDOM) : null;
    }

    /**
     * Unlike isStamped, this checks neither the item type nor the kingdom id.
     */
    public static OrderStyle getStampedOrder(ItemStack stack) {
        CompoundTag data = CustomItemData.readSub(stack, ROOT);
        if (data == null) {
            return OrderStyle.NONE;
        }
        return OrderStyle.fromSerializedName(data.getString(KEY_ORDER));
    }

    public static String getKingdomNameSnapshot(ItemStack stack) {
        CompoundTag data = CustomItemData.readSub(stack, ROOT);
        return data == null ? "" : data.getString(KEY_KINGDOM_NAME);
    }

    /**
     * True only for two non-empty stacks of the same sigil item, both stamped, with equal kingdom
     * ids and equal stamped orders; a single unstamped stack makes it false.
     */
    public static boolean canStackStampedTogether(ItemStack first, ItemStack second) {
        if (first.isEmpty() || second.isEmpty() || first.getItem() != second.getItem()) {
            return false;
        }
        if (!(first.getItem() instanceof OrderSigilItem)) {
            return false;
        }
        if (!isStamped(first) || !isStamped(second)) {
            return false;
        }
        UUID firstKingdom = getKingdomId(first);
        UUID secondKingdom = getKingdomId(second);
        if (firstKingdom == null || !firstKingdom.equals(secondKingdom)) {
            return false;
        }
        return getStampedOrder(first) == getStampedOrder(second);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag type) {
        super.appendHoverText(stack, context, tooltip, type);
        // An unstamped stack shows one dark grey line and nothing more.
        if (!isStamped(stack)) {
            tooltip.add(Component.translatable("tooltip.medieval-machinery.order_sigil.unstamped")
                .withStyle(ChatFormatting.DARK_GRAY));
            return;
        }
        String kingdom = getKingdomNameSnapshot(stack);
        if (!kingdom.isBlank()) {
            tooltip.add(Component.translatable("tooltip.medieval-machinery.order_sigil.kingdom", kingdom)
                .withStyle(ChatFormatting.GOLD));
        }
        // isStamped above guarantees a kingdom id, and only the first 8 characters of its string
        // form are shown.
        tooltip.add(Component.translatable("tooltip.medieval-machinery.order_sigil.kingdom_id",
                getKingdomId(stack).toString().substring(0, 8))
            .withStyle(ChatFormatting.DARK_GRAY));
    }
}
