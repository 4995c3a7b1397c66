/*
 * Lets a server-side scout under patrol, hold or observation orders periodically scan for visible
 * war enemies, meaning soldiers or players, and message online kingdom members. Each report gives
 * the compass direction of the enemies' average position from the scout's home, the soldier count
 * by role and the player count. Two instance fields hold the last report's signature and a
 * cooldown, so an unchanged report repeats at most every 600 ticks, while a changed one is sent at
 * once. An empty scan resets the signature.
 */
package com.brirerio.mod.npc.entity;

import com.brirerio.mod.npc.core.NpcOrderType;
import com.brirerio.mod.npc.core.NpcRole;
import com.brirerio.mod.npc.organization.KingdomData;
import com.brirerio.mod.npc.organization.KingdomManager;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;

/** Owns scout-only behaviour that is separated from the generic soldier AI. */
final class MedievalSoldierScoutController {
    /**
     * Horizontal scan radius in blocks; vertical reach is 24.
     */
    private static final double REPORT_RADIUS = 64.0D;
    /**
     * Scans happen only on ticks the soldier's staggered schedule allows for this interval.
     */
    private static final int SCAN_INTERVAL = 40;
    /**
     * Ticks before an unchanged report may be sent again.
     */
    private static final int SAME_CONTACT_COOLDOWN = 600;

    /**
     * Game time before which a report with the same signature is suppressed.
     */
    private long nextSameContactReportTick;
    /**
     * Signature of the last report sent; empty means nothing is currently in sight.
     */
    private String lastSignature = "";

    void tick(MedievalSoldierEntity scout) {
        if (scout.getNpcRole() != NpcRole.SCOUT || !(scout.level() instanceof ServerLevel serverLevel)) {
            return;
        }

        // Only patrolling, holding or observing scouts report contacts.
        if (scout.getOrderType() != NpcOrderType.PATROL
                && scout.getOrderType() != NpcOrderType.HOLD_POSITION
                && scout.getOrderType() != NpcOrderType.OBSERVATION_POINT) {
            return;
        }

        if (!scout.isStaggeredAiTick(SCAN_INTERVAL)) return;

        UUID ownKingdomId = scout.getNpcIdentity().getKingdomId();
        // Scouts without a kingdom report nothing.
        if (ownKingdomId == null) return;

        AABB volume = scout.getBoundingBox().inflate(REPORT_RADIUS, 24.0D, REPORT_RADIUS);
        List<LivingEntity> enemies = serverLevel.getEntitiesOfClass(LivingEntity.class, volume,
                target -> target != scout
                        && target.isAlive()
                        && (target instanceof MedievalSoldierEntity || target instanceof Player)
                        && scout.isDiplomaticWarTarget(target)
                        && scout.getSensing().hasLineOfSight(target));
        if (enemies.isEmpty()) {
            // Clearing the signature makes the next sighting report immediately, even if it
            // matches the one before.
            lastSignature = "";
            return;
        }

        int playerCount = 0;
        // EnumMap iterates in the enum's declaration order, so role counts appear in a stable
        // order in both the signature and the message.
        EnumMap<NpcRole, Integer> roles = new EnumMap<>(NpcRole.class);
        double centreX = 0.0D;
        double centreZ = 0.0D;
        for (LivingEntity target : enemies) {
            centreX += target.getX();
            centreZ += target.getZ();
            if (target instanceof MedievalSoldierEntity targetSoldier) {
                roles.merge(targetSoldier.getNpcRole(), 1, Integer::sum);
            } else if (target instanceof Player) {
                playerCount++;
            }
        }

        BlockPos home = scout.getHomePosition();
        double homeX = home != null ? home.getX() + 0.5D : scout.getX();
        double homeZ = home != null ? home.getZ() + 0.5D : scout.getZ();
        // Direction runs from the block centre of home (+0.5) to the enemies' average position;
        // scouts without a home use their own position.
        String direction = directionKey(centreX / enemies.size() - homeX, centreZ / enemies.size() - homeZ);
        // Direction key, player count and role map text joined by '|'; any change in these counts
        // as a new contact.
        String signature = direction + '|' + playerCount + '|' + roles;
        long gameTime = serverLevel.getGameTime();
        // An identical signature inside the cooldown is dropped; a new one is sent and restarts
        // the 600-tick cooldown.
        if (signature.equals(lastSignature) && gameTime < nextSameContactReportTick) return;

        lastSignature = signature;
        nextSameContactReportTick = gameTime + SAME_CONTACT_COOLDOWN;
        sendReport(serverLevel, scout, ownKingdomId, direction, roles, playerCount);
    }

    private static void sendReport(ServerLevel serverLevel, MedievalSoldierEntity scout, UUID kingdomId,
            String direction, Map<NpcRole, Integer> roles, int playerCount) {
        KingdomData kingdom = KingdomManager.get(serverLevel).get(kingdomId);
        // An unknown kingdom sends nothing, though the cooldown has already been set.
        if (kingdom == null) return;

        // Soldier total is the sum of the role counts.
        int soldierCount = roles.values().stream().mapToInt(Integer::intValue).sum();
        MutableComponent composition = Component.empty();
        if (soldierCount > 0) {
            composition.append(Component.translatable(
                    "message.medieval-machinery.scout.soldiers", soldierCount));
            boolean firstRole = true;
            MutableComponent roleText = Component.empty();
            for (Map.Entry<NpcRole, Integer> entry : roles.entrySet()) {
                if (!firstRole) roleText.append(Component.literal(", "));
                roleText.append(Component.literal(entry.getValue() + " "))
                        .append(Component.translatable("npc.medieval-machinery.role."
                                + entry.getKey().serializedName()));
                firstRole = false;
            }
            // Builds e.g. "<soldiers: 3> (2 <role>, 1 <role>), <players: 2>" from translatable
            // pieces.
            if (!firstRole) composition.append(Component.literal(" (")).append(roleText)
                    .append(Component.literal(")"));
        }
        if (playerCount > 0) {
            if (soldierCount > 0) composition.append(Component.literal(", "));
            composition.append(Component.translatable(
                    "message.medieval-machinery.scout.players", playerCount));
        }

        Component message = Component.translatable("message.medieval-machinery.scout.report",
                Component.translatable(direction), composition);
        // Goes to every online member as a chat line (false selects chat, not the action bar);
        // offline members yield null and are skipped.
        for (UUID memberId : kingdom.getMembers().keySet()) {
            ServerPlayer member = serverLevel.getServer().getPlayerList().getPlayer(memberId);
            if (member != null) member.displayClientMessage(message, false);
        }
    }

    /**
     * Picks a pure axis when the other component is under half of it, else a diagonal; negative z
     * is north. dx 10, dz -4 gives east; dx 10, dz -6 gives northeast; dx and dz both 0 fall
     * through to southwest.
     */
    private static String directionKey(double dx, double dz) {
        double absX = Math.abs(dx);
        double absZ = Math.abs(dz);
        if (absX < absZ * 0.5D) {
            return dz < 0.0D
                    ? "message.medieval-machinery.scout.direction.north"
                    : "message.medieval-machinery.scout.direction.south";
        }
        if (absZ < absX * 0.5D) {
            return dx > 0.0D
                    ? "message.medieval-machinery.scout.direction.east"
                    : "message.medieval-machinery.scout.direction.west";
        }
        if (dx > 0.0D && dz < 0.0D)
            return "message.medieval-machinery.scout.direction.northeast";
        if (dx < 0.0D && dz < 0.0D)
            return "message.medieval-machinery.scout.direction.northwest";
        return dx > 0.0D
                ? "message.medieval-machinery.scout.direction.southeast"
                : "message.medieval-machinery.scout.direction.southwest";
    }
}
