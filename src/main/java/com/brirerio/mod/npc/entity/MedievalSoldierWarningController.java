/*
 * Tracks whether a soldier lacks a weapon suited to its role, or lacks food while hungry, and
 * messages the online owner when a shortage begins and every ten minutes while it lasts. Event
 * hooks only set dirty flags. The two tick methods run the real checks on the server when a flag
 * is set, a repeat is due, or the soldier's staggered safety tick fires. Before warning about
 * weapons it may move the best suitable hotbar weapon into the main hand if automatic equipment
 * selection is enabled.
 */
package com.brirerio.mod.npc.entity;

import com.brirerio.mod.config.BrireRioConfig;
import com.brirerio.mod.npc.core.NpcEquipmentProfile;
import com.brirerio.mod.npc.core.NpcHungerState;

import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

final class MedievalSoldierWarningController {
    /**
     * 20 × 60 × 10 = 12000 ticks, ten minutes at 20 ticks per second; the forced safety recheck
     * uses the same span.
     */
    private static final int REPEAT_INTERVAL_TICKS = 20 * 60 * 10;
    private static final int SAFETY_INTERVAL_TICKS = REPEAT_INTERVAL_TICKS;

    /**
     * Both start dirty so the first server-side tick always evaluates.
     */
    private boolean weaponDirty = true;
    private boolean foodDirty = true;
    private boolean noWeaponActive;
    private boolean noFoodActive;
    /**
     * Long.MAX_VALUE means no repeat is scheduled; a real tick is set only when a warning is sent.
     */
    private long nextWeaponRepeatTick = Long.MAX_VALUE;
    private long nextFoodRepeatTick = Long.MAX_VALUE;

    void onInventoryChanged() {
        weaponDirty = true;
        foodDirty = true;
    }

    void onEquipmentChanged() {
        weaponDirty = true;
    }

    void onRoleChanged() {
        // Role changes can change which weapons are suitable.
        weaponDirty = true;
    }

    void onHungerStateChanged() {
        foodDirty = true;
    }

    void tickWeaponShortage(MedievalSoldierEntity soldier) {
        if (soldier.level().isClientSide) {
            return;
        }
        long now = soldier.level().getGameTime();
        // Evaluated first so a due repeat forces a recheck even when nothing has changed.
        boolean repeatDue = noWeaponActive && now >= nextWeaponRepeatTick;
        // Periodic forced recheck catches changes that did not pass through the event hooks.
        if (soldier.isStaggeredAiTick(SAFETY_INTERVAL_TICKS)) {
            weaponDirty = true;
        }
        if (!weaponDirty && !repeatDue) {
            return;
        }
        weaponDirty = false;

        boolean missing = !hasClassSuitableFieldWeapon(soldier);
        if (BrireRioConfig.get().automaticEquipmentSelectionEnabled
                && missing
                && (soldier.getMainHandItem().isEmpty()
                || NpcEquipmentProfile.weaponPreference(
                soldier.getNpcRole(),
                soldier.getMainHandItem()) < 85)) {
            // A successful equip clears the shortage, so no warning is sent.
            missing = !equipBestCarriedFieldWeapon(soldier);
        }
        if (!missing) {
            noWeaponActive = false;
            nextWeaponRepeatTick = Long.MAX_VALUE;
            return;
        }
        // Warns on the first tick of a shortage and then once per interval; a shortage found at
        // tick 1000 warns again at 13000 if still present.
        if (!noWeaponActive || repeatDue) {
            noWeaponActive = true;
            nextWeaponRepeatTick = now + REPEAT_INTERVAL_TICKS;
            notifyMissingWeapon(soldier);
        }
    }

    void tickFoodShortage(MedievalSoldierEntity soldier) {
        if (soldier.level().isClientSide) {
            return;
        }
        long now = soldier.level().getGameTime();
        boolean repeatDue = noFoodActive && now >= nextFoodRepeatTick;
        if (soldier.isStaggeredAiTick(SAFETY_INTERVAL_TICKS)) {
            foodDirty = true;
        }
        if (!foodDirty && !repeatDue) {
            return;
        }
        foodDirty = false;

        NpcHungerState state = soldier.getHungerState();
        // Only HUNGRY and VERY_HUNGRY count; in any other state a lack of food is not a shortage
        // and an active one is cleared.
        boolean hungry = state == NpcHungerState.HUNGRY
                || state == NpcHungerState.VERY_HUNGRY;
        boolean missing = hungry
                && !soldier.hasCarriedFoodForWarning();
        if (!missing) {
            noFoodActive = false;
            nextFoodRepeatTick = Long.MAX_VALUE;
            return;
        }
        if (!noFoodActive || repeatDue) {
            noFoodActive = true;
            nextFoodRepeatTick = now + REPEAT_INTERVAL_TICKS;
            notifyMissingFood(soldier);
        }
    }

    /**
     * 85 is the suitability threshold for weaponPreference. Only the first nine inventory slots
     * are searched, the same range the equip search uses.
     */
    private static boolean hasClassSuitableFieldWeapon(
            MedievalSoldierEntity soldier) {
        if (NpcEquipmentProfile.weaponPreference(
                soldier.getNpcRole(),
                soldier.getMainHandItem()) >= 85) {
            return true;
        }
        Container inventory = soldier.getPersonalInventory();
        for (int slot = 0;
             slot < Math.min(9, inventory.getContainerSize());
             slot++) {
            if (NpcEquipmentProfile.weaponPreference(
                    soldier.getNpcRole(),
                    inventory.getItem(slot)) >= 85) {
                return true;
            }
        }
        return false;
    }

    /**
     * Among suitable items in the first nine slots it picks the highest getWeaponScore. The lowest
     * slot wins ties, because only a strictly greater score replaces the best.
     */
    private static boolean equipBestCarriedFieldWeapon(
            MedievalSoldierEntity soldier) {
        Container inventory = soldier.getPersonalInventory();
        int bestSlot = -1;
        long bestScore = Long.MIN_VALUE;
        for (int slot = 0;
             slot < Math.min(9, inventory.getContainerSize());
             slot++) {
            ItemStack candidate = inventory.getItem(slot);
            if (NpcEquipmentProfile.weaponPreference(
                    soldier.getNpcRole(),
                    candidate) < 85) {
                continue;
            }
            long score = soldier.getWeaponScore(candidate);
            if (score > bestScore) {
                bestScore = score;
                bestSlot = slot;
            }
        }
        if (bestSlot < 0) {
            return false;
        }
        // The old main-hand item is copied before the swap and put into the emptied slot, so no
        // item is lost; an empty hand leaves the slot empty.
        ItemStack previous = soldier.getMainHandItem()
                .copy();
        ItemStack replacement =
                inventory.removeItemNoUpdate(bestSlot);
        soldier.setItemSlot(
                EquipmentSlot.MAINHAND, replacement);
        if (!previous.isEmpty()) {
            inventory.setItem(bestSlot, previous);
        }
        inventory.setChanged();
        soldier.onEquipmentInventoryChanged();
        return true;
    }

    private static void notifyMissingWeapon(
            MedievalSoldierEntity soldier) {
        ServerPlayer owner = onlineOwner(soldier);
        if (owner == null) {
            return;
        }
        // false sends the text to chat rather than the action bar.
        owner.displayClientMessage(Component.translatable(
                "message.medieval-machinery.npc.no_suitable_weapon",
                soldier.getDisplayName(),
                Component.translatable("npc.medieval-machinery.role."
                        + soldier.getNpcRole().serializedName())),
                false);
    }

    private static void notifyMissingFood(MedievalSoldierEntity soldier) {
        ServerPlayer owner = onlineOwner(soldier);
        if (owner == null) {
            return;
        }
        owner.displayClientMessage(Component.translatable(
                "message.medieval-machinery.npc.no_food",
                soldier.getDisplayName(),
                Component.translatable("npc.medieval-machinery.hunger."
                        + soldier.getHungerState()
                        .serializedName())),
                false);
    }

    /**
     * Null on the client, for an ownerless soldier, or when the owner is not on the server's
     * player list; no message is sent then.
     */
    private static ServerPlayer onlineOwner(
            MedievalSoldierEntity soldier) {
        if (!(soldier.level() instanceof ServerLevel level)) {
            return null;
        }
        UUID ownerId = soldier.getNpcIdentity()
                .getOwnerId();
        return ownerId == null ? null
                : level.getServer()
                .getPlayerList()
                .getPlayer(ownerId);
    }
}
