/*
 * Block item for the potion payload block, whose stacks can also hold one potion in their
 * container component. Using it on a payload block with a COUNT below 3 adds the held stack to
 * that block entity and raises COUNT. Otherwise it places a new block and seeds the new, empty
 * block entity with a one-count copy of the held stack. createFilled and getStoredPotion write and
 * read the potion through the container component, and the tooltip reports it.
 */
package com.brirerio.mod.item;

import com.brirerio.mod.block.ammunition.PotionPayloadBlock;
import com.brirerio.mod.block.ammunition.PotionPayloadBlockEntity;
import com.brirerio.mod.registry.ModBlocks;
import com.brirerio.mod.registry.ModItems;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomModelData;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

public final class PotionPayloadItem extends BlockItem {
    private static final String POTION_STACK_KEY = "StoredPotion";

    public PotionPayloadItem(Item.Properties settings) {
        super(ModBlocks.POTION_PAYLOAD, settings);
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        Level world = context.getLevel();
        BlockPos target = context.getClickedPos();
        // Applies when the clicked block is a payload with COUNT below 3 and a payload block
        // entity; anything else falls through to normal placement.
        if (world.getBlockState(target).is(ModBlocks.POTION_PAYLOAD)
            && world.getBlockState(target).getValue(PotionPayloadBlock.COUNT) < 3
            && world.getBlockEntity(target) instanceof PotionPayloadBlockEntity blockEntity) {
            // Only the server changes state, while the client still reports success. COUNT is set
            // from the block entity's size after the add, and flag 3 triggers a block update and
            // sends the change to clients.
            if (!world.isClientSide && blockEntity.add(context.getItemInHand())) {
                int count = blockEntity.size();
                world.setBlock(target, world.getBlockState(target).setValue(PotionPayloadBlock.COUNT, count), 3);
                // Creative-mode players keep the item, and with no player the item is always
                // consumed.
                if (context.getPlayer() == null || !context.getPlayer().getAbilities().instabuild) {
                    context.getItemInHand().shrink(1);
                }
            }
            return InteractionResult.sidedSuccess(world.isClientSide);
        }

        // The copy is taken before super.useOn, which can shrink the held stack to empty.
        ItemStack placementCopy = context.getItemInHand().copyWithCount(1);
        // The placement position is resolved before placing: the clicked block if it is
        // replaceable, otherwise the block on the clicked face.
        BlockPos placed = new BlockPlaceContext(context).getClickedPos();
        // The new block entity is seeded only after a successful placement on the server, and only
        // while it is still empty, so placing never adds a second entry.
        InteractionResult result = super.useOn(context);
        if (result.consumesAction() && !world.isClientSide) {
            if (world.getBlockEntity(placed) instanceof PotionPayloadBlockEntity blockEntity
                && blockEntity.size() == 0) {
                blockEntity.add(placementCopy);
            }
        }
        return result;
    }

    /**
     * True only for a payload item whose container holds a potion.
     */
    public static boolean isFilled(ItemStack stack) {
        return stack.getItem() instanceof PotionPayloadItem && !getStoredPotion(stack).isEmpty();
    }

    /**
     * Stores a one-count copy of the potion, leaving the caller's stack unchanged, and sets custom
     * model data 1.
     */
    public static ItemStack createFilled(ItemStack potion) {
        ItemStack result = new ItemStack(ModItems.POTION_PAYLOAD);
        result.set(DataComponents.CONTAINER,
            ItemContainerContents.fromItems(List.of(potion.copyWithCount(1))));
        result.set(DataComponents.CUSTOM_MODEL_DATA, new CustomModelData(1));
        return result;
    }

    /**
     * Returns a copy of the first Items.POTION entry in the container, ignoring other items such
     * as splash potions. A non-payload stack or a container without one yields EMPTY.
     */
    public static ItemStack getStoredPotion(ItemStack payload) {
        if (!(payload.getItem() instanceof PotionPayloadItem)) {
            return ItemStack.EMPTY;
        }
        return payload.getOrDefault(DataComponents.CONTAINER,
                ItemContainerContents.EMPTY)
            .nonEmptyStream()
            .filter(stack -> stack.is(Items.POTION))
            .findFirst()
            .map(ItemStack::copy)
            .orElse(ItemStack.EMPTY);
    }

    /**
     * Filled and empty payloads share one name; the stored potion appears in the tooltip instead.
     */
    @Override
    public Component getName(ItemStack stack) {
        return Component.translatable("item.medieval-machinery.potion_payload");
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltip, TooltipFlag type) {
        ItemStack potion = getStoredPotion(stack);
        if (!potion.isEmpty()) {
            tooltip.add(Component.translatable("tooltip.medieval-machinery.potion_payload", potion.getHoverName())
                .withStyle(ChatFormatting.GRAY));
        }
        tooltip.add(Component.translatable("tooltip.medieval-machinery.potion_payload.fillable")
            .withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.translatable("tooltip.medieval-machinery.potion_payload.ammunition")
            .withStyle(ChatFormatting.GRAY));
        // The superclass lines come after the payload lines.
        super.appendHoverText(stack, context, tooltip, type);
    }
}
