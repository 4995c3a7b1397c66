/*
 * Places a smelter block whose item stack carries a kingdom binding in a custom-data sub-tag.
 * Stacks get that tag from a stamped order sigil or as a preview that has only an order. When the
 * item is placed in a server level, the stored kingdom id, order and name are registered at the
 * block position in the level's RoyalSmelterBindingState. The read helpers report NONE or unbound
 * when the sub-tag or its keys are missing.
 */
package com.brirerio.mod.item.workshop;

import com.brirerio.mod.item.CustomItemData;
import com.brirerio.mod.item.OrderSigilItem;
import com.brirerio.mod.npc.organization.OrderStyle;
import com.brirerio.mod.npc.organization.RoyalSmelterBindingState;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public final class RoyalSmelterBlockItem extends BlockItem {
    /**
     * Name of the sub-tag that holds the binding, followed by the three keys stored inside it.
     */
    private static final String ROOT = "BrireRioRoyalSmelter";
    private static final String KEY_KINGDOM = "KingdomId";
    private static final String KEY_ORDER = "OrderVariant";
    private static final String KEY_NAME = "KingdomName";

    public RoyalSmelterBlockItem(Block block, Item.Properties settings) {
        super(block, settings);
    }

    /**
     * Returns EMPTY if the sigil is unstamped, has no kingdom id or carries order NONE, so callers
     * must check for an empty stack. Otherwise it copies the sigil's kingdom id, order and name
     * snapshot onto a new stack of the block.
     */
    public static ItemStack createFromSigil(Block block, ItemStack sigil) {
        if (!OrderSigilItem.isStamped(sigil)) {
            return ItemStack.EMPTY;
        }

        UUID kingdomId = OrderSigilItem.getKingdomId(sigil);
        OrderStyle orderStyle = OrderSigilItem.getStampedOrder(sigil);
        if (kingdomId == null || orderStyle == OrderStyle.NONE) {
            return ItemStack.EMPTY;
        }

        ItemStack stack = new ItemStack(block);
        applyBinding(stack, new RoyalSmelterBindingState.Binding(kingdomId, orderStyle, OrderSigilItem.getKingdomNameSnapshot(sigil)));
        return stack;
    }

    /**
     * Does nothing for a null binding or for a stack of any other item, so only smelter items are
     * tagged. Existing keys in the sub-tag are overwritten, and the edited tag is stored back on
     * the stack.
     */
    public static void applyBinding(ItemStack stack, RoyalSmelterBindingState.Binding binding) {
        if (binding == null || !(stack.getItem() instanceof RoyalSmelterBlockItem)) {
            return;
        }

        CompoundTag root = CustomItemData.readOrCreateSub(stack, ROOT);
        root.putUUID(KEY_KINGDOM, binding.kingdomId());
        root.putString(KEY_ORDER, binding.orderStyle().getSerializedName());
        root.putString(KEY_NAME, binding.kingdomName());
        CustomItemData.writeSub(stack, ROOT, root);
    }

    /**
     * A null or NONE order gives a plain stack with no sub-tag. Otherwise the stack gets the
     * order, a fixed kingdom id made of two zero longs and an empty name. Having an id and a real
     * order is enough for isBound to report true.
     */
    public static ItemStack createPreview(Block block, OrderStyle orderStyle) {
        if (orderStyle == null || orderStyle == OrderStyle.NONE) {
            return new ItemStack(block);
        }
        ItemStack stack = new ItemStack(block);
        CompoundTag root = CustomItemData.readOrCreateSub(stack, ROOT);
        root.putUUID(KEY_KINGDOM, new UUID(0L, 0L));
        root.putString(KEY_ORDER, orderStyle.getSerializedName());
        root.putString(KEY_NAME, "");
        CustomItemData.writeSub(stack, ROOT, root);
        return stack;
    }

    /**
     * Null, empty or untagged stacks give NONE. Otherwise the stored order name is parsed.
     */
    public static OrderStyle getBoundOrder(ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return OrderStyle.NONE;
        }
        CompoundTag root = CustomItemData.readSub(stack, ROOT);
        return root == null ? OrderStyle.NONE : OrderStyle.fromSerializedName(root.getString(KEY_ORDER));
    }

    /**
     * Needs both a stored kingdom UUID and an order that parses to something other than NONE.
     */
    public static boolean isBound(ItemStack stack) {
        CompoundTag root = CustomItemData.readSub(stack, ROOT);
        return root != null
            && root.hasUUID(KEY_KINGDOM)
            && OrderStyle.fromSerializedName(root.getString(KEY_ORDER)) != OrderStyle.NONE;
    }

    /**
     * The base placement handling always runs first, and its result is returned unchanged in every
     * branch. The binding is recorded only on the server, and only when the stack has a kingdom
     * UUID and a non-NONE order. A smelter placed from a plain stack is therefore left
     * unregistered.
     */
    @Override
    protected boolean updateCustomBlockEntityTag(BlockPos pos, Level world, @Nullable Player player, ItemStack stack, BlockState state) {
        boolean updated = super.updateCustomBlockEntityTag(pos, world, player, stack, state);
        if (!(world instanceof ServerLevel serverWorld)) {
            return updated;
        }

        CompoundTag root = CustomItemData.readSub(stack, ROOT);
        if (root == null || !root.hasUUID(KEY_KINGDOM)) {
            return updated;
        }
        OrderStyle orderStyle = OrderStyle.fromSerializedName(root.getString(KEY_ORDER));
        if (orderStyle == OrderStyle.NONE) {
            return updated;
        }

        RoyalSmelterBindingState bindingState = RoyalSmelterBindingState.get(serverWorld);
        bindingState.bind(pos, root.getUUID(KEY_KINGDOM), orderStyle, root.getString(KEY_NAME));
        return updated;
    }
}
