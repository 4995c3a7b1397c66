/*
 * Defines a spear weapon built on the sword item. Its tier, attack attributes, reach and tooltip
 * come from a SpearType and SpearMaterial pair. Holding use in the main hand starts a long use,
 * and each server tick of that use calls SpearKineticCombat.tickHeldSpear, which makes braced and
 * charging hits happen without clicking.
 */
package com.brirerio.mod.item.spear;

import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.Tier;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

public final class SpearItem extends SwordItem {
    /**
     * getOptimalMinRange reports CLOSE_RANGE. Neither constant is otherwise read in this class.
     */
    public static final double CLOSE_RANGE = 1.5;
    public static final double CLOSE_RANGE_DAMAGE_MULTIPLIER = 0.75;
    private final SpearType type;
    private final SpearMaterial material;

    public SpearItem(SpearType type, SpearMaterial material, Properties settings) {
        super(
            new ProfileToolMaterial(material, type),
            prepareSettings(material, settings).attributes(SwordItem.createAttributes(
                new ProfileToolMaterial(material, type),
                Math.max(0, material.displayedDamage() + type.damageOffset() - 1),
                type.attackSpeed() - 4.0f)));
        this.type = type;
        this.material = material;
    }

    private static Properties prepareSettings(SpearMaterial material, Properties settings) {
        // Netherite spears resist fire and lava as dropped items.
        return material == SpearMaterial.NETHERITE ? settings.fireResistant() : settings;
    }

    /**
     * This tier is passed to SwordItem so that durability comes from durabilityFor, scaled by the
     * spear type, while the other values come from the material. The attack bonus stays 0 because
     * damage is set through the attributes.
     */
    private record ProfileToolMaterial(SpearMaterial material, SpearType type) implements Tier {
        public int getUses() {
            return material.durabilityFor(type);
        }
        public float getSpeed() {
            return material.getSpeed();
        }
        public float getAttackDamageBonus() {
            return 0.0f;
        }
        public TagKey<Block> getIncorrectBlocksForDrops() {
            return material.getIncorrectBlocksForDrops();
        }
        public int getEnchantmentValue() {
            return material.getEnchantmentValue();
        }
        public Ingredient getRepairIngredient() {
            return material.getRepairIngredient();
        }
    }

    public SpearType getSpearType() {
        return type;
    }

    public SpearMaterial getSpearMaterial() {
        return material;
    }

    public double getReach() {
        // The switch has no default, so a new material constant fails to compile until its offset
        // is listed here. For example, a wood spear gets the type's reach minus 0.25.
        double material = switch (this.material) {
            case WOOD -> -0.25;
            case STONE -> -0.15;
            case COPPER -> -0.05;
            case IRON -> 0.0;
            case DIAMOND -> 0.1;
            case NETHERITE -> 0.15;
        };
        return type.reach() + material;
    }

    public double getOptimalMinRange() {
        return CLOSE_RANGE;
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level world, Player user, InteractionHand hand) {
        // Off-hand use passes without starting use; tickHeldSpear also acts only on main-hand use.
        if (hand != InteractionHand.MAIN_HAND) return InteractionResultHolder.pass(user.getItemInHand(hand));
        ItemStack stack = user.getItemInHand(hand);
        user.startUsingItem(hand);
        return InteractionResultHolder.consume(stack);
    }

    @Override public UseAnim getUseAnimation(ItemStack stack) { return UseAnim.NONE; }
    /**
     * 72000 ticks keeps the use running until the player releases it.
     */
    @Override public int getUseDuration(ItemStack stack, LivingEntity user) { return 72_000; }

    @Override
    public void onUseTick(Level world, LivingEntity user, ItemStack stack, int remainingUseTicks) {
        if (!world.isClientSide) SpearKineticCombat.tickHeldSpear(user, stack, this);
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltip, TooltipFlag type) {
        tooltip.add(Component.translatable("tooltip.medieval-machinery.spear.reach", String.format(Locale.ROOT, "%.2f", getReach())).withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.translatable("tooltip.medieval-machinery.spear.close_range").withStyle(ChatFormatting.DARK_GRAY));
        tooltip.add(Component.translatable("tooltip.medieval-machinery.spear.charge").withStyle(ChatFormatting.GRAY));
    }
}
