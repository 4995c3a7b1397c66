/*
 * Three melee preferences with lowercase save names. matches classifies a stack through
 * NpcWeaponProfileResolver and compares roles. AXE also accepts heavy melee, and SPEAR accepts any
 * spear-like role.
 */
package com.brirerio.mod.npc.core;

import net.minecraft.world.item.ItemStack;

public enum NpcPreferredMeleeWeapon {
    SWORD("sword"),
    AXE("axe"),
    SPEAR("spear");

    private final String serializedName;

    NpcPreferredMeleeWeapon(String serializedName) {
        this.serializedName = serializedName;
    }

    public String serializedName() {
        return serializedName;
    }

    public boolean matches(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return false;
        NpcWeaponRole role = NpcWeaponProfileResolver.resolve(stack);
        return switch (this) {
            case SWORD -> role == NpcWeaponRole.SWORD;
            case AXE -> role == NpcWeaponRole.AXE || role == NpcWeaponRole.HEAVY_MELEE;
            case SPEAR -> role.isSpearLike();
        };
    }

    /**
     * Case-insensitive lookup. A null or unknown name falls back to SWORD, so unreadable saved
     * values still load.
     */
    public static NpcPreferredMeleeWeapon fromSerializedName(String name) {
        if (name != null) {
            for (NpcPreferredMeleeWeapon value : values()) {
                if (value.serializedName.equalsIgnoreCase(name)) return value;
            }
        }
        return SWORD;
    }
}
