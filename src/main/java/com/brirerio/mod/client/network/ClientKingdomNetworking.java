/*
 * Client-side entry point for the kingdom and diplomacy screens. Outgoing calls either request a
 * snapshot or send a numbered action through ForgeKingdomNetworking. The on...Accepted callbacks
 * convert the state last decoded by ForgeClientKingdomState into this class's own records, then
 * pick the screen that receives it. Three static fields carry intent across the round trip:
 * commandGatePending and embedNextSnapshot are set before a request and consumed by the next
 * kingdom snapshot, and preferredDiplomacyTarget is handed to each DiplomacyScreen opened
 * afterward. Each callback does its screen work inside client.execute, so the work runs on the
 * client thread whichever thread delivered the packet.
 */
package com.brirerio.mod.client.network;

import com.brirerio.mod.client.command.CommandOverlayScreen;
import com.brirerio.mod.client.kingdom.DiplomacyScreen;
import com.brirerio.mod.client.kingdom.KingdomOnboardingScreen;
import com.brirerio.mod.client.kingdom.KingdomScreen;
import com.brirerio.mod.network.ForgeKingdomNetworking;
import com.brirerio.mod.npc.organization.KingdomDiplomacyStance;
import com.brirerio.mod.npc.organization.KingdomRelation;
import com.brirerio.mod.npc.organization.OrderStyle;

import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

/** Client-side kingdom management facade. */
public final class ClientKingdomNetworking {
    /**
     * When set, the next kingdom snapshot goes to an open CommandOverlayScreen instead of opening
     * KingdomScreen. Every branch of onSnapshotAccepted after its null check clears it.
     */
    private static boolean embedNextSnapshot;
    /**
     * Read only when a diplomacy snapshot arrives, so it must be set before the request goes out;
     * requestDiplomacy() sets it to null.
     */
    private static UUID preferredDiplomacyTarget;
    /**
     * Set by requestCommandGate. The next kingdom snapshot then chooses between the command
     * overlay and onboarding rather than opening KingdomScreen.
     */
    private static boolean commandGatePending;

    private ClientKingdomNetworking() {
    }

    public record KingdomEntry(
            UUID kingdomId,
            String name,
            OrderStyle mainOrder,
            int memberCount
    ) {
    }

    public record Snapshot(
            boolean hasKingdom,
            String name,
            OrderStyle mainOrder,
            String role,
            UUID kingdomId,
            int memberCount,
            boolean king,
            boolean canManageMembers,
            boolean openToJoin,
            boolean hasInvite,
            String inviteKingdom,
            List<KingdomEntry> joinableKingdoms
    ) {
    }

    public record DiplomacyEntry(
            UUID kingdomId,
            String name,
            OrderStyle mainOrder,
            KingdomDiplomacyStance ownStance,
            KingdomDiplomacyStance otherStance,
            KingdomRelation relation
    ) {
    }

    public record DiplomacySnapshot(
            boolean hasKingdom,
            UUID ownKingdomId,
            boolean canManage,
            List<DiplomacyEntry> kingdoms
    ) {
        /**
         * Fallback used when no diplomacy state has been decoded yet: no kingdom, no management
         * rights and an empty kingdom list.
         */
        public static DiplomacySnapshot none() {
            return new DiplomacySnapshot(false, new UUID(0L, 0L), false, List.of());
        }
    }

    /**
     * Converts the kingdom snapshot last decoded, and returns null if none has arrived yet.
     */
    public static Snapshot snapshot() {
        return convert(ForgeClientKingdomState.kingdomSnapshot());
    }

    public static void requestOpen() {
        ForgeKingdomNetworking.requestSnapshot();
    }

    public static void requestCommandGate() {
        commandGatePending = true;
        ForgeKingdomNetworking.requestSnapshot();
    }

    /**
     * The reply is embedded only if a CommandOverlayScreen is still open when it is handled;
     * otherwise KingdomScreen opens.
     */
    public static void requestEmbedded() {
        embedNextSnapshot = true;
        ForgeKingdomNetworking.requestSnapshot();
    }

    public static void requestDiplomacy() {
        requestDiplomacy(null);
    }

    /**
     * The target is stored before the request is sent, so it is already in place when
     * onDiplomacySnapshotAccepted builds the screen.
     */
    public static void requestDiplomacy(UUID preferredTarget) {
        preferredDiplomacyTarget = preferredTarget;
        ForgeKingdomNetworking.requestDiplomacy();
    }

    public static void rememberDiplomacyTarget(UUID target) {
        preferredDiplomacyTarget = target;
    }

    /**
     * Remembering the target hands it to the next DiplomacyScreen built from a diplomacy snapshot.
     */
    public static void setDiplomacy(UUID target, KingdomDiplomacyStance stance) {
        preferredDiplomacyTarget = target;
        ForgeKingdomNetworking.setDiplomacy(target, stance);
    }

    public static void createKingdom(String name, OrderStyle order) {
        send(0, name, order);
    }

    public static void rename(String name) {
        send(1, name, OrderStyle.NONE);
    }

    public static void changeOrder(OrderStyle order) {
        send(2, "", order);
    }

    public static void invite(String playerName) {
        send(3, playerName, OrderStyle.NONE);
    }

    public static void acceptInvite() {
        send(4, "", OrderStyle.NONE);
    }

    public static void declineInvite() {
        send(5, "", OrderStyle.NONE);
    }

    public static void promote(String playerName) {
        send(6, playerName, OrderStyle.NONE);
    }

    public static void demote(String playerName) {
        send(7, playerName, OrderStyle.NONE);
    }

    public static void kick(String playerName) {
        send(8, playerName, OrderStyle.NONE);
    }

    public static void leave() {
        send(9, "", OrderStyle.NONE);
    }

    /**
     * Action 11 carries the mode as the literal text open or closed in the value field.
     */
    public static void changeJoinMode(boolean open) {
        send(11, open ? "open" : "closed", OrderStyle.NONE);
    }

    /**
     * A null id is sent as an empty string instead of failing on toString.
     */
    public static void joinKingdom(UUID id) {
        send(10, id == null ? "" : id.toString(), OrderStyle.NONE);
    }

    /**
     * All the action methods above route through here. Any action issued while the command overlay
     * is open therefore marks the following kingdom snapshot for embedding in that overlay.
     */
    private static void send(int action, String value, OrderStyle order) {
        Minecraft client = Minecraft.getInstance();
        if (client.screen instanceof CommandOverlayScreen) {
            embedNextSnapshot = true;
        }
        ForgeKingdomNetworking.sendAction(action, value, order);
    }

    /**
     * Picks the receiver of a new kingdom snapshot in priority order: an open onboarding screen,
     * then a pending command gate, then an overlay waiting for an embed, else a new KingdomScreen.
     * Example: after requestCommandGate, a snapshot with hasKingdom false opens
     * KingdomOnboardingScreen.
     */
    public static void onSnapshotAccepted() {
        Minecraft client = Minecraft.getInstance();
        client.execute(() -> {
            Snapshot snap = snapshot();
            if (snap == null) {
                return;
            }
            Screen current = client.screen;
            // An open onboarding screen takes the snapshot even if a gate or embed was pending.
            // Both flags are dropped so they cannot redirect a later snapshot.
            if (current instanceof KingdomOnboardingScreen onboarding) {
                embedNextSnapshot = false;
                commandGatePending = false;
                onboarding.acceptSnapshot(snap);
                return;
            }
            if (commandGatePending) {
                commandGatePending = false;
                embedNextSnapshot = false;
                client.setScreen(snap.hasKingdom()
                        ? new CommandOverlayScreen()
                        : new KingdomOnboardingScreen(snap, false));
                return;
            }
            // Both conditions are needed. If the flag is set but the overlay was closed meanwhile,
            // control falls through and opens KingdomScreen.
            if (embedNextSnapshot
                    && client.screen instanceof CommandOverlayScreen commandScreen) {
                embedNextSnapshot = false;
                commandScreen.acceptKingdomSnapshot(snap);
                return;
            }
            embedNextSnapshot = false;
            client.setScreen(new KingdomScreen(snap));
        });
    }

    public static void onOnboardingSnapshotAccepted() {
        Minecraft client = Minecraft.getInstance();
        client.execute(() -> {
            // Reads the separate onboarding slot rather than the kingdom snapshot, and passes
            // along the watchpost flag decoded from the same packet. If nothing was decoded, no
            // screen opens.
            Snapshot snap = convert(ForgeClientKingdomState.onboardingSnapshot());
            if (snap != null) {
                client.setScreen(new KingdomOnboardingScreen(
                        snap,
                        ForgeClientKingdomState.onboardingFromWatchpost()
                ));
            }
        });
    }

    public static void onDiplomacySnapshotAccepted() {
        Minecraft client = Minecraft.getInstance();
        client.execute(() -> {
            ForgeClientKingdomState.DiplomacySnapshot raw = ForgeClientKingdomState.diplomacySnapshot();
            DiplomacySnapshot snap = convert(raw);
            // A DiplomacyScreen opens even when nothing was decoded, using the empty fallback
            // together with the remembered target.
            client.setScreen(new DiplomacyScreen(
                    snap == null ? DiplomacySnapshot.none() : snap,
                    preferredDiplomacyTarget
            ));
        });
    }

    /**
     * Copies the decoding record field by field into this class's record of the same shape and
     * maps each joinable kingdom entry. A null input gives a null result.
     */
    private static Snapshot convert(ForgeClientKingdomState.Snapshot s) {
        if (s == null) {
            return null;
        }
        return new Snapshot(
                s.hasKingdom(),
                s.name(),
                s.mainOrder(),
                s.role(),
                s.kingdomId(),
                s.memberCount(),
                s.king(),
                s.canManageMembers(),
                s.openToJoin(),
                s.hasInvite(),
                s.inviteKingdom(),
                s.joinableKingdoms().stream()
                        .map(e -> new KingdomEntry(e.kingdomId(), e.name(), e.mainOrder(), e.memberCount()))
                        .toList()
        );
    }

    private static DiplomacySnapshot convert(ForgeClientKingdomState.DiplomacySnapshot s) {
        if (s == null) {
            return null;
        }
        return new DiplomacySnapshot(
                s.hasKingdom(),
                s.ownKingdomId(),
                s.canManage(),
                s.kingdoms().stream()
                        .map(e -> new DiplomacyEntry(
                                e.kingdomId(),
                                e.name(),
                                e.mainOrder(),
                                e.ownStance(),
                                e.otherStance(),
                                e.relation()
                        ))
                        .toList()
        );
    }
}
