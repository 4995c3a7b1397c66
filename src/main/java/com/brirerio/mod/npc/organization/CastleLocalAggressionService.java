/*
 * Turns a stranger opening a castle's supply chest into an alarm among that castle's soldiers, and
 * lets the alarm spread between them. onSupplyChestOpened finds the garrison owning the chest and
 * skips friendly players. It then records the aggression in LocalAggressionManager and alerts
 * matching soldiers nearby. propagate spreads the alarm from one soldier to allies it can see, but
 * only while that record is still active.
 */
package com.brirerio.mod.npc.organization;

import com.brirerio.mod.npc.entity.MedievalSoldierEntity;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;

/** Local aggression triggered when a stranger touches castle assets. */
public final class CastleLocalAggressionService {
    /**
     * Inflating the chest's one-block box by 25 on every side gives a 51-block cube centred on the
     * chest.
     */
    public static final double INITIAL_ALARM_RADIUS = 25.0;

    private CastleLocalAggressionService() {}

    /** Alarms nearby guards of the castle when a non-friendly player opens its supply chest. */
    public static boolean onSupplyChestOpened(ServerLevel world, ServerPlayer player, BlockPos pos) {
        if (world == null || player == null || pos == null) return false;
        GarrisonData garrison = GarrisonManager.get(world)
                .findBySupplyChest(pos, world.dimension().location().toString());
        if (garrison == null || garrison.getKingdomId() == null) return false;
        UUID castleKingdom = garrison.getKingdomId();
        // A player in no kingdom is never treated as friendly, so they always trigger the alarm.
        KingdomData playerKingdom = KingdomManager.get(world).findByMember(player.getUUID());
        if (playerKingdom != null
                && KingdomRelationPolicy.areFriendly(world, castleKingdom, playerKingdom.getId()))
            return false;

        // Recorded even when no soldier is in range; this is the record propagate later checks.
        LocalAggressionManager.mark(world, player.getUUID(), garrison.getCastleId(), castleKingdom);
        AABB alarmBox = new AABB(pos).inflate(INITIAL_ALARM_RADIUS);
        for (MedievalSoldierEntity soldier : world.getEntitiesOfClass(
                MedievalSoldierEntity.class, alarmBox, LivingEntity::isAlive)) {
            UUID soldierKingdom = soldier.getNpcIdentity().getKingdomId();
            UUID soldierCastle = soldier.getNpcIdentity().getCastleId();
            // Only soldiers of the owning kingdom react; when the garrison has a castle id they
            // must also belong to that castle, otherwise any soldier of the kingdom in range does.
            if (soldierKingdom == null || !soldierKingdom.equals(castleKingdom)
                    || (garrison.getCastleId() != null
                    && !garrison.getCastleId().equals(soldierCastle))) continue;
            soldier.respondToLocalAggression(player);
        }
        // True means the player was marked, whether or not any soldier was alerted.
        return true;
    }

    /** Spreads active local aggression to allied soldiers nearby that the source can see. */
    public static void propagate(ServerLevel world, MedievalSoldierEntity source,
                                 ServerPlayer player, double radius) {
        if (world == null || source == null || player == null || !player.isAlive()) return;
        UUID castleId = source.getNpcIdentity().getCastleId();
        UUID kingdomId = source.getNpcIdentity().getKingdomId();
        // Nothing spreads unless a record is active for this player with the source's castle and
        // kingdom.
        if (!LocalAggressionManager.isActive(world, player.getUUID(), castleId, kingdomId)) return;
        // Horizontal reach is at least 4 blocks while vertical reach is fixed at 6; radius 2
        // reaches 4 blocks sideways, radius 10 reaches 10.
        AABB area = source.getBoundingBox().inflate(Math.max(4.0, radius), 6.0, Math.max(4.0, radius));
        for (MedievalSoldierEntity ally : world.getEntitiesOfClass(
                MedievalSoldierEntity.class, area, e -> e != source && e.isAlive())) {
            // A null kingdom or castle on the source skips that check, so allies then match
            // regardless of that field; the query already excludes the source itself.
            if ((kingdomId != null && !kingdomId.equals(ally.getNpcIdentity().getKingdomId()))
                    || (castleId != null && !castleId.equals(ally.getNpcIdentity().getCastleId()))
                    || !hasLineOfSight(world, source, ally)) continue;
            ally.respondToLocalAggression(player);
        }
    }

    // A block hit counts as clear if it lies (almost) at or beyond the target's eyes.
    private static boolean hasLineOfSight(ServerLevel world, MedievalSoldierEntity source,
                                          MedievalSoldierEntity target) {
        HitResult hit = world.clip(new ClipContext(source.getEyePosition(), target.getEyePosition(),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, source));
        // The 0.25 slack is added to squared distances: for a target 10 blocks away (100), a hit
        // at 9.99 blocks gives 99.80 + 0.25 >= 100 and counts as clear, while a wall at 9 blocks
        // gives 81.25 and blocks sight.
        return hit.getType() == HitResult.Type.MISS || source.getEyePosition().distanceToSqr(hit.getLocation()) + 0.25
                >= source.getEyePosition().distanceToSqr(target.getEyePosition());
    }
}
