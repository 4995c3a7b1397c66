/*
 * Backs the container screen where a player edits a soldier NPC's six equipment slots and its
 * ten-slot personal storage, and moves items to and from their own inventory. On the server the
 * menu is built from a live soldier: equipment is a view over the entity's own equipment slots,
 * and eight values computed from the soldier are synced as data slots. On the client it is built
 * with empty local containers of the same sizes, and role, orders, stance, machine kind and entity
 * id are read back from those synced values. Menu slot order is fixed (0–3 armor, 4 main hand, 5
 * offhand, 6–14 storage grid, 15 role selector, 16–51 player), and quickMoveStack depends on it.
 */
package com.brirerio.mod.screen.npc;

import com.brirerio.mod.catapult.CatapultAmmunition;
import com.brirerio.mod.entity.cannon.AbstractCannonEntity;
import com.brirerio.mod.entity.catapult.CatapultEntity;
import com.brirerio.mod.item.MedievalArmorItem;
import com.brirerio.mod.npc.core.NpcCombatStance;
import com.brirerio.mod.npc.core.NpcEquipmentProfile;
import com.brirerio.mod.npc.core.NpcOrderType;
import com.brirerio.mod.npc.core.NpcRole;
import com.brirerio.mod.npc.entity.MedievalSoldierEntity;
import com.brirerio.mod.npc.entity.QuartermasterCropPolicy;
import com.brirerio.mod.npc.organization.SoldierControlPolicy;
import com.brirerio.mod.platform.RegisteredContent;
import com.brirerio.mod.registry.ModItems;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ShieldItem;

public final class SoldierInventoryScreenHandler extends AbstractContainerMenu {
    /**
     * Array index equals equipment container index; the first four entries drive the armor slot
     * loop, and the array length gives the container size of 6.
     */
    private static final EquipmentSlot[] EQUIPMENT = {
            EquipmentSlot.HEAD,
            EquipmentSlot.CHEST,
            EquipmentSlot.LEGS,
            EquipmentSlot.FEET,
            EquipmentSlot.MAINHAND,
            EquipmentSlot.OFFHAND
    };

    /**
     * Null on the client, where the menu is built without an entity; every null check below uses
     * this to tell client from server.
     */
    private final MedievalSoldierEntity soldier;
    private final Container soldierStorage;
    private final Container equipmentInventory;
    private final ContainerData properties;

    /**
     * Client-side constructor; the sizes 10, 6 and 8 must match the checks in the private
     * constructor and the server's eight data values.
     */
    public SoldierInventoryScreenHandler(int syncId, Inventory playerInventory) {
        this(syncId, playerInventory, null,
                new SimpleContainer(10),
                new SimpleContainer(6),
                new SimpleContainerData(8));
    }

    /**
     * Server-side constructor; the open flag is set only here, and removed() clears it again when
     * the menu closes.
     */
    public SoldierInventoryScreenHandler(int syncId, Inventory playerInventory, MedievalSoldierEntity soldier) {
        this(syncId, playerInventory, soldier,
                soldier.getPersonalInventory(),
                new SoldierEquipmentInventory(soldier),
                createProperties(soldier));
        soldier.setInventoryGuiOpen(true);
    }

    private SoldierInventoryScreenHandler(
            int syncId,
            Inventory playerInventory,
            MedievalSoldierEntity soldier,
            Container soldierStorage,
            Container equipmentInventory,
            ContainerData properties
    ) {
        super(RegisteredContent.soldierInventoryScreen(), syncId);
        this.soldier = soldier;
        this.soldierStorage = soldierStorage;
        this.equipmentInventory = equipmentInventory;
        this.properties = properties;
        // Fails construction if either container is smaller than the slot indices used below.
        checkContainerSize(soldierStorage, 10);
        checkContainerSize(equipmentInventory, 6);
        // Registers the eight values for syncing, so the client-side getters below see the server
        // soldier's state.
        addDataSlots(properties);

        for (int i = 0; i < 4; ++i) {
            EquipmentSlot equipmentSlot = EQUIPMENT[i];
            // Armor slots stack vertically at x 18, y 48 + i*18, so LEGS (i = 2) sits at y 84. The
            // NPC-specific equip check runs only on the server, because the client has no soldier.
            addSlot(new Slot(equipmentInventory, i, 18, 48 + i * 18) {
                @Override
                public boolean mayPlace(ItemStack stack) {
                    return stack.getItem() instanceof ArmorItem armor
                            && armor.getEquipmentSlot() == equipmentSlot
                            && (soldier == null || MedievalArmorItem.canNpcEquip(soldier, stack));
                }

                @Override
                public int getMaxStackSize() {
                    return 1;
                }
            });
        }

        addSlot(new Slot(equipmentInventory, 4, 54, 120) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                // The role comes from synced data, so client and server apply the same main-hand
                // rule.
                return isAllowedMainHandItem(getNpcRole(), stack);
            }

            @Override
            public int getMaxStackSize() {
                return 1;
            }
        });

        // Offhand slot has no placement filter; any item is accepted, one at a time.
        addSlot(new Slot(equipmentInventory, 5, 36, 120) {
            @Override
            public int getMaxStackSize() {
                return 1;
            }
        });

        // The 3x3 storage grid uses storage indices 0–8 at x 240 + col*18, y 72 + row*18; row 1,
        // col 2 is index 5 at (276, 90).
        for (int row = 0; row < 3; ++row) {
            for (int col = 0; col < 3; ++col) {
                addSlot(new Slot(soldierStorage,
                        col + row * 3,
                        240 + col * 18, 72 + row * 18));
            }
        }
        // Role-specific selector slot: cannoneer ammunition or quartermaster planting item
        addSlot(new Slot(soldierStorage, 9, 72, 120) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                // For a cannoneer, the accepted item depends on the assigned machine kind held in
                // property 6.
                return getNpcRole() == NpcRole.CANNONEER && isAllowedCannoneerSelector(stack)
                    || getNpcRole() == NpcRole.QUARTERMASTER && QuartermasterCropPolicy.isSupportedPlantingItem(stack);
            }

            @Override
            public boolean isActive() {
                // Inactive for other roles, which hides the slot and keeps it from being used.
                return getNpcRole() == NpcRole.CANNONEER || getNpcRole() == NpcRole.QUARTERMASTER;
            }

            @Override
            public int getMaxStackSize() {
                return 1;
            }
        });

        // Player inventory indices 9–35 become menu slots 16–42; the hotbar (indices 0–8) follows
        // as menu slots 43–51.
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                addSlot(new Slot(playerInventory, col + row * 9 + 9, 69 + col * 18, 176 + row * 18));
            }
        }
        for (int col = 0; col < 9; col++) {
            addSlot(new Slot(playerInventory, col, 69 + col * 18, 234));
        }
    }

    /**
     * Each get reads the soldier at that moment, so synced values follow live changes; set is
     * empty, so the values come only from the soldier.
     */
    private static ContainerData createProperties(MedievalSoldierEntity soldier) {
        return new ContainerData() {
            @Override
            public int get(int index) {
                return switch (index) {
                    // Id 70000 (65536 + 4464) syncs as 4464 here and 1 at index 7.
                    case 0 -> soldier.getId() & 0xFFFF;
                    case 1 -> soldier.getNpcRole().ordinal();
                    case 2 -> soldier.getOrderType().ordinal();
                    case 3 -> soldier.getCombatStance().ordinal();
                    case 4 -> soldier.brireRio$hasMachineAssignment() ? 1 : 0;
                    case 5 -> soldier.isHoldFire() ? 1 : 0;
                    // 0 means no resolvable machine, 1 a cannon, 2 a catapult.
                    case 6 -> assignedMachineAmmoKind(soldier);
                    case 7 -> (soldier.getId() >>> 16) & 0xFFFF;
                    default -> 0;
                };
            }

            @Override
            public void set(int index, int value) {
            }

            @Override
            public int getCount() {
                return 8;
            }
        };
    }

    /**
     * Resolves only on a server level, where the assigned UUID can be looked up. The catapult test
     * runs first, and a missing entity or any other type yields 0.
     */
    private static int assignedMachineAmmoKind(MedievalSoldierEntity soldier) {
        if (soldier == null || !(soldier.level() instanceof ServerLevel world)) {
            return 0;
        }
        UUID machineId = soldier.brireRio$getAssignedMachineId();
        Entity machine = machineId == null ? null : world.getEntity(machineId);
        if (machine instanceof CatapultEntity) {
            return 2;
        }
        return machine instanceof AbstractCannonEntity ? 1 : 0;
    }

    private boolean isAllowedCannoneerSelector(ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return false;
        }
        // Property 6 is used instead of the entity so the same test runs on the client. Kind 2
        // selects catapult ammunition; kinds 0 and 1 both fall through to the cannonball test.
        int machineKind = properties.get(6);
        if (machineKind == 2) {
            return CatapultAmmunition.isValid(stack);
        }
        return ModItems.isCannonball(stack.getItem());
    }

    // The entity id is synced as two 16-bit halves (properties 0 and 7)
    public int getSoldierEntityId() {
        // Masking each half to 16 bits stops a negative synced value from spilling into the upper
        // bits; 4464 | (1 << 16) gives back 70000.
        return properties.get(0) & 0xFFFF | (properties.get(7) & 0xFFFF) << 16;
    }

    public NpcRole getNpcRole() {
        int ordinal = properties.get(1);
        NpcRole[] values = NpcRole.values();
        // An out-of-range ordinal, such as one from mismatched enum lists, falls back to SWORDSMAN
        // instead of throwing.
        return ordinal >= 0 && ordinal < values.length ? values[ordinal] : NpcRole.SWORDSMAN;
    }

    public NpcOrderType getNpcOrderType() {
        int ordinal = properties.get(2);
        NpcOrderType[] values = NpcOrderType.values();
        return ordinal >= 0 && ordinal < values.length ? values[ordinal] : NpcOrderType.IDLE;
    }

    public boolean hasMachineAssignment() {
        return properties.get(4) != 0;
    }

    public boolean isHoldFire() {
        return properties.get(5) != 0;
    }

    public NpcCombatStance getNpcCombatStance() {
        int ordinal = properties.get(3);
        NpcCombatStance[] values = NpcCombatStance.values();
        return ordinal >= 0 && ordinal < values.length ? values[ordinal] : NpcCombatStance.NEUTRAL;
    }

    public MedievalSoldierEntity getServerSoldier() {
        return soldier;
    }

    @Override
    public boolean stillValid(Player player) {
        if (soldier == null) {
            return true;
        }
        return equipmentInventory.stillValid(player);
    }

    @Override
    public void removed(Player player) {
        super.removed(player);
        if (soldier != null) {
            soldier.setInventoryGuiOpen(false);
        }
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        ItemStack result = ItemStack.EMPTY;
        Slot slot = slots.get(index);
        if (slot != null && slot.hasItem()) {
            ItemStack stack = slot.getItem();
            result = stack.copy();
            int npcStart = 0;
            int npcEnd = 16;
            int playerStart = 16;
            int playerEnd = 52;

            if (index < npcEnd) {
                if (!moveItemStackTo(stack, playerStart, playerEnd, true)) {
                    return ItemStack.EMPTY;
                }
            } else {
                boolean moved = false;
                if (stack.getItem() instanceof ArmorItem armor) {
                    int armorIndex = switch (armor.getEquipmentSlot()) {
                        case HEAD -> 0;
                        case CHEST -> 1;
                        case LEGS -> 2;
                        case FEET -> 3;
                        default -> -1;
                    };
                    // Only an empty target is tried, so shift-click never swaps out gear already
                    // equipped.
                    if (armorIndex >= 0 && !slots.get(armorIndex).hasItem()) {
                        moved = moveItemStackTo(stack, armorIndex, armorIndex + 1, false);
                    }
                }
                if (!moved && !slots.get(15).hasItem()
                        && ((getNpcRole() == NpcRole.CANNONEER && isAllowedCannoneerSelector(stack))
                        || (getNpcRole() == NpcRole.QUARTERMASTER && QuartermasterCropPolicy.isSupportedPlantingItem(stack)))) {
                    moved = moveItemStackTo(stack, 15, 16, false);
                }
                if (!moved && !slots.get(5).hasItem() && stack.getItem() instanceof ShieldItem) {
                    moved = moveItemStackTo(stack, 5, 6, false);
                }
                // Items the role accepts but scores below 100 are not auto-equipped; they go to
                // storage, but can still be placed into the hand slot by hand.
                if (!moved && !slots.get(4).hasItem() && isPreferredMainHandItem(getNpcRole(), stack)) {
                    moved = moveItemStackTo(stack, 4, 5, false);
                }
                if (!moved) {
                    // The end index is exclusive, so 6–15 covers only storage indices 0–8 and
                    // leaves the selector slot out.
                    moved = moveItemStackTo(stack, 6, 15, false);
                }
                if (!moved) {
                    return ItemStack.EMPTY;
                }
            }

            // A fully moved stack clears the source slot; a partial move just marks it changed.
            if (stack.isEmpty()) {
                slot.setByPlayer(ItemStack.EMPTY);
            } else {
                slot.setChanged();
            }
            // If nothing moved, return EMPTY so the shift-click loop ends.
            if (stack.getCount() == result.getCount()) {
                return ItemStack.EMPTY;
            }
            slot.onTake(player, stack);
        }
        return result;
    }

    private static boolean isAllowedMainHandItem(NpcRole role, ItemStack stack) {
        return NpcEquipmentProfile.acceptsMainHand(role, stack);
    }

    private static boolean isPreferredMainHandItem(NpcRole role, ItemStack stack) {
        // The weapon preference must reach 100 for a stack to go straight into the main hand.
        return NpcEquipmentProfile.weaponPreference(role, stack) >= 100;
    }

    /**
     * Holds no items of its own. Every read and write goes straight to the soldier's equipment
     * slots, and every write ends in setChanged, so the entity persists and reacts to the change.
     */
    private static final class SoldierEquipmentInventory implements Container {
        private final MedievalSoldierEntity soldier;

        private SoldierEquipmentInventory(MedievalSoldierEntity soldier) {
            this.soldier = soldier;
        }

        @Override
        public int getContainerSize() {
            return EQUIPMENT.length;
        }

        @Override
        public boolean isEmpty() {
            for (EquipmentSlot slot : EQUIPMENT) {
                if (!soldier.getItemBySlot(slot).isEmpty()) {
                    return false;
                }
            }
            return true;
        }

        @Override
        public ItemStack getItem(int slot) {
            return valid(slot) ? soldier.getItemBySlot(EQUIPMENT[slot]) : ItemStack.EMPTY;
        }

        @Override
        public ItemStack removeItem(int slot, int amount) {
            if (!valid(slot)) {
                return ItemStack.EMPTY;
            }
            EquipmentSlot equipmentSlot = EQUIPMENT[slot];
            ItemStack current = soldier.getItemBySlot(equipmentSlot);
            if (current.isEmpty()) {
                return ItemStack.EMPTY;
            }
            // split shrinks the worn stack in place; once it is emptied, the slot is cleared
            // explicitly.
            ItemStack removed = current.split(amount);
            if (current.isEmpty()) {
                soldier.setItemSlot(equipmentSlot, ItemStack.EMPTY);
            }
            setChanged();
            return removed;
        }

        @Override
        public ItemStack removeItemNoUpdate(int slot) {
            if (!valid(slot)) {
                return ItemStack.EMPTY;
            }
            EquipmentSlot equipmentSlot = EQUIPMENT[slot];
            ItemStack current = soldier.getItemBySlot(equipmentSlot);
            if (current.isEmpty()) {
                return ItemStack.EMPTY;
            }
            // Copied before the slot is cleared, so the caller gets the full stack.
            ItemStack removed = current.copy();
            soldier.setItemSlot(equipmentSlot, ItemStack.EMPTY);
            setChanged();
            return removed;
        }

        @Override
        public void setItem(int slot, ItemStack stack) {
            if (!valid(slot)) {
                return;
            }
            soldier.setItemSlot(EQUIPMENT[slot], stack);
            setChanged();
        }

        @Override
        public void setChanged() {
            soldier.setPersistenceRequired();
            soldier.onEquipmentInventoryChanged();
        }

        @Override
        public boolean stillValid(Player player) {
            // Same rule the menu applies on the server: control rights plus the 8-block range.
            return SoldierControlPolicy.canPersonallyControl(player, soldier)
                    && player.distanceToSqr(soldier) <= 64.0D;
        }

        @Override
        public void clearContent() {
            for (EquipmentSlot slot : EQUIPMENT) {
                soldier.setItemSlot(slot, ItemStack.EMPTY);
            }
            setChanged();
        }

        private boolean valid(int slot) {
            // Indices outside 0–5 are ignored by reads and writes instead of indexing past
            // EQUIPMENT.
            return slot >= 0 && slot < EQUIPMENT.length;
        }
    }
}
