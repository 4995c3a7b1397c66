/*
 * Picks, swaps, stores and picks up equipment for a medieval soldier NPC, using scores for
 * close-combat weapons and armor and reading or writing the soldier's personal inventory, main
 * hand and armor slots. Most personal-storage loops look only at the first nine slots, so items
 * beyond slot eight are ignored there. Damage, pickup and inventory-change paths set dirty flags
 * in the soldier's maintenance state, and tickEventDrivenMaintenance later clears equipmentDirty
 * by re-running weapon selection. Most automatic swaps happen only while the
 * automaticEquipmentSelectionEnabled config flag is on; with it off, pickups are only stored.
 */
package com.brirerio.mod.npc.entity;

import com.brirerio.mod.config.BrireRioConfig;
import com.brirerio.mod.item.MedievalArmorItem;
import com.brirerio.mod.npc.core.NpcEquipmentProfile;
import com.brirerio.mod.npc.core.NpcOrderType;
import com.brirerio.mod.npc.core.NpcRole;
import com.brirerio.mod.npc.core.NpcWeaponProfileResolver;
import com.brirerio.mod.npc.core.NpcWeaponRole;
import com.brirerio.mod.npc.organization.OrderStyle;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.Container;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Holds per-soldier state between calls: a re-entrancy flag for stack compaction and the last
 * position used to throttle nearby pickup.
 */
final class MedievalSoldierEquipmentController {
    /**
     * True only while mergeDuplicatePersonalStacks runs from onPersonalInventoryChanged, so a
     * nested change notification does not start a second merge.
     */
    private boolean compactingPersonalStorage;
    /**
     * NaN means no position has been recorded yet; the first non-quartermaster pickup tick only
     * stores the position and picks nothing up.
     */
    private double lastSoldierPickupX = Double.NaN;
    private double lastSoldierPickupZ = Double.NaN;

    /**
     * Acts as a non-reentrant lock on the context: returns false if an evaluation is already
     * running, otherwise marks it running. A caller that gets true must call endEvaluation
     * afterwards, or every later evaluation is refused.
     */
    boolean beginEvaluation(MedievalSoldierEquipmentContext context) {
        if (context.equipmentEvaluationInProgress()) {
            return false;
        }
        context.setEquipmentEvaluationInProgress(true);
        return true;
    }

    void endEvaluation(MedievalSoldierEquipmentContext context) {
        context.setEquipmentEvaluationInProgress(false);
    }

    /**
     * The current main-hand score is the starting bar, so a slot is chosen only if it scores
     * strictly higher; on ties the first highest slot wins and the current weapon stays if nothing
     * beats it. This loop scans the whole container, not only the first nine slots.
     */
    void equipBestPreferredMeleeWeapon(MedievalSoldierEntity soldier) {
        if (!soldier.supportsPreferredMeleeWeaponSelection()) {
            return;
        }

        Container inventory = soldier.equipmentPersonalInventory();
        ItemStack current = soldier.getMainHandItem();
        long bestScore = soldier.getWeaponScore(current);
        int bestSlot = -1;
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            ItemStack candidate = inventory.getItem(i);
            long score = soldier.getWeaponScore(candidate);
            if (score > bestScore) {
                bestScore = score;
                bestSlot = i;
            }
        }

        if (bestSlot >= 0) {
            ItemStack replacement = inventory.getItem(bestSlot);
            // The old main-hand item goes into the slot the replacement came from, so nothing is
            // lost even when the hand was empty.
            inventory.setItem(bestSlot, current.copy());
            soldier.setItemSlot(EquipmentSlot.MAINHAND, replacement.copy());
            soldier.equipmentMaintenanceState().registryDirty = true;
        }
    }

    /**
     * Only slot indices decide the result; a caller passing -1 for a protection never matches,
     * since scanned slots start at zero.
     */
    boolean isProtectedReserveWeapon(MedievalSoldierEntity soldier, ItemStack stack, int slot, int protectedFamilySlot, int protectedSidearmSlot) {
        return slot == protectedFamilySlot || slot == protectedSidearmSlot;
    }

    boolean isCriticallyWornArmor(MedievalSoldierEntity soldier, ItemStack stack) {
        return stack != null && stack.getItem() instanceof ArmorItem && isCriticallyWorn(stack);
    }

    /**
     * The same 5% threshold for any damageable stack.
     */
    private static boolean isCriticallyWorn(ItemStack stack) {
        // Non-damageable stacks never count as worn, so they are never swapped out for wear.
        if (stack.isEmpty() || !stack.isDamageableItem()) {
            return false;
        }
        int remaining = stack.getMaxDamage() - stack.getDamageValue();
        // The threshold is 5% of max durability rounded up, at least 1: max 250 gives ceil(12.5) =
        // 13, so 13 or fewer points left is critical; max 10 gives 1.
        return remaining <= Math.max(1, (int)Math.ceil(stack.getMaxDamage() * 0.05));
    }

    long closeCombatWeaponScore(MedievalSoldierEntity soldier, ItemStack stack) {
        // Long.MIN_VALUE marks a non-weapon; chooseReserveSidearmSlot relies on that sentinel to
        // skip such slots.
        if (!soldier.isCloseCombatWeapon(stack)) {
            return Long.MIN_VALUE;
        }

        NpcWeaponRole role = NpcWeaponProfileResolver.resolve(stack);
        // Role sets a base that differs by 200,000,000 per tier, while quality adds at most
        // 350,000 plus the max durability, so role decides the order unless durability reaches
        // about 199 million.
        long basePriority = switch (role) {
            case SWORD -> 2_000_000_000L;
            case AXE, HEAVY_MELEE -> 1_800_000_000L;
            case SPEAR, POLEARM -> 1_600_000_000L;
            default -> 1_000_000_000L;
        };
        long quality = 0L;
        if (stack.isDamageableItem()) {
            // Example: a sword with max durability 1561 and 100 damage gets min(100000, 15610) =
            // 15610 plus 1461 remaining, so 2,000,017,071 in total, or 250,000 more if enchanted.
            quality += Math.min(100_000L, stack.getMaxDamage() * 10L);
            quality += Math.max(0, stack.getMaxDamage() - stack.getDamageValue());
        }
        if (stack.isEnchanted()) {
            quality += 250_000L;
        }
        return basePriority + quality;
    }

    boolean sameWeaponFamily(MedievalSoldierEntity soldier, ItemStack first, ItemStack second) {
        // Null or empty stacks never match, so counting or searching with an empty reference finds
        // nothing.
        if (first == null || second == null || first.isEmpty() || second.isEmpty()) {
            return false;
        }
        if (NpcWeaponProfileResolver.sameFamily(first, second)) {
            return true;
        }
        // Fallback for items outside any weapon role: two NONE-role stacks count as one family
        // only when they are the same item.
        NpcWeaponRole ar = NpcWeaponProfileResolver.resolve(first);
        NpcWeaponRole br = NpcWeaponProfileResolver.resolve(second);
        return ar == NpcWeaponRole.NONE && br == NpcWeaponRole.NONE && first.getItem() == second.getItem();
    }

    long storedArmorScore(MedievalSoldierEntity soldier, ItemStack stack) {
        // Long.MIN_VALUE marks armor the soldier cannot use; findBestStoredArmorReplacementSlot
        // skips that value.
        if (stack == null || stack.isEmpty() || !(stack.getItem() instanceof ArmorItem armor) || !MedievalArmorItem.canNpcEquip(soldier, stack)) {
            return Long.MIN_VALUE;
        }
        double condition = remainingArmorFraction(stack);
        // Non-damageable armor reads as fraction 1.0 and so always counts as serviceable.
        boolean serviceable = condition >= 0.20D;
        // Order matching needs a non-NONE style on the stack equal to the soldier's style, so two
        // NONE styles never count as own order.
        boolean ownOrder = stack.getItem() instanceof MedievalArmorItem && MedievalArmorItem.getOrderStyle(stack) != OrderStyle.NONE && MedievalArmorItem.getOrderStyle(stack) == soldier.getOrderStyle();
        // Weights form tiers: serviceable 5e11, own order 1e12 more, same kingdom 1e11 more, then
        // defense at 1e9 per point. Example: a non-order chestplate with defense 8, toughness 2
        // and 300 of 400 durability left (75%) scores 500e9 + 8e9 + 20,000,000 + 40,000 + 300 =
        // 508,020,040,300.
        long score = serviceable ? 500_000_000_000L : 0L;
        if (ownOrder && serviceable) {
            score += 1_000_000_000_000L;
        }
        // Kingdom bonus only applies on top of a serviceable own-order piece, and never when the
        // soldier has no kingdom id.
        if (ownOrder && serviceable && soldier.getNpcIdentity().getKingdomId() != null && soldier.getNpcIdentity().getKingdomId().equals(MedievalArmorItem.getKingdomId(stack))) {
            score += 100_000_000_000L;
        }
        score += armor.getDefense() * 1_000_000_000L;
        score += Math.round(armor.getToughness() * 10_000_000D);
        if (stack.isEnchanted()) {
            score += 1_000_000L;
        }
        if (stack.getItem() instanceof MedievalArmorItem && MedievalArmorItem.getTier(stack).isNetheriteUpgraded()) {
            score += 300_000_000L;
        }
        if (stack.isDamageableItem()) {
            // Both durability terms are capped at 500,000, so durability can only break ties below
            // the enchantment and toughness tiers.
            score += Math.min(500_000L, stack.getMaxDamage() * 100L);
            score += Math.min(500_000L, Math.max(0, stack.getMaxDamage() - stack.getDamageValue()));
        }
        return score;
    }

    private double remainingArmorFraction(ItemStack stack) {
        if (stack == null || stack.isEmpty() || !stack.isDamageableItem()) {
            return 1.0D;
        }
        // Clamps damage past max to zero and divides by at least 1, keeping the result in 0..1
        // even for a zero max.
        return Math.max(0, stack.getMaxDamage() - stack.getDamageValue()) / (double)Math.max(1, stack.getMaxDamage());
    }

    boolean isBetterArmorPiece(MedievalSoldierEntity soldier, ItemStack candidate, ItemStack current) {
        if (candidate == null || candidate.isEmpty() || !(candidate.getItem() instanceof ArmorItem)) {
            return false;
        }
        if (!MedievalArmorItem.canNpcEquip(soldier, candidate)) {
            return false;
        }
        // Any usable armor beats an empty or non-armor slot without scoring.
        if (current == null || current.isEmpty() || !(current.getItem() instanceof ArmorItem)) {
            return true;
        }
        return storedArmorScore(soldier, candidate) > storedArmorScore(soldier, current);
    }

    /**
     * Sums item counts, not slots, across the first nine slots, so a stack of two same-family
     * weapons counts as 2.
     */
    int countStoredWeaponFamily(MedievalSoldierEntity soldier, ItemStack reference) {
        int count = 0;
        for (int i = 0; i < Math.min(9, soldier.equipmentPersonalInventory().getContainerSize()); i++) {
            ItemStack stack = soldier.equipmentPersonalInventory().getItem(i);
            if (soldier.sameWeaponFamily(reference, stack)) {
                count += stack.getCount();
            }
        }
        return count;
    }

    boolean ensureReplacementWeaponFromSupply(MedievalSoldierEntity soldier, Container inventory) {
        ItemStack main = soldier.getMainHandItem();
        // Only a supported weapon in hand triggers restocking, and only when no spare of its
        // family is already stored.
        if (main.isEmpty() || !NpcEquipmentProfile.isSupportedWeapon(main)) {
            return false;
        }
        if (countStoredWeaponFamily(soldier, main) >= 1) {
            return false;
        }

        int bestSlot = -1;
        long bestScore = Long.MIN_VALUE;
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            ItemStack candidate = inventory.getItem(slot);
            if (!soldier.sameWeaponFamily(main, candidate)) {
                continue;
            }
            // Starts from Long.MIN_VALUE with a strict comparison, so the first highest-scoring
            // same-family slot wins.
            long score = NpcEquipmentProfile.weaponScore(soldier.getNpcRole(), candidate);
            if (score > bestScore) {
                bestScore = score;
                bestSlot = slot;
            }
        }
        if (bestSlot < 0) {
            return false;
        }

        ItemStack source = inventory.getItem(bestSlot);
        // Moves exactly one item; the supply stack shrinks only by what personal storage accepted,
        // so a full storage leaves the supply untouched.
        ItemStack one = source.copy();
        one.setCount(1);
        int inserted = soldier.insertIntoPersonalStorageAndCount(one);
        if (inserted <= 0) {
            return false;
        }

        source.shrink(inserted);
        return true;
    }

    /**
     * All-or-nothing insert: the first pass only counts room, and nothing is written unless the
     * whole stack fits. Null or empty input counts as success.
     */
    boolean insertIntoSupplyInventory(MedievalSoldierEntity soldier, Container inventory, ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return true;
        }

        ItemStack remaining = stack.copy();
        int available = 0;
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            ItemStack current = inventory.getItem(slot);
            if (current.isEmpty()) {
                // An empty slot offers a full stack of room. Example: 20 arrows with slot 0
                // holding 60 of 64 and slot 1 empty gives 4, then 68, and the scan stops early.
                available += remaining.getMaxStackSize();
            } else if (ItemStack.isSameItemSameComponents(current, remaining)) {
                available += Math.max(0, current.getMaxStackSize() - current.getCount());
            }
            if (available >= remaining.getCount()) {
                break;
            }
        }
        if (available < remaining.getCount()) {
            return false;
        }

        // Partial matching stacks are topped up before empty slots are used, so existing stacks
        // fill first.
        for (int slot = 0; slot < inventory.getContainerSize() && !remaining.isEmpty(); slot++) {
            ItemStack current = inventory.getItem(slot);
            if (current.isEmpty() || !ItemStack.isSameItemSameComponents(current, remaining) || current.getCount() >= current.getMaxStackSize()) {
                continue;
            }
            int moved = Math.min(current.getMaxStackSize() - current.getCount(), remaining.getCount());
            current.grow(moved);
            remaining.shrink(moved);
        }

        for (int slot = 0; slot < inventory.getContainerSize() && !remaining.isEmpty(); slot++) {
            if (!inventory.getItem(slot).isEmpty()) {
                continue;
            }
            // Each empty slot takes at most one max-size stack, which splits larger counts across
            // several empty slots.
            int moved = Math.min(remaining.getCount(), remaining.getMaxStackSize());
            ItemStack inserted = remaining.copy();
            inserted.setCount(moved);
            inventory.setItem(slot, inserted);
            remaining.shrink(moved);
        }
        return remaining.isEmpty();
    }

    int findBestSupplyArmorSlot(MedievalSoldierEntity soldier, Container inventory, EquipmentSlot equipSlot) {
        int bestSlot = -1;
        // The running best starts as the worn piece, so a slot is returned only if it beats what
        // is worn and then every earlier candidate; -1 means nothing beats the worn piece.
        ItemStack best = soldier.getItemBySlot(equipSlot);
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            ItemStack candidate = inventory.getItem(slot);
            if (!(candidate.getItem() instanceof ArmorItem armor)
                    || armor.getEquipmentSlot() != equipSlot
                    || !MedievalArmorItem.canNpcEquip(soldier, candidate)
                    || !soldier.isBetterArmorPiece(candidate, best)) {
                continue;
            }
            best = candidate;
            bestSlot = slot;
        }
        return bestSlot;
    }

    boolean hasCarriedCloseCombatSidearm(MedievalSoldierEntity soldier) {
        // Counts the main hand as carrying a close-combat weapon before looking in the first nine
        // personal slots.
        if (soldier.isCloseCombatWeapon(soldier.getMainHandItem())) {
            return true;
        }
        for (int i = 0; i < Math.min(9, soldier.equipmentPersonalInventory().getContainerSize()); i++) {
            if (soldier.isCloseCombatWeapon(soldier.equipmentPersonalInventory().getItem(i))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the second-best close-combat weapon slot so the best one stays available, falls back
     * to the only one found, and returns -1 if none. Example: scores of 2.0e9 in slot 0 and 1.8e9
     * in slot 3 give slot 3.
     */
    int chooseReserveSidearmSlot(MedievalSoldierEntity soldier, Container inventory) {
        int bestSlot = -1;
        long bestScore = Long.MIN_VALUE;
        int secondSlot = -1;
        long secondScore = Long.MIN_VALUE;
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            ItemStack candidate = inventory.getItem(slot);
            long score = soldier.closeCombatWeaponScore(candidate);
            if (score == Long.MIN_VALUE) {
                continue;
            }
            if (score > bestScore) {
                // When a new best appears the old best moves down to second place, keeping both
                // rankings current in one pass.
                secondScore = bestScore;
                secondSlot = bestSlot;
                bestScore = score;
                bestSlot = slot;
            } else if (score > secondScore) {
                secondScore = score;
                secondSlot = slot;
            }
        }
        return secondSlot >= 0 ? secondSlot : bestSlot;
    }

    /**
     * True if any of the first nine slots is empty or holds a matching stack with room; it does
     * not check that the whole stack fits.
     */
    boolean hasStorageCapacityFor(MedievalSoldierEntity soldier, ItemStack stack) {
        for (int slot = 0; slot < Math.min(9, soldier.equipmentPersonalInventory().getContainerSize()); slot++) {
            ItemStack current = soldier.equipmentPersonalInventory().getItem(slot);
            if (current.isEmpty()) {
                return true;
            }
            if (ItemStack.isSameItemSameComponents(current, stack) && current.getCount() < current.getMaxStackSize()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Full means no empty slot among the first nine, even if some stacks could still grow.
     */
    boolean isPersonalStorageFull(MedievalSoldierEntity soldier) {
        for (int slot = 0; slot < Math.min(9, soldier.equipmentPersonalInventory().getContainerSize()); slot++) {
            if (soldier.equipmentPersonalInventory().getItem(slot).isEmpty()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns how many items were actually placed, which may be fewer than requested; the
     * inventory is marked changed only when something moved.
     */
    int insertIntoPersonalStorageAndCount(MedievalSoldierEntity soldier, ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return 0;
        }
        ItemStack remaining = stack.copy();
        int requested = remaining.getCount();
        // Merging before filling keeps items in existing partial stacks rather than spreading them
        // into new slots.
        mergeIntoExistingPersonalStacks(soldier, remaining);
        fillEmptyPersonalSlots(soldier, remaining);
        int inserted = requested - remaining.getCount();
        if (inserted > 0) {
            soldier.equipmentPersonalInventory().setChanged();
        }
        return inserted;
    }

    /**
     * Items placed before running out of room stay placed; the return value is true only when
     * nothing is left over. It marks the inventory changed on every non-empty call.
     */
    boolean insertIntoPersonalStorage(MedievalSoldierEntity soldier, ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return true;
        }
        ItemStack remaining = stack.copy();
        mergeIntoExistingPersonalStacks(soldier, remaining);
        fillEmptyPersonalSlots(soldier, remaining);
        soldier.equipmentPersonalInventory().setChanged();
        return remaining.isEmpty();
    }

    private static void mergeIntoExistingPersonalStacks(MedievalSoldierEntity soldier, ItemStack remaining) {
        for (int slot = 0; slot < Math.min(9, soldier.equipmentPersonalInventory().getContainerSize()) && !remaining.isEmpty(); slot++) {
            ItemStack current = soldier.equipmentPersonalInventory().getItem(slot);
            if (current.isEmpty() || !ItemStack.isSameItemSameComponents(current, remaining) || current.getCount() >= current.getMaxStackSize()) {
                continue;
            }
            int moved = Math.min(current.getMaxStackSize() - current.getCount(), remaining.getCount());
            current.grow(moved);
            remaining.shrink(moved);
        }
    }

    private static void fillEmptyPersonalSlots(MedievalSoldierEntity soldier, ItemStack remaining) {
        for (int slot = 0; slot < Math.min(9, soldier.equipmentPersonalInventory().getContainerSize()) && !remaining.isEmpty(); slot++) {
            if (!soldier.equipmentPersonalInventory().getItem(slot).isEmpty()) {
                continue;
            }
            int moved = Math.min(remaining.getCount(), remaining.getMaxStackSize());
            ItemStack inserted = remaining.copy();
            inserted.setCount(moved);
            soldier.equipmentPersonalInventory().setItem(slot, inserted);
            remaining.shrink(moved);
        }
    }

    /**
     * Lowest weapon score among supported weapons the role accepts in the main hand; ties keep the
     * earliest slot and -1 means no such weapon.
     */
    int findWorstStoredWeaponSlot(MedievalSoldierEntity soldier) {
        int worstSlot = -1;
        long worstScore = Long.MAX_VALUE;
        for (int slot = 0; slot < Math.min(9, soldier.equipmentPersonalInventory().getContainerSize()); slot++) {
            ItemStack stack = soldier.equipmentPersonalInventory().getItem(slot);
            if (!NpcEquipmentProfile.isSupportedWeapon(stack) || !NpcEquipmentProfile.acceptsMainHand(soldier.getNpcRole(), stack)) {
                continue;
            }
            long score = NpcEquipmentProfile.weaponScore(soldier.getNpcRole(), stack);
            if (score < worstScore) {
                worstScore = score;
                worstSlot = slot;
            }
        }
        return worstSlot;
    }

    /**
     * Picks the highest stored armor score for the given equipment slot among the first nine
     * personal slots, or -1 when none fits.
     */
    int findBestStoredArmorReplacementSlot(MedievalSoldierEntity soldier, EquipmentSlot equipmentSlot) {
        int bestSlot = -1;
        long bestScore = Long.MIN_VALUE;
        for (int slot = 0; slot < Math.min(9, soldier.equipmentPersonalInventory().getContainerSize()); slot++) {
            ItemStack candidate = soldier.equipmentPersonalInventory().getItem(slot);
            if (!(candidate.getItem() instanceof ArmorItem armor) || armor.getEquipmentSlot() != equipmentSlot || !MedievalArmorItem.canNpcEquip(soldier, candidate)) {
                continue;
            }
            long score = soldier.storedArmorScore(candidate);
            if (score != Long.MIN_VALUE && score > bestScore) {
                bestScore = score;
                bestSlot = slot;
            }
        }
        return bestSlot;
    }

    /**
     * Runs while the hand weapon is still intact but critically worn, swapping it for a stored
     * weapon of the same family.
     */
    void maintainFieldWeaponReserve(MedievalSoldierEntity soldier) {
        if (!BrireRioConfig.get().automaticEquipmentSelectionEnabled) {
            return;
        }
        ItemStack main = soldier.getMainHandItem();
        if (!isCriticallyWorn(main)) {
            return;
        }
        // The search reads the formation personal inventory, while the swap below reads and writes
        // the equipment personal inventory through the same slot index.
        int reserveSlot = findBestStoredReplacementSlot(soldier, main, true);
        if (reserveSlot < 0) {
            return;
        }

        ItemStack reserve = soldier.equipmentPersonalInventory().getItem(reserveSlot);
        int mainRemaining = main.getMaxDamage() - main.getDamageValue();
        // A non-damageable reserve counts as endless durability. It must have strictly more points
        // left: a main hand with 10 left is kept over a reserve with 9 or 10.
        int reserveRemaining = reserve.isDamageableItem() ? reserve.getMaxDamage() - reserve.getDamageValue() : Integer.MAX_VALUE;
        if (reserveRemaining <= mainRemaining) {
            return;
        }

        ItemStack old = main.copy();
        // The worn weapon is written back into the reserve's slot, so the soldier keeps it as a
        // spare.
        ItemStack replacement = soldier.equipmentPersonalInventory().removeItemNoUpdate(reserveSlot);
        soldier.setItemSlot(EquipmentSlot.MAINHAND, replacement);
        soldier.equipmentPersonalInventory().setItem(reserveSlot, old);
        soldier.equipmentPersonalInventory().setChanged();
        soldier.equipmentMaintenanceState().registryDirty = true;
        // Clearing equipmentDirty and recording the new hand item stops tickEventDrivenMaintenance
        // from treating this swap as a fresh change and re-evaluating.
        soldier.equipmentMaintenanceState().equipmentDirty = false;
        soldier.equipmentMaintenanceState().lastObservedMainHandItem = soldier.getMainHandItem().getItem();
        soldier.updateWeaponClassDamageModifier();
    }

    /**
     * Called after the hand weapon broke; any supported stored weapon may be used, with a
     * 10,000,000,000 bonus favoring the broken weapon's family.
     */
    void equipBestFieldReplacement(MedievalSoldierEntity soldier, ItemStack brokenWeapon) {
        if (!BrireRioConfig.get().automaticEquipmentSelectionEnabled) {
            soldier.equipmentMaintenanceState().equipmentDirty = false;
            return;
        }
        int slot = findBestStoredReplacementSlot(soldier, brokenWeapon, false);
        if (slot < 0) {
            // No candidate leaves equipmentDirty set so a later maintenance tick tries again.
            soldier.equipmentMaintenanceState().equipmentDirty = true;
            return;
        }

        ItemStack replacement = soldier.equipmentPersonalInventory().removeItemNoUpdate(slot);
        if (replacement.isEmpty()) {
            soldier.equipmentMaintenanceState().equipmentDirty = true;
            return;
        }
        soldier.setItemSlot(EquipmentSlot.MAINHAND, replacement);
        soldier.equipmentPersonalInventory().setChanged();
        soldier.equipmentMaintenanceState().registryDirty = true;
        soldier.equipmentMaintenanceState().equipmentDirty = false;
        soldier.equipmentMaintenanceState().lastObservedMainHandItem = soldier.getMainHandItem().getItem();
        soldier.updateWeaponClassDamageModifier();
    }

    /**
     * Swaps each critically worn armor piece for a stored piece of the same equipment slot that
     * scores strictly higher; the worn piece takes the reserve's place in storage.
     */
    void maintainFieldArmorReserve(MedievalSoldierEntity soldier) {
        if (!BrireRioConfig.get().automaticEquipmentSelectionEnabled) {
            return;
        }
        for (EquipmentSlot equipmentSlot : new EquipmentSlot[]{EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET}) {
            ItemStack current = soldier.getItemBySlot(equipmentSlot);
            if (!soldier.isCriticallyWornArmor(current)) {
                continue;
            }
            int reserveSlot = soldier.findBestStoredArmorReplacementSlot(equipmentSlot);
            if (reserveSlot < 0) {
                continue;
            }
            ItemStack reserve = soldier.equipmentPersonalInventory().getItem(reserveSlot);
            if (soldier.storedArmorScore(reserve) <= soldier.storedArmorScore(current)) {
                continue;
            }

            ItemStack worn = current.copy();
            ItemStack replacement = soldier.equipmentPersonalInventory().removeItemNoUpdate(reserveSlot);
            soldier.setItemSlot(equipmentSlot, replacement);
            soldier.equipmentPersonalInventory().setItem(reserveSlot, worn);
            soldier.equipmentPersonalInventory().setChanged();
            soldier.equipmentMaintenanceState().registryDirty = true;
            // Unlike the weapon swap, this leaves equipmentDirty set, so the next maintenance tick
            // still runs an evaluation.
            soldier.equipmentMaintenanceState().equipmentDirty = true;
        }
    }

    /**
     * Refills an armor slot emptied by breakage with the best stored piece for that slot; with
     * none it only marks equipment dirty.
     */
    void equipStoredArmorAfterBreak(MedievalSoldierEntity soldier, EquipmentSlot equipmentSlot) {
        if (!BrireRioConfig.get().automaticEquipmentSelectionEnabled) {
            return;
        }
        int reserveSlot = soldier.findBestStoredArmorReplacementSlot(equipmentSlot);
        if (reserveSlot < 0) {
            soldier.equipmentMaintenanceState().equipmentDirty = true;
            return;
        }

        ItemStack replacement = soldier.equipmentPersonalInventory().removeItemNoUpdate(reserveSlot);
        if (replacement.isEmpty()) {
            return;
        }
        soldier.setItemSlot(equipmentSlot, replacement);
        soldier.equipmentPersonalInventory().setChanged();
        soldier.equipmentMaintenanceState().registryDirty = true;
        soldier.equipmentMaintenanceState().equipmentDirty = true;
    }

    /**
     * Zero or negative amounts and non-damageable or empty hands do nothing.
     */
    void damageMainHandWeapon(MedievalSoldierEntity soldier, int amount) {
        if (amount <= 0) {
            return;
        }
        ItemStack weapon = soldier.getMainHandItem();
        if (weapon.isEmpty() || !weapon.isDamageableItem()) {
            return;
        }
        // The copy keeps the weapon's identity, because a broken stack reads as empty afterwards
        // and could no longer guide the family search.
        ItemStack before = weapon.copy();
        weapon.hurtAndBreak(amount, soldier, EquipmentSlot.MAINHAND);
        soldier.onEquipmentInventoryChanged();
        if (soldier.getMainHandItem().isEmpty()) {
            if (BrireRioConfig.get().automaticEquipmentSelectionEnabled) {
                // If no stored replacement is found, a supported broken weapon raises
                // automaticWeaponReplacementNeeded so code that reads that flag can resupply.
                equipBestFieldReplacement(soldier, before);
                if (soldier.getMainHandItem().isEmpty() && NpcEquipmentProfile.isSupportedWeapon(before)) {
                    soldier.equipmentMaintenanceState().automaticWeaponReplacementNeeded = true;
                }
            } else {
                soldier.equipmentMaintenanceState().automaticWeaponReplacementNeeded = false;
            }
        } else {
            // A surviving weapon may now be critically worn, so the reserve swap is tried right
            // after the damage.
            maintainFieldWeaponReserve(soldier);
        }
    }

    /**
     * Runs on every personal inventory change: it compacts duplicate stacks, then marks caches and
     * registry dirty.
     */
    void onPersonalInventoryChanged(MedievalSoldierEntity soldier) {
        if (!compactingPersonalStorage) {
            compactingPersonalStorage = true;
            try {
                mergeDuplicatePersonalStacks(soldier);
            } finally {
                compactingPersonalStorage = false;
            }
        }
        // During an evaluation, its own swaps do not mark equipment dirty again, which would
        // otherwise schedule another evaluation.
        if (!soldier.equipmentMaintenanceState().applyingEquipmentEvaluation) {
            soldier.equipmentMaintenanceState().equipmentDirty = true;
        }
        soldier.equipmentMaintenanceState().inventoryCacheDirty = true;
        soldier.equipmentMaintenanceState().registryDirty = true;
    }

    /**
     * Moves each later stack into earlier matching stacks with room. Example: 40 bread in slot 0
     * and 30 in slot 2 leaves 64 and 6; an emptied source slot is set to EMPTY.
     */
    private static void mergeDuplicatePersonalStacks(MedievalSoldierEntity soldier) {
        int size = Math.min(9, soldier.equipmentPersonalInventory().getContainerSize());
        for (int sourceSlot = 1; sourceSlot < size; sourceSlot++) {
            ItemStack source = soldier.equipmentPersonalInventory().getItem(sourceSlot);
            if (source.isEmpty()) {
                continue;
            }
            for (int targetSlot = 0; targetSlot < sourceSlot && !source.isEmpty(); targetSlot++) {
                ItemStack target = soldier.equipmentPersonalInventory().getItem(targetSlot);
                if (target.isEmpty()
                        || !ItemStack.isSameItemSameComponents(target, source)
                        || target.getCount() >= target.getMaxStackSize()) {
                    continue;
                }
                int moved = Math.min(target.getMaxStackSize() - target.getCount(), source.getCount());
                target.grow(moved);
                source.shrink(moved);
            }
            if (source.isEmpty()) {
                soldier.equipmentPersonalInventory().setItem(sourceSlot, ItemStack.EMPTY);
            }
        }
    }

    /**
     * With requireSameFamily false, other families still qualify but rank below any same-family
     * candidate because of the bonus; -1 means no supported weapon stored.
     */
    int findBestStoredReplacementSlot(MedievalSoldierEntity soldier, ItemStack reference, boolean requireSameFamily) {
        int bestSlot = -1;
        long bestScore = Long.MIN_VALUE;
        for (int slot = 0; slot < Math.min(9, soldier.formationPersonalInventory().getContainerSize()); slot++) {
            ItemStack candidate = soldier.formationPersonalInventory().getItem(slot);
            if (candidate.isEmpty() || !NpcEquipmentProfile.isSupportedWeapon(candidate)) {
                continue;
            }
            if (requireSameFamily && !soldier.sameWeaponFamily(reference, candidate)) {
                continue;
            }
            long familyBonus = soldier.sameWeaponFamily(reference, candidate) ? 10_000_000_000L : 0L;
            long score = familyBonus + NpcEquipmentProfile.weaponScore(soldier.getNpcRole(), candidate);
            if (score > bestScore) {
                bestScore = score;
                bestSlot = slot;
            }
        }
        return bestSlot;
    }

    /**
     * Takes one item from the ground entity. The entity's stack shrinks by one and the entity is
     * discarded once empty, or given the shrunk stack otherwise.
     */
    boolean pickupWeapon(MedievalSoldierEntity soldier, ItemEntity item) {
        ItemStack ground = item.getItem();
        if (ground.isEmpty()) {
            return false;
        }

        ItemStack candidate = ground.copy();
        candidate.setCount(1);
        // With automatic selection off the item is only stored, never equipped.
        if (!BrireRioConfig.get().automaticEquipmentSelectionEnabled) {
            if (!soldier.insertIntoPersonalStorage(candidate.copy())) {
                return false;
            }
            ground.shrink(1);
            soldier.take(item, 1);
            if (ground.isEmpty()) {
                item.discard();
            } else {
                item.setItem(ground);
            }
            return true;
        }

        ItemStack current = soldier.getMainHandItem().copy();
        // A better weapon goes to the hand; the old hand item is stored, or stored after evicting
        // a weaker weapon, or dropped as a last resort.
        boolean handUpgrade = soldier.isBetterWeapon(candidate, current);
        if (handUpgrade) {
            boolean oldHandStored = current.isEmpty();
            if (!current.isEmpty()) {
                oldHandStored = soldier.insertIntoPersonalStorage(current.copy());
                // Eviction is tried only when storage has no empty slot and the weakest stored
                // weapon scores below the old hand weapon; the evicted stack is dropped at the
                // soldier.
                if (!oldHandStored && soldier.isPersonalStorageFull()) {
                    int worstStored = soldier.findWorstStoredWeaponSlot();
                    if (worstStored >= 0) {
                        ItemStack worst = soldier.equipmentPersonalInventory().getItem(worstStored);
                        long worstScore = NpcEquipmentProfile.weaponScore(soldier.getNpcRole(), worst);
                        long oldHandScore = NpcEquipmentProfile.weaponScore(soldier.getNpcRole(), current);
                        if (worstScore < oldHandScore) {
                            ItemStack evicted = soldier.equipmentPersonalInventory().removeItemNoUpdate(worstStored);
                            if (!evicted.isEmpty()) {
                                soldier.spawnAtLocation(evicted);
                            }
                            oldHandStored = soldier.insertIntoPersonalStorage(current.copy());
                        }
                    }
                }
                if (!oldHandStored) {
                    soldier.spawnAtLocation(current.copy());
                }
            }
            soldier.setItemSlot(EquipmentSlot.MAINHAND, candidate);
            soldier.onEquipmentInventoryChanged();
            soldier.updateWeaponClassDamageModifier();
            ground.shrink(1);
            soldier.take(item, 1);
            if (ground.isEmpty()) {
                item.discard();
            } else {
                item.setItem(ground);
            }
            return true;
        }

        // A non-upgrade is kept as a spare when storage has room.
        if (soldier.insertIntoPersonalStorage(candidate.copy())) {
            ground.shrink(1);
            soldier.take(item, 1);
            if (ground.isEmpty()) {
                item.discard();
            } else {
                item.setItem(ground);
            }
            return true;
        }

        // With storage full, the pickup still succeeds if the candidate outscores the weakest
        // stored weapon, which is dropped to make room.
        int worstStored = soldier.findWorstStoredWeaponSlot();
        if (worstStored >= 0 && NpcEquipmentProfile.weaponScore(soldier.getNpcRole(), candidate) > NpcEquipmentProfile.weaponScore(soldier.getNpcRole(), soldier.equipmentPersonalInventory().getItem(worstStored))) {
            ItemStack evicted = soldier.equipmentPersonalInventory().removeItemNoUpdate(worstStored);
            if (!evicted.isEmpty()) {
                soldier.spawnAtLocation(evicted);
            }
            if (soldier.insertIntoPersonalStorage(candidate.copy())) {
                ground.shrink(1);
                soldier.take(item, 1);
                if (ground.isEmpty()) {
                    item.discard();
                } else {
                    item.setItem(ground);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Non-quartermasters only scan after moving at least 0.25 blocks horizontally since the last
     * scan; quartermasters scan on staggered ticks with a larger box.
     */
    void tickOpportunisticNearbyPickup(MedievalSoldierEntity soldier) {
        if (soldier.isInventoryGuiOpen()) {
            return;
        }
        boolean quartermaster = soldier.getNpcRole() == NpcRole.QUARTERMASTER;
        AABB pickupBox;
        if (quartermaster) {
            // Resetting the stored position means a soldier that stops being quartermaster starts
            // over with a record-only tick.
            lastSoldierPickupX = Double.NaN;
            lastSoldierPickupZ = Double.NaN;
            if (!soldier.isStaggeredAiTick(10)) {
                return;
            }
            pickupBox = soldier.getBoundingBox().inflate(1.05D, 0.65D, 1.05D);
        } else {
            Vec3 position = soldier.position();
            if (Double.isNaN(lastSoldierPickupX)) {
                lastSoldierPickupX = position.x;
                lastSoldierPickupZ = position.z;
                return;
            }
            double dx = position.x - lastSoldierPickupX;
            double dz = position.z - lastSoldierPickupZ;
            // 0.0625 is 0.25 squared, so the squared horizontal distance is compared without a
            // square root.
            if (dx * dx + dz * dz < 0.0625D) {
                return;
            }
            lastSoldierPickupX = position.x;
            lastSoldierPickupZ = position.z;
            pickupBox = soldier.getBoundingBox().inflate(0.3D, 0.2D, 0.3D);
        }
        int pickedEntities = 0;
        // The filter skips dead or empty entities and items the soldier cannot hold; at most four
        // entities are handled per call.
        for (ItemEntity item : soldier.level().getEntitiesOfClass(
                ItemEntity.class,
                pickupBox,
                candidate -> candidate.isAlive()
                        && !candidate.getItem().isEmpty()
                        && soldier.canHoldItem(candidate.getItem()))) {
            soldier.pickUpItem(item);
            if (++pickedEntities >= 4) {
                break;
            }
        }
    }

    /**
     * Picks up main-hand changes made elsewhere by comparing item types, then re-evaluates the
     * weapon only when equipment is dirty.
     */
    void tickEventDrivenMaintenance(MedievalSoldierEntity soldier) {
        MedievalSoldierMaintenanceState maintenance = soldier.equipmentMaintenanceState();
        Item observedMainHand = soldier.getMainHandItem().getItem();
        if (observedMainHand != maintenance.lastObservedMainHandItem) {
            maintenance.lastObservedMainHandItem = observedMainHand;
            maintenance.equipmentDirty = true;
            maintenance.registryDirty = true;
        }
        // While eating from a slot the dirty flag stays set, so evaluation waits until eating
        // ends.
        if (!maintenance.equipmentDirty || soldier.goalEatingState().sourceSlot >= 0) {
            return;
        }
        if (!BrireRioConfig.get().automaticEquipmentSelectionEnabled) {
            maintenance.equipmentDirty = false;
            maintenance.lastObservedMainHandItem = soldier.getMainHandItem().getItem();
            soldier.updateWeaponClassDamageModifier();
            return;
        }
        // An active ranged close-combat weapon is left in hand and the dirty flag cleared without
        // re-selecting.
        if (soldier.combatStateForController().rangedCloseCombatWeaponActive) {
            maintenance.equipmentDirty = false;
            maintenance.lastObservedMainHandItem = soldier.getMainHandItem().getItem();
            return;
        }
        // Clearing dirty first and setting applyingEquipmentEvaluation keeps the swaps made below
        // from marking equipment dirty again; the finally block restores the flag and records the
        // resulting hand item even if evaluation throws.
        maintenance.equipmentDirty = false;
        maintenance.applyingEquipmentEvaluation = true;
        try {
            soldier.equipBestWeaponFromInventory();
            soldier.updateWeaponClassDamageModifier();
        } finally {
            maintenance.applyingEquipmentEvaluation = false;
            maintenance.lastObservedMainHandItem = soldier.getMainHandItem().getItem();
        }
    }

    void damageArmor(MedievalSoldierEntity soldier, DamageSource source, float amount) {
        if (amount <= 0.0F) {
            return;
        }
        // Each worn armor piece loses a quarter of the damage, truncated, at least 1: 10 damage
        // costs 2 points, 3 damage costs 1.
        int durabilityDamage = Math.max(1, (int)(amount / 4.0F));
        for (EquipmentSlot slot : new EquipmentSlot[]{
                EquipmentSlot.HEAD,
                EquipmentSlot.CHEST,
                EquipmentSlot.LEGS,
                EquipmentSlot.FEET
        }) {
            ItemStack stack = soldier.getItemBySlot(slot);
            if (!stack.isEmpty() && stack.getItem() instanceof ArmorItem && stack.isDamageableItem()) {
                stack.hurtAndBreak(durabilityDamage, soldier, slot);
                // A piece that broke is replaced at once from storage before the next slot is
                // damaged.
                if (soldier.getItemBySlot(slot).isEmpty()) {
                    equipStoredArmorAfterBreak(soldier, slot);
                }
            }
        }
        // After all pieces are damaged, critically worn survivors may be swapped for stored
        // reserves.
        maintainFieldArmorReserve(soldier);
        soldier.onEquipmentInventoryChanged();
    }

    /**
     * Decides whether a ground stack is worth taking at all; lootItem checks this before choosing
     * how to take it.
     */
    boolean canPickupItem(MedievalSoldierEntity soldier, ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return false;
        }

        if (soldier.getNpcRole() == NpcRole.QUARTERMASTER) {
            return canQuartermasterPickupItem(soldier, stack);
        }

        if (NpcEquipmentProfile.isSupportedWeapon(stack) && NpcEquipmentProfile.acceptsMainHand(soldier.getNpcRole(), stack)) {
            // With automatic selection off, any stored weapon blocks further weapon pickups.
            if (!BrireRioConfig.get().automaticEquipmentSelectionEnabled && hasStoredWeapon(soldier)) {
                return false;
            }
            ItemStack equipped = soldier.getMainHandItem();
            if (equipped.isEmpty()) {
                return (BrireRioConfig.get().automaticEquipmentSelectionEnabled || !hasStoredWeapon(soldier)) && canAcceptWeapon(soldier, stack);
            }
            if (soldier.isBetterWeapon(stack, equipped)) {
                return canAcceptWeapon(soldier, stack);
            }
            // A weapon that is not better is only taken as a first spare of the held weapon's
            // family, and only with storage room.
            return soldier.sameWeaponFamily(equipped, stack)
                    && countStoredWeaponFamily(soldier, equipped) < 1
                    && hasStorageCapacityFor(soldier, stack);
        }

        if (stack.getItem() instanceof ArmorItem armor) {
            // Armor is taken only when that slot is empty and no piece for it is stored, so at
            // most one spare per slot is collected this way.
            return soldier.getItemBySlot(armor.getEquipmentSlot()).isEmpty()
                    && !hasStoredArmorForSlot(soldier, armor.getEquipmentSlot())
                    && MedievalArmorItem.canNpcEquip(soldier, stack)
                    && hasStorageCapacityFor(soldier, stack);
        }

        if (stack.has(DataComponents.FOOD)) {
            FoodProperties food = stack.get(DataComponents.FOOD);
            // Food is taken only while carried nutrition is below the ration target.
            return food != null
                    && food.nutrition() > 0
                    && soldier.carriedFoodNutrition() < MedievalSoldierEntity.supplySUPPLY_RATION_NUTRITION_TARGET()
                    && hasStorageCapacityFor(soldier, stack);
        }

        return false;
    }

    private boolean hasStoredWeapon(MedievalSoldierEntity soldier) {
        for (int slot = 0; slot < Math.min(9, soldier.equipmentPersonalInventory().getContainerSize()); slot++) {
            if (NpcEquipmentProfile.isSupportedWeapon(soldier.equipmentPersonalInventory().getItem(slot))) {
                return true;
            }
        }
        return false;
    }

    private boolean hasStoredArmorForSlot(MedievalSoldierEntity soldier, EquipmentSlot equipmentSlot) {
        for (int slot = 0; slot < Math.min(9, soldier.equipmentPersonalInventory().getContainerSize()); slot++) {
            ItemStack stored = soldier.equipmentPersonalInventory().getItem(slot);
            if (stored.getItem() instanceof ArmorItem armor && armor.getEquipmentSlot() == equipmentSlot) {
                return true;
            }
        }
        return false;
    }

    /**
     * Quartermasters accept weapons, armor and any food while storage allows, plus farm pickups
     * while on a WORK order.
     */
    private boolean canQuartermasterPickupItem(MedievalSoldierEntity soldier, ItemStack stack) {
        if (NpcEquipmentProfile.isSupportedWeapon(stack) && NpcEquipmentProfile.acceptsMainHand(soldier.getNpcRole(), stack)) {
            return canAcceptWeapon(soldier, stack);
        }
        if (stack.getItem() instanceof ArmorItem armor) {
            if (!MedievalArmorItem.canNpcEquip(soldier, stack)) {
                return false;
            }
            if (soldier.getItemBySlot(armor.getEquipmentSlot()).isEmpty()) {
                return true;
            }
            return hasStorageCapacityFor(soldier, stack);
        }
        if (stack.has(DataComponents.FOOD)) {
            return hasStorageCapacityFor(soldier, stack);
        }
        if (soldier.getOrderType() == NpcOrderType.WORK && QuartermasterCropPolicy.isFarmPickup(stack)) {
            return hasStorageCapacityFor(soldier, stack);
        }
        return false;
    }

    /**
     * Tries weapon handling first; a failed weapon pickup falls through to the armor and storage
     * steps.
     */
    void lootItem(MedievalSoldierEntity soldier, ItemEntity item) {
        if (item == null || item.isRemoved()) {
            return;
        }
        ItemStack ground = item.getItem();
        if (ground.isEmpty() || !canPickupItem(soldier, ground)) {
            return;
        }

        if (NpcEquipmentProfile.isSupportedWeapon(ground) && NpcEquipmentProfile.acceptsMainHand(soldier.getNpcRole(), ground)) {
            if (pickupWeapon(soldier, item)) {
                return;
            }
        }

        // Usable armor for an empty slot is worn directly, one piece at a time, instead of stored.
        if (BrireRioConfig.get().automaticEquipmentSelectionEnabled
                && ground.getItem() instanceof ArmorItem armor
                && soldier.getItemBySlot(armor.getEquipmentSlot()).isEmpty()
                && MedievalArmorItem.canNpcEquip(soldier, ground)) {
            ItemStack equipped = ground.copy();
            equipped.setCount(1);
            soldier.setItemSlot(armor.getEquipmentSlot(), equipped);
            soldier.onEquipmentInventoryChanged();
            ground.shrink(1);
            soldier.take(item, 1);
            if (ground.isEmpty()) {
                item.discard();
            } else {
                item.setItem(ground);
            }
            return;
        }

        storeGroundStack(soldier, item);
    }

    /**
     * Decides whether a weapon has somewhere to go: the hand if it is better, a storage slot with
     * room, or the place of a weaker stored weapon.
     */
    private boolean canAcceptWeapon(MedievalSoldierEntity soldier, ItemStack candidate) {
        if (candidate == null || candidate.isEmpty()) {
            return false;
        }
        if (!BrireRioConfig.get().automaticEquipmentSelectionEnabled) {
            return hasStorageCapacityFor(soldier, candidate);
        }
        ItemStack mainHand = soldier.getMainHandItem();
        if (soldier.isBetterWeapon(candidate, mainHand)) {
            return true;
        }
        if (hasStorageCapacityFor(soldier, candidate)) {
            return true;
        }
        int worst = findWorstStoredWeaponSlot(soldier);
        return worst >= 0 && soldier.getWeaponScore(candidate) > soldier.getWeaponScore(soldier.equipmentPersonalInventory().getItem(worst));
    }

    /**
     * Each candidate must beat the current best, either the hand or the best slot found so far, so
     * the final slot is better than the hand and every earlier candidate.
     */
    void equipBestWeaponFromInventory(MedievalSoldierEntity soldier) {
        int bestSlot = -1;
        ItemStack best = soldier.getMainHandItem();
        for (int slot = 0; slot < Math.min(9, soldier.equipmentPersonalInventory().getContainerSize()); slot++) {
            ItemStack stack = soldier.equipmentPersonalInventory().getItem(slot);
            if (!NpcEquipmentProfile.acceptsMainHand(soldier.getNpcRole(), stack)) {
                continue;
            }
            if (bestSlot < 0 ? soldier.isBetterWeapon(stack, best) : soldier.isBetterWeapon(stack, soldier.equipmentPersonalInventory().getItem(bestSlot))) {
                bestSlot = slot;
            }
        }

        if (bestSlot < 0) {
            return;
        }

        ItemStack replacement = soldier.equipmentPersonalInventory().removeItemNoUpdate(bestSlot);
        if (replacement.isEmpty()) {
            return;
        }
        ItemStack previous = soldier.getMainHandItem().copy();
        soldier.setItemSlot(EquipmentSlot.MAINHAND, replacement);
        soldier.equipmentMaintenanceState().registryDirty = true;
        // The previous hand weapon takes the emptied slot; if the hand was empty that slot stays
        // empty.
        if (!previous.isEmpty()) {
            soldier.equipmentPersonalInventory().setItem(bestSlot, previous);
        }
        soldier.equipmentPersonalInventory().setChanged();
        soldier.updateWeaponClassDamageModifier();
    }

    private void storeGroundStack(MedievalSoldierEntity soldier, ItemEntity item) {
        ItemStack ground = item.getItem();
        if (ground.isEmpty()) {
            return;
        }
        // Non-quartermasters take only enough food to reach the ration target. Example: 7
        // nutrition missing with 5 per item gives ceil(1.4) = 2 items.
        ItemStack offered = ground.copy();
        if (soldier.getNpcRole() != NpcRole.QUARTERMASTER && ground.has(DataComponents.FOOD)) {
            FoodProperties food = ground.get(DataComponents.FOOD);
            if (food == null || food.nutrition() <= 0) {
                return;
            }
            int missingNutrition = MedievalSoldierEntity.supplySUPPLY_RATION_NUTRITION_TARGET() - soldier.carriedFoodNutrition();
            if (missingNutrition <= 0) {
                return;
            }
            int allowedItems = (int)Math.ceil(missingNutrition / (double)food.nutrition());
            offered.setCount(Math.min(offered.getCount(), allowedItems));
        }
        // The ground entity gives up only the count that personal storage actually accepted.
        int collected = soldier.insertIntoPersonalStorageAndCount(offered);
        if (collected <= 0) {
            return;
        }

        soldier.take(item, collected);
        ground.shrink(collected);
        if (ground.isEmpty()) {
            item.discard();
        } else {
            item.setItem(ground);
        }
    }

    /**
     * Recomputes the cached has-food flag only after an inventory change marked it dirty, scanning
     * the first nine slots and stopping at the first food.
     */
    void refreshInventoryCachesIfNeeded(MedievalSoldierEntity soldier) {
        if (!soldier.equipmentMaintenanceState().inventoryCacheDirty) {
            return;
        }
        soldier.equipmentMaintenanceState().inventoryCacheDirty = false;
        boolean hasFood = false;
        for (int slot = 0; slot < Math.min(9, soldier.equipmentPersonalInventory().getContainerSize()); slot++) {
            ItemStack stack = soldier.equipmentPersonalInventory().getItem(slot);
            if (!stack.isEmpty() && stack.has(DataComponents.FOOD)) {
                hasFood = true;
                break;
            }
        }
        soldier.equipmentMaintenanceState().cachedHasFood = hasFood;
    }
}
