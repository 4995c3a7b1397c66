/*
 * Decides which Dragon Knight soldiers carry the order's netherite shield. eligible allows only
 * melee roles holding a sword or an axe, and it rejects spears before that check. equip uses it
 * when a raider is outfitted. acceptsSupplyShield lets soldiers outside the Dragon Knights take
 * any shield, but a Dragon Knight accepts only the netherite order shield, and only if it is
 * eligible.
 */
package com.brirerio.mod.npc.organization;

import com.brirerio.mod.item.spear.SpearItem;
import com.brirerio.mod.npc.core.NpcRole;
import com.brirerio.mod.npc.entity.MedievalSoldierEntity;
import com.brirerio.mod.registry.ModItems;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ShieldItem;
import net.minecraft.world.item.SwordItem;

public final class DragonKnightShieldEquipment {
  private DragonKnightShieldEquipment() {}

  public static boolean eligible(NpcRole role, Item mainHand) {
    return switch (role) {
      case SWORDSMAN, AXEMAN, KNIGHT, MOUNTED_KNIGHT -> {
        if (mainHand instanceof SpearItem) yield false;
        yield mainHand instanceof SwordItem || mainHand instanceof AxeItem;
      }
      default -> false;
    };
  }

  public static void equip(MedievalSoldierEntity raider, NpcRole role, Item weapon) {
    if (eligible(role, weapon)) {
      raider.setItemSlot(EquipmentSlot.OFFHAND,
              new ItemStack(ModItems.ORDER_SHIELD_NETHERITE));
    }
  }

  public static boolean acceptsSupplyShield(MedievalSoldierEntity raider, ItemStack stack) {
    // Anything that is not a shield is refused first.
    if (stack.isEmpty() || !(stack.getItem() instanceof ShieldItem)) return false;
    // Both the kingdom and the owner must be the Dragon Knights' for the stricter rule below to
    // apply.
    if (!SystemKingdoms.DRAGON_KNIGHTS_ID.equals(raider.getNpcIdentity().getKingdomId())
            || !SystemKingdoms.DRAGON_KNIGHTS_KING_ID.equals(raider.getNpcIdentity().getOwnerId())) {
      return true;
    }
    return eligible(raider.getNpcRole(), raider.getMainHandItem().getItem())
            && stack.is(ModItems.ORDER_SHIELD_NETHERITE);
  }
}
