/*
 * Holds an unmodifiable set of target categories and answers whether a given category is accepted;
 * NONE accepts nothing.
 */
package com.brirerio.mod.machine.core;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

public final class MachineTargetProfile {
    public static final MachineTargetProfile NONE = new MachineTargetProfile(EnumSet.noneOf(MachineTargetCategory.class));

    private final Set<MachineTargetCategory> categories;

    private MachineTargetProfile(EnumSet<MachineTargetCategory> categories) {
        // Copying before wrapping keeps later edits to the passed EnumSet from changing this
        // profile.
        this.categories = Collections.unmodifiableSet(EnumSet.copyOf(categories));
    }

    public static MachineTargetProfile of(MachineTargetCategory first, MachineTargetCategory... rest) {
        // Duplicate arguments collapse, so of(INFANTRY, INFANTRY) holds one category.
        EnumSet<MachineTargetCategory> set = EnumSet.of(first, rest);
        return new MachineTargetProfile(set);
    }

    public boolean accepts(MachineTargetCategory category) {
        // A null category returns false rather than reaching contains.
        return category != null && categories.contains(category);
    }

    public Set<MachineTargetCategory> categories() {
        return categories;
    }
}
