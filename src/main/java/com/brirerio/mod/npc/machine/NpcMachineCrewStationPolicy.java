/*
 * Decides when an NPC crew member counts as arrived at a machine station and steers it around
 * machine bounding boxes on the way. tracksCarriage singles out operators of mobile field cannons
 * and catapults. For them, crewReady and stationCost add a working-side test against the machine's
 * operator position; otherwise they defer to CastleGuardNavigationPolicy. approach,
 * findBlockingMachine and passingWaypoint take waypoints from findLocalRoute, a shortest-path
 * search over the start, the destination and four grown corners of a box. clearSegment checks each
 * edge of that search for collisions and safe footing.
 */
package com.brirerio.mod.npc.machine;

import com.brirerio.mod.entity.cannon.FieldCannonEntity;
import com.brirerio.mod.entity.catapult.CatapultEntity;
import com.brirerio.mod.entity.machine.AbstractMedievalMachineEntity;
import com.brirerio.mod.machine.control.BrireRioOperable;
import com.brirerio.mod.machine.core.MachineCrewRole;
import com.brirerio.mod.npc.core.CastleGuardNavigationPolicy;
import com.brirerio.mod.npc.entity.MedievalSoldierEntity;
import com.brirerio.mod.npc.navigation.MedievalSoldierAdaptiveNavigation;

import java.util.Arrays;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Server-side crew-station policy and local movement helpers.
 *
 * <p>Operators of mobile field machines must stand on the working side of the
 * carriage, the side of the machine's authored operator position. Local routing
 * walks around a machine's bounding box via its four offset corners.</p>
 */
public final class NpcMachineCrewStationPolicy {
    /**
     * Squared radius that crewReady uses instead of the caller's arrivalSq when tracksCarriage
     * holds.
     */
    private static final double FIELD_ARRIVAL_SQ = 1.3224999999999998;

    private NpcMachineCrewStationPolicy() {
    }

    /**
     * True only for the OPERATOR role on a FieldCannonEntity or CatapultEntity that reports itself
     * mobile; any other pairing gets the plain castle-guard checks.
     */
    public static boolean tracksCarriage(BrireRioOperable machine,
            MachineCrewRole role) {
        return role == MachineCrewRole.OPERATOR
                && (machine instanceof FieldCannonEntity || machine instanceof CatapultEntity)
                && machine.brireRio$isMobile();
    }

    /**
     * For carriage-tracking operators, the caller's arrivalSq and latched are ignored: the fixed
     * field radius and an unlatched state are used, and the soldier's current position must pass
     * onWorkingSide.
     */
    public static boolean crewReady(double distanceSq, double arrivalSq,
            boolean latched, double feetY, double stationY, boolean climbing,
            BrireRioOperable machine, MachineCrewRole role,
            MedievalSoldierEntity soldier) {
        if (!tracksCarriage(machine, role)) {
            return CastleGuardNavigationPolicy.crewReady(distanceSq, arrivalSq,
                    latched, feetY, stationY, climbing);
        }
        // Mobile field crews never latch, use a tighter arrival radius and must
        // also stand on the working side of the carriage.
        return CastleGuardNavigationPolicy.crewReady(distanceSq, FIELD_ARRIVAL_SQ,
                false, feetY, stationY, climbing) && onWorkingSide(machine, soldier.position());
    }

    /**
     * Projects the soldier's horizontal offset from the machine centre onto the unit direction
     * towards the authored operator position, and requires at least 0.55 along it. Example: centre
     * (0,0), operator (2,0), soldier (1,5) gives 1*2/2 = 1.0, which passes; soldier (0.5,0) gives
     * 0.5, which fails. An operator position within 0.001 of the centre has no direction, so every
     * position fails.
     */
    public static boolean onWorkingSide(BrireRioOperable machine,
            Vec3 position) {
        Vec3 center = machine.asEntity().position();
        Vec3 authored = machine.brireRio$getOperatorPosition();
        double dx = authored.x - center.x;
        double dz = authored.z - center.z;
        double length = Math.hypot(dx, dz);
        return length > 0.001
                && ((position.x - center.x) * dx + (position.z - center.z) * dz) / length
                        >= 0.55;
    }

    /**
     * A candidate off the working side gets positive infinity for a carriage-tracking operator, so
     * it can never win on cost; any other case keeps the given cost.
     */
    public static double stationCost(double cost, BrireRioOperable machine,
            MachineCrewRole role, Vec3 candidate) {
        return tracksCarriage(machine, role) && !onWorkingSide(machine, candidate)
                ? Double.POSITIVE_INFINITY
                : cost;
    }

    /**
     * Steers directly with the move control only for an operator of an
     * AbstractMedievalMachineEntity who is off ladders, within 8 blocks (64 squared) of the
     * machine and within 0.25 of the station's height. Every other case falls back to the
     * navigation's crew-point ticking.
     */
    public static void approach(MedievalSoldierAdaptiveNavigation navigation,
            Vec3 station, double speed, BrireRioOperable machine,
            MachineCrewRole role, MedievalSoldierEntity soldier) {
        if (role != MachineCrewRole.OPERATOR
                || !(machine instanceof AbstractMedievalMachineEntity)
                || navigation.isLadderRouteActive() || soldier.isOnClimbableSurface()
                || soldier.distanceToSqr(machine.asEntity()) > 64.0
                || Math.abs(soldier.getY() - station.y) > 0.25) {
            navigation.tickToMachineCrewPoint(station, speed);
            return;
        }
        Vec3 next = nextWaypoint(machine.asEntity().getBoundingBox(), soldier, station);
        // nextWaypoint passes no onward target, so no fallback is kept and null means no route
        // around this box was found.
        if (next == null) {
            navigation.tickToMachineCrewPoint(station, speed);
            return;
        }
        navigation.stop();
        soldier.getMoveControl().setWantedPosition(next.x, next.y, next.z, speed);
    }

    /**
     * Closest living machine that blocksTravel reports across the line to the target, searched
     * within 6 blocks sideways of the soldier's box; best starts at 64, so only machines nearer
     * than 8 blocks count. Returns null when none qualifies.
     */
    public static AbstractMedievalMachineEntity findBlockingMachine(
            MedievalSoldierEntity soldier, Vec3 target) {
        AbstractMedievalMachineEntity nearest = null;
        double best = 64.0;
        for (AbstractMedievalMachineEntity cannon : soldier.level().getEntitiesOfClass(
                AbstractMedievalMachineEntity.class,
                soldier.getBoundingBox().inflate(6.0, 0.1, 6.0),
                c -> c.isAlive())) {
            double distance = soldier.distanceToSqr(cannon);
            if (distance < best && blocksTravel(cannon, soldier, target)) {
                best = distance;
                nearest = cannon;
            }
        }
        return nearest;
    }

    /**
     * Blocking needs the same level and a height difference of at most 0.75. The start point,
     * raised 0.35, must lie inside the box grown by half the soldier width plus 0.05, or the flat
     * segment to the target must hit that grown box.
     */
    private static boolean blocksTravel(AbstractMedievalMachineEntity cannon,
            MedievalSoldierEntity soldier, Vec3 target) {
        if (cannon.isRemoved() || cannon.level() != soldier.level()
                || Math.abs(cannon.getY() - soldier.getY()) > 0.75) {
            return false;
        }
        double clearance = soldier.getBbWidth() * 0.5 + 0.05;
        AABB body = cannon.getBoundingBox().inflate(clearance, 0.0, clearance);
        Vec3 start = soldier.position().add(0.0, 0.35, 0.0);
        Vec3 end = new Vec3(target.x, soldier.getY() + 0.35, target.z);
        return body.contains(start) || body.clip(start, end).isPresent();
    }

    /**
     * Returns null if the machine does not block, is farther than 8 blocks, or the target is
     * within 1.8 of its centre. reach is max(3.5, half width + 1.5) capped at the target distance;
     * width 3 and a target 10 away give 3.5. A complete route around the single box wins.
     * Otherwise a group route or the single-box fallback is tried.
     */
    public static Vec3 passingWaypoint(AbstractMedievalMachineEntity cannon,
            MedievalSoldierEntity soldier, Vec3 target) {
        if (!blocksTravel(cannon, soldier, target) || soldier.distanceToSqr(cannon) > 64.0) {
            return null;
        }
        Vec3 center = cannon.position();
        double dx = target.x - center.x;
        double dz = target.z - center.z;
        double distance = Math.hypot(dx, dz);
        if (distance < 1.8) {
            return null;
        }
        double reach = Math.min(Math.max(3.5, cannon.getBbWidth() * 0.5 + 1.5),
                distance);
        Vec3 localTarget = new Vec3(center.x + dx / distance * reach,
                soldier.getY(), center.z + dz / distance * reach);
        AABB body = cannon.getBoundingBox();
        LocalRoute single = findLocalRoute(body, soldier, localTarget, target);
        if (single.complete()) {
            return single.waypoint();
        }
        // Grows an envelope by merging living neighbours at the soldier's height that come within
        // 0.9 of it, while the union stays at most 9 by 9, and stops after two merges.
        AABB envelope = body;
        int merged = 0;
        for (AbstractMedievalMachineEntity other : soldier.level().getEntitiesOfClass(
                AbstractMedievalMachineEntity.class,
                body.inflate(1.5, 0.1, 1.5),
                candidate -> candidate != cannon && candidate.isAlive())) {
            if (Math.abs(other.getY() - soldier.getY()) > 0.75) {
                continue;
            }
            AABB neighbour = other.getBoundingBox();
            if (!envelope.inflate(0.9, 0.0, 0.9).intersects(neighbour)) {
                continue;
            }
            AABB combined = envelope.minmax(neighbour);
            if (combined.maxX - combined.minX <= 9.0
                    && combined.maxZ - combined.minZ <= 9.0) {
                envelope = combined;
                if (++merged >= 2) {
                    break;
                }
            }
        }
        // Finds where the ray from the envelope centre to the target leaves the envelope grown by
        // the margin, by scaling each half extent by len over that axis component. Example: half
        // extents 3 and 2, margin 0.75, offset (8,0) give edgeX 3.75 and an infinite edgeZ, so the
        // exit point lies 4.35 along the ray.
        if (merged > 0) {
            double cx = (envelope.minX + envelope.maxX) * 0.5;
            double cz = (envelope.minZ + envelope.maxZ) * 0.5;
            double tx = target.x - cx, tz = target.z - cz, len = Math.hypot(tx, tz);
            if (len > 0.001) {
                double margin = soldier.getBbWidth() * 0.5 + 0.45;
                double edgeX = Math.abs(tx) < 0.001
                        ? Double.POSITIVE_INFINITY
                        : ((envelope.maxX - envelope.minX) * 0.5 + margin) * len / Math.abs(tx);
                double edgeZ = Math.abs(tz) < 0.001
                        ? Double.POSITIVE_INFINITY
                        : ((envelope.maxZ - envelope.minZ) * 0.5 + margin) * len / Math.abs(tz);
                double edge = Math.min(edgeX, edgeZ);
                if (len >= edge) {
                    double step = Math.min(len, edge + 0.6);
                    Vec3 exit = new Vec3(cx + tx / len * step, soldier.getY(),
                            cz + tz / len * step);
                    LocalRoute group = findLocalRoute(envelope, soldier, exit, target);
                    if (group.waypoint() != null) {
                        return group.waypoint();
                    }
                }
            }
        }
        return single.waypoint();
    }

    private record LocalRoute(Vec3 waypoint, boolean complete) {
    }

    private static Vec3 nextWaypoint(AABB body, MedievalSoldierEntity soldier,
            Vec3 destination) {
        return findLocalRoute(body, soldier, destination, null).waypoint();
    }

    /**
     * Shortest path over a small visibility graph of the start, the destination
     * and the four offset corners of the body. When the destination cannot be
     * reached, the first waypoint towards the corner with the lowest cost to
     * continue straight on to the onward target is kept as a fallback.
     */
    private static LocalRoute findLocalRoute(AABB body, MedievalSoldierEntity soldier,
            Vec3 destination, Vec3 onwardTarget) {
        Vec3 start = soldier.position();
        if (clearSegment(soldier, start, destination)) {
            return new LocalRoute(destination, true);
        }
        double clearance = soldier.getBbWidth() * 0.5 + 0.30;
        double x0 = body.minX - clearance, x1 = body.maxX + clearance;
        double z0 = body.minZ - clearance, z1 = body.maxZ + clearance;
        Vec3[] nodes = new Vec3[] {
            start,
            destination,
            new Vec3(x0, start.y, z0),
            new Vec3(x0, start.y, z1),
            new Vec3(x1, start.y, z0),
            new Vec3(x1, start.y, z1)
        };
        double[] distance = new double[nodes.length];
        // first[i] is the index of the first node after the start on the best known path to i;
        // that node is the waypoint returned.
        int[] first = new int[nodes.length];
        boolean[] visited = new boolean[nodes.length];
        Arrays.fill(distance, Double.POSITIVE_INFINITY);
        distance[0] = 0.0;
        Vec3 fallback = null;
        double fallbackCost = Double.POSITIVE_INFINITY;
        AABB footprint = onwardTarget == null
                ? null
                : body.inflate(soldier.getBbWidth() * 0.5 + 0.05, 0.0,
                        soldier.getBbWidth() * 0.5 + 0.05);
        for (int step = 0; step < nodes.length; step++) {
            int current = -1;
            for (int i = 0; i < nodes.length; i++) {
                if (!visited[i] && (current < 0 || distance[i] < distance[current])) {
                    current = i;
                }
            }
            if (current < 0 || !Double.isFinite(distance[current])) {
                break;
            }
            if (current == 1) {
                return new LocalRoute(nodes[first[current]], true);
            }
            // A settled corner becomes a fallback candidate when the flat line from it to the
            // onward target ends outside the footprint without crossing it and the first step of
            // up to one block is clear. The candidate costs its path distance plus the remaining
            // straight distance; the cheapest corner's first hop is kept.
            if (current >= 2 && footprint != null) {
                Vec3 corner = nodes[current];
                Vec3 from = corner.add(0.0, 0.35, 0.0);
                Vec3 to = new Vec3(onwardTarget.x, from.y, onwardTarget.z);
                double remaining = Math.hypot(to.x - from.x, to.z - from.z);
                if (remaining > 0.25 && !footprint.contains(to)
                        && footprint.clip(from, to).isEmpty()) {
                    double sample = Math.min(1.0, 1.0 / remaining);
                    Vec3 next = new Vec3(corner.x + (to.x - from.x) * sample,
                            corner.y, corner.z + (to.z - from.z) * sample);
                    double cost = distance[current] + remaining;
                    if (cost < fallbackCost && clearSegment(soldier, corner, next)) {
                        fallbackCost = cost;
                        fallback = nodes[first[current]];
                    }
                }
            }
            visited[current] = true;
            for (int i = 1; i < nodes.length; i++) {
                if (visited[i] || i == current) {
                    continue;
                }
                double length = Math.sqrt(nodes[current].distanceToSqr(nodes[i]));
                // Corners within 0.20 of the start are skipped, so a soldier already on a corner
                // does not choose it as its next hop.
                if (current == 0 && i != 1 && length < 0.20) {
                    continue;
                }
                double candidate = distance[current] + length;
                if (candidate < distance[i]
                        && clearSegment(soldier, nodes[current], nodes[i])) {
                    distance[i] = candidate;
                    // Nodes reached straight from the start are their own first hop; the rest
                    // inherit the first hop of the node they come through.
                    first[i] = current == 0 ? i : first[current];
                }
            }
        }
        return new LocalRoute(fallback, false);
    }

    /**
     * Samples the segment at steps of at most 0.25 past from; a 1.1-long segment gives ceil(4.4) =
     * 5 samples, and zero length still checks to. Each sample must lie in a loaded chunk, pass
     * isSafeNavigationPosition, and leave room for the soldier's box shifted from where it stands
     * now.
     */
    private static boolean clearSegment(MedievalSoldierEntity soldier, Vec3 from, Vec3 to) {
        int samples = Math.max(1, (int) Math.ceil(Math.sqrt(from.distanceToSqr(to)) / 0.25));
        Vec3 current = soldier.position();
        for (int i = 1; i <= samples; i++) {
            double t = (double) i / samples;
            Vec3 p = new Vec3(from.x + (to.x - from.x) * t,
                    from.y + (to.y - from.y) * t, from.z + (to.z - from.z) * t);
            if (!soldier.level().hasChunkAt(BlockPos.containing(p))
                    || !soldier.isSafeNavigationPosition(p)) {
                return false;
            }
            if (!soldier.level().noCollision(soldier, soldier.getBoundingBox()
                    .move(p.x - current.x, p.y - current.y, p.z - current.z))) {
                return false;
            }
        }
        return true;
    }

}
