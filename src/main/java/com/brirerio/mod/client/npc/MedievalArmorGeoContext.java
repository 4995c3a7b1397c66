/*
 * Computes the armour style, order style and tier for one worn stack and keeps them per thread.
 * prepare stores the result and current reads it back, so prepare must run first on the same
 * thread.
 */
package com.brirerio.mod.client.npc;

import com.brirerio.mod.item.MedievalArmorItem;
import com.brirerio.mod.npc.armor.ArmorStyle;
import com.brirerio.mod.npc.armor.ArmorTier;
import com.brirerio.mod.npc.armor.NpcArmorProfiles;
import com.brirerio.mod.npc.entity.MedievalSoldierEntity;
import com.brirerio.mod.npc.organization.OrderStyle;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

/** Per-render armour data used to select the GeckoLib geometry and texture. */
public final class MedievalArmorGeoContext {
    public record State(ArmorStyle style, OrderStyle order, ArmorTier tier) {
    }

    /**
     * Before any prepare call on a thread, current returns heavy brigandine, no order and the
     * order tier.
     */
    private static final ThreadLocal<State> CURRENT = ThreadLocal.withInitial(() ->
            new State(ArmorStyle.HEAVY_BRIGANDINE, OrderStyle.NONE, ArmorTier.ORDER));

    private MedievalArmorGeoContext() {
    }

    public static void prepare(LivingEntity wearer, ItemStack stack) {
        ArmorTier tier = MedievalArmorItem.getTier(stack);
        ArmorStyle style;
        // A soldier's style comes from its role, its rank and the stack's tier, not from the style
        // stored on the stack.
        if (wearer instanceof MedievalSoldierEntity soldier) {
            style = NpcArmorProfiles.styleForEquippedArmor(
                    soldier.getNpcRole(), soldier.getNpcRank(), tier);
        } else {
            style = MedievalArmorItem.getArmorStyle(stack);
        }
        OrderStyle order = MedievalArmorItem.getOrderStyle(stack);
        // An order stored on the stack wins, and only a stack without one falls back to the
        // soldier's own order.
        if (order == OrderStyle.NONE && wearer instanceof MedievalSoldierEntity soldier) {
            order = soldier.getOrderStyle();
        }
        // This state stays on the thread until the next prepare call replaces it.
        CURRENT.set(new State(style, order, tier));
    }

    public static State current() {
        return CURRENT.get();
    }
}
