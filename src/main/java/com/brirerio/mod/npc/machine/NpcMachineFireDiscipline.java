/*
 * Provides two independent static checks on a MachineCombatTarget: a penalty that grows with how
 * many other machines already claim it, and a yes/no on whether its category allows concentrated
 * fire.
 */
package com.brirerio.mod.npc.machine;

import com.brirerio.mod.machine.core.MachineCombatTarget;
import com.brirerio.mod.machine.core.MachineTargetCategory;

/**
 * Spreads machine fire: a target already engaged by other machines scores
 * lower, and only sturdy target categories may draw focused fire.
 */
public final class NpcMachineFireDiscipline {
    private NpcMachineFireDiscipline() {
    }

    public static double saturationPenalty(MachineCombatTarget target, int otherClaimantCount) {
        if (target == null || otherClaimantCount <= 0) {
            return 0.0D;
        }
        double perMachine = switch (target.category()) {
            case INFANTRY -> 12.0D;
            case CAVALRY -> 9.0D;
            case SHIPS -> 4.0D;
            case LARGE_TARGETS -> 3.0D;
            case SIEGE_WEAPONS, FORTIFICATIONS -> 1.5D;
            default -> 5.0D;
        };
        // Each other claimant adds the category's amount, capped at 30; for example, two other
        // machines on infantry give 24, three give 36 capped to 30, and three on a fortification
        // give only 4.5.
        return Math.min(30.0D, perMachine * otherClaimantCount);
    }

    public static boolean mayFocusFire(MachineCombatTarget target) {
        if (target == null) {
            return false;
        }
        return target.category() == MachineTargetCategory.SIEGE_WEAPONS
                || target.category() == MachineTargetCategory.FORTIFICATIONS
                || target.category() == MachineTargetCategory.LARGE_TARGETS
                || target.category() == MachineTargetCategory.SHIPS;
    }
}
