/*
 * A read-only client facade over the cached group status and entity group context in
 * ForgeClientSoldierCommandState, plus thin wrappers that send requests through
 * ForgeSoldierCommandNetworking. Every getter re-reads the cached state on each call. When no
 * snapshot exists, getters fall back to empty lists, null, 0, "-" or -2. Groups get one-based
 * slots from their position in the snapshot list, and slot lookups and aggregates all go through
 * groups(). Slot -1 means "all groups" in inRange, total and the shared-setting getters.
 */
package com.brirerio.mod.client.command;

import com.brirerio.mod.client.network.ForgeClientSoldierCommandState;
import com.brirerio.mod.network.ForgeSoldierCommandNetworking;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.ToIntFunction;

import net.minecraft.network.chat.Component;

public final class ClientCommandGroupStatus {
    private ClientCommandGroupStatus() {}

    private static ForgeClientSoldierCommandState.GroupStatus state() {
        return ForgeClientSoldierCommandState.groupStatus();
    }

    /**
     * Uses the locally stored castle rather than the snapshot's selection, so it works before any
     * snapshot has arrived; it sends true as the first argument where request sends false.
     */
    public static void requestAuto() {
        ForgeSoldierCommandNetworking.requestGroupStatus(true, CommandSelectionPreferences.getSelectedCastle());
    }

    public static void request() {
        // Re-requests whichever castle the current snapshot already has selected, or null when
        // there is none.
        ForgeSoldierCommandNetworking.requestGroupStatus(false, selectedCastleId());
    }

    public static void selectCastle(UUID id) {
        // Stores the choice locally before requesting, so later requestAuto calls use it too.
        CommandSelectionPreferences.setSelectedCastle(id);
        ForgeSoldierCommandNetworking.requestGroupStatus(false, id);
    }

    public static void deleteCastle(UUID id) {
        ForgeSoldierCommandNetworking.deleteCastle(id);
    }

    public static UUID selectedCastleId() {
        ForgeClientSoldierCommandState.GroupStatus s = state();
        return s != null && s.selectedCastle() != null ? s.selectedCastle().id() : null;
    }

    public static String selectedCastleName() {
        ForgeClientSoldierCommandState.GroupStatus s = state();
        return s != null
                && s.selectedCastle() != null ? s.selectedCastle().name()
                        : "-";
    }

    public static List<Castle> castles() {
        ForgeClientSoldierCommandState.GroupStatus s = state();
        if (s == null) return List.of();
        // Converts to this class's own Castle record so callers don't depend on the networking
        // state types.
        return s.castles().stream().map(c -> new Castle(c.id(), c.name())).toList();
    }

    public static List<Group> groups() {
        ForgeClientSoldierCommandState.GroupStatus s = state();
        if (s == null) return List.of();
        List<Group> out = new ArrayList<>();
        // A slot is the list position plus one, so slots follow the server's order: the first
        // entry is slot 1 and the third is slot 3.
        for (int i = 0; i < s.groups().size(); i++) {
            ForgeClientSoldierCommandState.GroupEntry g = s.groups().get(i);
            out.add(new Group(i + 1, g.id(), g.name(), g.type(), g.inRange(),
                    g.total(), g.order(), g.stance(), g.holdFire(), g.areaFire(),
                    g.formation(), g.shieldMode()));
        }
        return List.copyOf(out);
    }

    /**
     * Linear scan that rebuilds the whole group list on every call; returns null for 0, -1 or any
     * slot past the end.
     */
    public static Group group(int slot) {
        for (Group g : groups()) if (g.slot() == slot) return g;
        return null;
    }

    public static String groupName(int slot) {
        Group g = group(slot);
        return g == null ? "-" : g.name();
    }

    public static int inRange(int slot) {
        if (slot == -1)
            return groups().stream().mapToInt(Group::inRange).sum();
        Group g = group(slot);
        return g == null ? 0 : g.inRange();
    }

    public static int total(int slot) {
        if (slot == -1)
            return groups().stream().mapToInt(Group::total).sum();
        Group g = group(slot);
        return g == null ? 0 : g.total();
    }

    /**
     * Returns the field for one slot. For slot -1 it returns the value all groups share, -1 when
     * they differ, and -2 when the slot is missing or there are no groups. For example, formations
     * 2,2,2 give 2; 2,2,3 give -1; no groups give -2.
     */
    private static int common(int slot, java.util.function.ToIntFunction<Group> f) {
        if (slot != -1) {
            Group g = group(slot);
            return g == null ? -2 : f.applyAsInt(g);
        }
        List<Group> gs = groups();
        if (gs.isEmpty()) return -2;
        int v = f.applyAsInt(gs.get(0));
        for (int i = 1; i < gs.size(); i++)
            if (f.applyAsInt(gs.get(i)) != v) return -1;
        return v;
    }

    public static int formation(int s) { return common(s, Group::formation); }
    public static int shieldMode(int s)
    {
        return common(s, Group::shieldMode);
    }
    public static int order(int s)     { return common(s, Group::order); }
    public static int stance(int s)    { return common(s, Group::stance); }
    public static int holdFire(int s)  { return common(s, Group::holdFire); }
    public static int areaFire(int s)  { return common(s, Group::areaFire); }

    public static List<Member> members() {
        ForgeClientSoldierCommandState.GroupStatus s = state();
        if (s == null) return List.of();
        return s.soldiers().stream().map(m -> new Member(m.uuid(), m.entityId(), m.loaded(), m.groupSlot(),
                        m.name(), m.role(), m.health(), m.maxHealth(), m.hasFood(), m.hasWeapon())).toList();
    }

    public static List<Member> membersForGroup(int slot) {
        // Compares the server-sent group slot of each soldier directly with the slot number used
        // by groups().
        return members().stream().filter(m -> m.group() == slot).toList();
    }

    public static void requestEntityContext(int entityId) {
        ForgeSoldierCommandNetworking.requestEntityGroupContext(entityId);
    }

    public static boolean hasEntityContext(int entityId) {
        ForgeClientSoldierCommandState.EntityGroupContext c = ForgeClientSoldierCommandState.entityGroupContext();
        // A context counts only for the entity it belongs to; a context for any other entity is
        // treated as absent.
        return c != null && c.entityId() == entityId;
    }

    public static int entityCurrentGroup(int entityId) {
        ForgeClientSoldierCommandState.EntityGroupContext c = ForgeClientSoldierCommandState.entityGroupContext();
        // Returns 0 when there is no matching context, the same value used elsewhere for "no
        // group".
        return c != null && c.entityId() == entityId ? c.currentSlot() : 0;
    }

    public static Group entityGroup(int entityId, int slot) {
        ForgeClientSoldierCommandState.EntityGroupContext c = ForgeClientSoldierCommandState.entityGroupContext();
        if (c == null
                || c.entityId() != entityId) return null;
        for (ForgeClientSoldierCommandState.ContextGroup g : c.groups())
            if (g.slot()
                    == slot) return new Group(g.slot(), g.id(), g.name(), g.type(), 0, 0, -2, -2, -2, -2, -2, -2);
        return null;
    }

    public static List<Integer> entityAvailableGroups(int entityId) {
        List<Integer> out = new ArrayList<>();
        // Slot 0 (no group) always comes first so it can always be offered; the context's slots
        // follow in their stored order.
        out.add(0);
        ForgeClientSoldierCommandState.EntityGroupContext c = ForgeClientSoldierCommandState.entityGroupContext();
        if (c != null
                && c.entityId() == entityId) for (ForgeClientSoldierCommandState.ContextGroup g : c.groups())
            out.add(g
                    .slot());
        return out;
    }

    public static Component entityGroupDisplayName(int entityId, int slot) {
        // Slot 0 uses the translated "none" label without consulting the context.
        if (slot == 0) return Component.translatable("screen.medieval-machinery.command.group.none");
        Group g = entityGroup(entityId, slot);
        return g == null ? Component.literal("-") : Component.literal(g.name());
    }

    public record Castle(UUID id, String name) {}

    public record Group(
            int slot, UUID id, String name, String type, int inRange, int total,
            int order, int stance, int holdFire, int areaFire, int formation, int shieldMode) {}
    public record Member(
            UUID soldierId, int entityId, boolean loaded, int group,
            String name, String role, float health, float maxHealth,
            boolean hasFood, boolean hasWeapon) {}
}
