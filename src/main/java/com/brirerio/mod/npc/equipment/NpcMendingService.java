/*
 * Uses experience to repair damaged equipment enchanted with Mending on a living entity, and
 * returns the experience left over. Each pass rescans every equipment slot and picks one
 * qualifying item at random. It repairs that item as far as the experience allows, and the loop
 * repeats until the experience runs out or nothing is left to repair.
 */
package com.brirerio.mod.npc.equipment;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;

public final class NpcMendingService {
    private NpcMendingService() {
    }

    /**
     * Spends experience repairing damaged Mending items the entity has equipped,
     * at two durability points per experience point.
     *
     * @return experience left after repairs
     */
    public static int repairEquippedItems(LivingEntity entity, int experience) {
        if (entity == null || experience <= 0) {
            // A null entity with positive experience gets that experience back untouched, and zero
            // or negative experience comes back as 0.
            return Math.max(0, experience);
        }

        int remainingExperience = experience;
        while (remainingExperience > 0) {
            // The list is rebuilt on each pass because a fully repaired item is no longer damaged
            // and must drop out of the draw.
            List<ItemStack> candidates = damagedMendingEquipment(entity);
            if (candidates.isEmpty()) {
                break;
            }

            ItemStack target = candidates.get(entity.getRandom().nextInt(candidates.size()));
            // Each experience point restores two durability, capped at the item's damage: damage 5
            // with 10 experience repairs 5.
            int repairAmount = Math.min(target.getDamageValue(), remainingExperience * 2);
            if (repairAmount <= 0) {
                break;
            }

            target.setDamageValue(target.getDamageValue() - repairAmount);
            // The cost rounds up, so repairing 5 durability costs 3 experience and 10 experience
            // leaves 7; an odd point of repair is never free.
            remainingExperience -= (repairAmount + 1) / 2;
        }

        return remainingExperience;
    }

    private static List<ItemStack> damagedMendingEquipment(LivingEntity entity) {
        List<ItemStack> result = new ArrayList<>(6);
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack stack = entity.getItemBySlot(slot);
            // Empty slots, undamaged stacks and stacks whose Mending level, looked up through the
            // level's enchantment registry, is zero are skipped.
            if (stack.isEmpty()
                    || !stack.isDamaged()
                    || EnchantmentHelper.getItemEnchantmentLevel(entity.level().registryAccess()
                    .registryOrThrow(Registries.ENCHANTMENT)
                    .getHolderOrThrow(Enchantments.MENDING), stack) <= 0) {
                continue;
            }
            result.add(stack);
        }
        return result;
    }
}
