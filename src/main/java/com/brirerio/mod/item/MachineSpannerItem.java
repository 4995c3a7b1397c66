package com.brirerio.mod.item;

import com.brirerio.mod.entity.machine.AbstractMedievalMachineEntity;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

/**
 * Wrench-style item that dismantles siege machines — drops a packed machine
 * item and plays an anvil sound.
 *
 * <p>In creative mode the spanner takes no durability damage.</p>
 */
public final class MachineSpannerItem extends Item {

    /** Fraction of health preserved on the dismantled machine item. */
    public static final float DISMANTLE_HEALTH_FRACTION = 0.10f;

    public MachineSpannerItem(Item.Properties settings) {
        super(settings);
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltip, TooltipFlag type) {
        tooltip.add(Component.translatable("tooltip.medieval-machinery.machine_spanner.line1")
                .withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.translatable("tooltip.medieval-machinery.machine_spanner.line2")
                .withStyle(ChatFormatting.GRAY));
    }

    /**
     * Runs the dismantle action. Returns {@code true} if the player holds a
     * spanner in the given hand (the interaction is consumed), {@code false}
     * if the player is holding a different item.
     */
    public static boolean tryDismantle(AbstractMedievalMachineEntity machine, Player player, InteractionHand hand) {
        ItemStack held = player.getItemInHand(hand);
        // Returning false lets the caller handle the interaction some other way.
        if (!(held.getItem() instanceof MachineSpannerItem)) return false;
        // Returns true on the client so the hand use counts as handled there too; only the server
        // drops, plays the sound and discards.
        if (machine.level().isClientSide) return true;
        if (!(machine.level() instanceof ServerLevel)) return true;

        // Drop salvaged item.
        ItemStack packed = machine.createDismantledStack(DISMANTLE_HEALTH_FRACTION);
        machine.spawnAtLocation(packed);
        machine.playSound(SoundEvents.ANVIL_USE, 0.65f, 1.25f);
        machine.discard();

        // Creative players dismantle without wear; otherwise each dismantle costs 1 durability,
        // and the spanner breaks in the hand it was used from.
        if (!player.getAbilities().instabuild) {
            // Damage the spanner like a tool.
            held.hurtAndBreak(1, player, LivingEntity.getSlotForHand(hand));
        }
        return true;
    }
}
