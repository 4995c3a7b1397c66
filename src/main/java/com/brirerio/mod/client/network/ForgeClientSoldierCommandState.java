/*
 * Holds the latest soldier-command state from the server: a group status with castles, groups and
 * soldiers, a per-entity group context, and a pending group transfer request. The payload kind
 * decides which of the three volatile fields is filled. Status and transfer payloads also schedule
 * UI work on the client thread, while the entity context is only stored for later reads.
 * applyLocalOrder rewrites the stored status at once, so screens reading groupStatus see a new
 * order until the next decoded status replaces it.
 */
package com.brirerio.mod.client.network;

import com.brirerio.mod.client.command.CastleManagementScreen;
import com.brirerio.mod.client.command.CommandGroupTransferConfirmScreen;
import com.brirerio.mod.client.command.CommandOverlayScreen;

import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.FriendlyByteBuf;

public final class ForgeClientSoldierCommandState {
    /**
     * The field is replaced as a whole, never mutated, so a reader holding the old record keeps a
     * consistent set of lists.
     */
    private static volatile GroupStatus groupStatus;
    private static volatile EntityGroupContext entityGroupContext;
    /**
     * Set by kind 2 payloads and cleared only through clearGroupTransferRequest.
     */
    private static volatile GroupTransferRequest groupTransferRequest;

    public record CastleEntry(UUID id, String name) {
    }

    public record GroupEntry(
            UUID id,
            String name,
            String type,
            int inRange,
            int total,
            int order,
            int stance,
            int holdFire,
            int areaFire,
            int formation,
            int shieldMode
    ) {
    }

    public record SoldierEntry(
            UUID uuid,
            int entityId,
            boolean loaded,
            int groupSlot,
            String name,
            String role,
            float health,
            float maxHealth,
            boolean hasFood,
            boolean hasWeapon
    ) {
    }

    public record GroupStatus(
            CastleEntry selectedCastle,
            List<CastleEntry> castles,
            List<GroupEntry> groups,
            List<SoldierEntry> soldiers
    ) {
    }

    public record ContextGroup(int slot, UUID id, String name, String type) {
    }

    public record EntityGroupContext(int entityId, int currentSlot, List<ContextGroup> groups) {
    }

    public record GroupTransferRequest(
            UUID requestId,
            String sourcePlayer,
            String groupName,
            int soldierCount
    ) {
    }

    private ForgeClientSoldierCommandState() {
    }

    public static GroupStatus groupStatus() {
        return groupStatus;
    }

    public static EntityGroupContext entityGroupContext() {
        return entityGroupContext;
    }

    public static GroupTransferRequest groupTransferRequest() {
        return groupTransferRequest;
    }

    public static void clearGroupTransferRequest() {
        groupTransferRequest = null;
    }

    /**
     * A scope of 1000 or more addresses one group by 1-based slot (scope minus 1000), and scope 7
     * updates every group; any other scope changes nothing. Example: scope 1002 gives slot 2, so
     * only the group at list index 1 gets the new order, while scope 1000 gives slot 0 and returns
     * early. Only the order field changes.
     */
    public static void applyLocalOrder(int scope, int order) {
        // The volatile field is read once, so the whole rewrite works on a single status.
        GroupStatus current = groupStatus;
        if (current == null) {
            return;
        }
        int slot = scope >= 1000 ? scope - 1000 : 0;
        boolean all = scope == 7;
        if (!all && slot <= 0) {
            return;
        }
        List<GroupEntry> updated = new ArrayList<>(current.groups().size());
        for (int i = 0; i < current.groups().size(); i++) {
            GroupEntry group = current.groups().get(i);
            // The slot is matched against list position. Groups sent as absent were left out of
            // the list, so positions count only present groups.
            boolean selected = all || i + 1 == slot;
            updated.add(selected
                    ? new GroupEntry(group.id(), group.name(), group.type(), group.inRange(), group.total(),
                    order, group.stance(), group.holdFire(), group.areaFire(), group.formation(), group.shieldMode())
                    : group);
        }
        // Publishes a new record instead of editing the lists, which List.copyOf made
        // unmodifiable.
        groupStatus = new GroupStatus(current.selectedCastle(), current.castles(), List.copyOf(updated), current.soldiers());
    }

    /**
     * The payload is decoded on the calling thread; screen updates are deferred through
     * client.execute.
     */
    public static void accept(int kind, byte[] payload) {
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.wrappedBuffer(payload));
        switch (kind) {
            case 0 -> {
                groupStatus = readGroupStatus(buf);
                refreshCommandScreen();
            }
            // The context is only stored, and callers read it through entityGroupContext().
            case 1 -> entityGroupContext = readEntityContext(buf);
            case 2 -> {
                // Java evaluates arguments left to right, so the fields are read as request id,
                // source player (up to 32 characters), group name (up to 64), then soldier count.
                groupTransferRequest = new GroupTransferRequest(
                        buf.readUUID(), buf.readUtf(32), buf.readUtf(64), buf.readVarInt());
                openTransferConfirm();
            }
            default -> {
                // Unknown packets are ignored.
            }
        }
    }

    /**
     * Only a CommandOverlayScreen or a CastleManagementScreen is told to refresh. With neither
     * open, the new status simply waits in groupStatus.
     */
    private static void refreshCommandScreen() {
        Minecraft client = Minecraft.getInstance();
        client.execute(() -> {
            Screen current = client.screen;
            if (current instanceof CommandOverlayScreen screen) {
                screen.refreshFromServerSnapshot();
            } else if (client.screen instanceof CastleManagementScreen screen) {
                screen.refreshFromServerSnapshot();
            }
        });
    }

    private static void openTransferConfirm() {
        // The request is captured in a local, so the deferred screen uses this request even if the
        // field is cleared or replaced before the task runs.
        GroupTransferRequest r = groupTransferRequest;
        if (r == null) {
            return;
        }
        Minecraft client = Minecraft.getInstance();
        client.execute(() -> client.setScreen(new CommandGroupTransferConfirmScreen(
                r.requestId(), r.sourcePlayer(), r.groupName(), r.soldierCount())));
    }

    /**
     * Layout: an optional selected castle (flag, then UUID and name), the castle list, the group
     * list with a presence flag per entry, then the soldier list. Counts and the in-range and
     * total figures are VarInts, while the six settings per group are fixed four-byte ints.
     */
    private static GroupStatus readGroupStatus(FriendlyByteBuf buf) {
        CastleEntry selected = buf.readBoolean()
                ? new CastleEntry(buf.readUUID(), buf.readUtf(48))
                : null;
        int castleCount = buf.readVarInt();
        List<CastleEntry> castles = new ArrayList<>(castleCount);
        for (int i = 0; i < castleCount; i++) {
            castles.add(new CastleEntry(buf.readUUID(), buf.readUtf(48)));
        }
        int groupCount = buf.readVarInt();
        List<GroupEntry> groups = new ArrayList<>(groupCount);
        for (int i = 0; i < groupCount; i++) {
            // An absent entry takes no bytes beyond its flag and is left out of the list, so
            // groupCount can exceed groups.size().
            boolean present = buf.readBoolean();
            if (present) {
                groups.add(new GroupEntry(
                        buf.readUUID(), buf.readUtf(24), buf.readUtf(16),
                        buf.readVarInt(), buf.readVarInt(), buf.readInt(),
                        buf.readInt(), buf.readInt(), buf.readInt(),
                        buf.readInt(), buf.readInt()));
            }
        }
        int soldierCount = buf.readVarInt();
        List<SoldierEntry> soldiers = new ArrayList<>(soldierCount);
        // Per soldier: UUID, entity id, loaded flag, group slot, a name of up to 48 characters, a
        // role of up to 24, health and max health as floats, then two flags.
        for (int i = 0; i < soldierCount; i++) {
            soldiers.add(new SoldierEntry(
                    buf.readUUID(), buf.readVarInt(), buf.readBoolean(), buf.readVarInt(),
                    buf.readUtf(48), buf.readUtf(24), buf.readFloat(), buf.readFloat(),
                    buf.readBoolean(), buf.readBoolean()));
        }
        return new GroupStatus(selected, List.copyOf(castles), List.copyOf(groups), List.copyOf(soldiers));
    }

    /**
     * Entity id, current slot and count come first as VarInts, then each group's slot, UUID, a
     * name of up to 24 characters and a type of up to 16.
     */
    private static EntityGroupContext readEntityContext(FriendlyByteBuf buf) {
        int entityId = buf.readVarInt();
        int currentSlot = buf.readVarInt();
        int count = buf.readVarInt();
        List<ContextGroup> groups = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            groups.add(new ContextGroup(buf.readVarInt(), buf.readUUID(), buf.readUtf(24), buf.readUtf(16)));
        }
        return new EntityGroupContext(entityId, currentSlot, List.copyOf(groups));
    }
}
