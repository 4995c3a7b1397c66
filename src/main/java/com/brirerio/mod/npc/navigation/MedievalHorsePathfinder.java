/*
 * Plans a short ground route for a horse toward a desired point and returns floor-cell centers to
 * walk through. It first tries a single straight leg to a goal clipped to 65 blocks, using the
 * terrain evaluator's step and segmentClear checks. If that fails, it runs an A* search over
 * evaluator cells toward a goal clipped to 32 blocks, inside a box with a 48-block margin. The
 * resulting cell chain is shortened by jumping to the farthest cell reachable in a clear straight
 * line. Each level allows one A* search per game tick through a shared quota, and null is returned
 * when that quota is spent.
 */
package com.brirerio.mod.npc.navigation;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.WeakHashMap;

import net.minecraft.world.entity.animal.horse.Horse;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Bounded A* ground router for a horse.
 */
final class MedievalHorsePathfinder {
    /**
     * Caps expanded nodes per search, so a blocked goal ends the search after 2,700 expansions
     * instead of flooding the box.
     */
    private static final int SEARCH_LIMIT = 2_700;
    private static final int ASTAR_PER_WORLD_TICK = 1;
    private static final Map<Level, SearchQuota> SEARCH_QUOTAS = new WeakHashMap<>();
    private static final int MAX_ROUTE_CELLS = 160;
    private static final int MAX_PLANNING_DISTANCE = 65;
    private static final int OBSTACLE_LEG_DISTANCE = 32;
    private static final int SIDE_MARGIN = 48;
    /**
     * Eight neighbours: four straight moves first, then four diagonals.
     */
    private static final int[][] ADJACENT = {
            {1, 0}, {-1, 0}, {0, 1}, {0, -1},
            {1, 1}, {1, -1}, {-1, 1}, {-1, -1}
    };

    private MedievalHorsePathfinder() {
    }

    /**
     * Returns an empty list when there is nothing to do or no useful route, a single point for a
     * direct leg, and null only when this tick's A* quota was already used, so the caller can try
     * again on a later tick.
     */
    @Nullable
    static List<Vec3> plan(Horse horse, Vec3 desired) {
        if (horse == null || !horse.isAlive() || desired == null) {
            return List.of();
        }
        Vec3 start = horse.position();
        if (start.distanceToSqr(desired) <= 1.1D * 1.1D) {
            return List.of();
        }
        // The direct check resolves the clipped goal's column at the goal's own height; if a stand
        // exists there and the straight line to it is walkable, that one waypoint is the route.
        Vec3 localDesired = localGoal(start, desired, MAX_PLANNING_DISTANCE);
        MedievalHorseTerrainEvaluator terrain = new MedievalHorseTerrainEvaluator(horse);
        MedievalHorseTerrainEvaluator.Stand local = terrain.step(
                net.minecraft.core.BlockPos.containing(localDesired).getX(), net.minecraft.core.BlockPos.containing(localDesired).getZ(), localDesired.y);
        if (local != null && terrain.segmentClear(start, local.center())) {
            return List.of(local.center());
        }
        // The quota is taken only after the cheap direct check fails, so direct legs never use up
        // the level's single search for the tick.
        if (!reserveAStar(horse.level())) {
            return null;
        }

        MedievalHorseTerrainEvaluator.Stand startCell = terrain.start(start);
        if (startCell == null) {
            return List.of();
        }
        localDesired = localGoal(start, desired, OBSTACLE_LEG_DISTANCE);
        // localGoal hands back the same object when no clipping happened, so this reference
        // comparison tells whether the search aims at an intermediate point.
        boolean localDestination = localDesired != desired;
        // Search box example: start cell x = 10 and goal x = 40 give minX = -38 and maxX = 88.
        int minX = Math.min(startCell.x, net.minecraft.core.BlockPos.containing(localDesired).getX()) - SIDE_MARGIN;
        int maxX = Math.max(startCell.x, net.minecraft.core.BlockPos.containing(localDesired).getX()) + SIDE_MARGIN;
        int minZ = Math.min(startCell.z, net.minecraft.core.BlockPos.containing(localDesired).getZ()) - SIDE_MARGIN;
        int maxZ = Math.max(startCell.z, net.minecraft.core.BlockPos.containing(localDesired).getZ()) + SIDE_MARGIN;

        Map<Long, Node> nodes = new HashMap<>();
        PriorityQueue<Node> open = new PriorityQueue<>(Comparator.comparingDouble(n -> n.f));
        Node startNode = new Node(startCell, null, 0.0D, guess(startCell, localDesired));
        nodes.put(key(startCell), startNode);
        open.add(startNode);

        Node best = null;
        Node closest = startNode;
        double closestXZ = distance2D(startCell.center(), localDesired);
        int expanded = 0;
        while (!open.isEmpty() && expanded < SEARCH_LIMIT) {
            Node node = open.poll();
            // Nodes are never removed from the queue, so stale entries are skipped here: already
            // expanded ones, or ones replaced in the map by a cheaper node for the same cell.
            if (node.visited || nodes.get(key(node.floor)) != node) {
                continue;
            }
            expanded++;
            node.visited = true;
            double xz = distance2D(node.floor.center(), localDesired);
            if (xz < closestXZ) {
                closestXZ = xz;
                closest = node;
            }
            // A cell counts as arrival when its center is within 1.5 blocks horizontally; the
            // vertical match within 2.1 blocks is required only when the goal is the true
            // destination.
            if (xz <= 1.5D && (localDestination || Math.abs(node.floor.y - localDesired.y) < 2.1D)) {
                best = node;
                break;
            }
            for (int[] delta : ADJACENT) {
                int nx = node.floor.x + delta[0];
                int nz = node.floor.z + delta[1];
                if (nx < minX || nx > maxX || nz < minZ || nz > maxZ) {
                    continue;
                }
                MedievalHorseTerrainEvaluator.Stand next = terrain.step(nx, nz, node.floor.y);
                if (next == null) {
                    continue;
                }
                // A diagonal move is allowed only if both orthogonal neighbours are standable from
                // the current height, which keeps the horse from cutting corners.
                if (delta[0] != 0 && delta[1] != 0
                        && (terrain.step(node.floor.x + delta[0], node.floor.z, node.floor.y) == null
                        || terrain.step(node.floor.x, node.floor.z + delta[1], node.floor.y) == null)) {
                    continue;
                }
                double stepLength = delta[0] != 0 && delta[1] != 0 ? 1.414214D : 1.0D;
                // Cost example: a diagonal step that rises one block costs 1.414214 + 1.5 =
                // 2.914214.
                double g = node.g + stepLength + Math.abs(next.y - node.floor.y) * 1.5D;
                long id = key(next);
                Node previous = nodes.get(id);
                // Only a path cheaper by more than 1e-6 replaces a recorded node; the replaced
                // node stays queued and is discarded by the staleness check when polled.
                if (previous != null && g >= previous.g - 1.0E-6D) {
                    continue;
                }
                Node candidate = new Node(next, node, g, g + guess(next, localDesired));
                nodes.put(id, candidate);
                open.add(candidate);
            }
        }
        if (best == null) {
            // If the bounded search exhausts without reaching but exposes a
            // materially better floor cell, use it for the next local replan.
            if (distance2D(startCell.center(), localDesired) - closestXZ >= 3.0D) {
                // Example: the start cell is 20 blocks from the goal and the closest expanded cell
                // is 16, so the gain of 4 blocks passes and the route ends there; a gain of 2
                // returns an empty list.
                best = closest;
            } else {
                return List.of();
            }
        }

        // Follows parent links back from the chosen node, then reverses the list so it runs from
        // the start cell outward.
        List<Vec3> raw = new ArrayList<>();
        for (Node n = best; n != null; n = n.parent) {
            raw.add(n.floor.center());
        }
        java.util.Collections.reverse(raw);
        List<Vec3> compressed = new ArrayList<>();
        // The start cell's center becomes the first waypoint only when the horse stands more than
        // 0.65 blocks across or 0.5 blocks up or down from it.
        if (distance2D(start, raw.get(0)) > 0.65D || Math.abs(start.y - raw.get(0).y) > 0.50D) {
            compressed.add(raw.get(0));
        }
        int i = 0;
        // Greedy shortening: from cell i it tries cells i+12 down to i+2 and takes the first one
        // on nearly the same height (under 0.35) with a clear straight line, otherwise the next
        // cell; output stops at MAX_ROUTE_CELLS waypoints.
        while (i < raw.size() - 1 && compressed.size() < MAX_ROUTE_CELLS) {
            int farthest = i + 1;
            for (int j = Math.min(i + 12, raw.size() - 1); j > i + 1; j--) {
                Vec3 a = raw.get(i);
                Vec3 b = raw.get(j);
                if (Math.abs(a.y - b.y) < 0.35D && terrain.segmentClear(a, b)) {
                    farthest = j;
                    break;
                }
            }
            compressed.add(raw.get(farthest));
            i = farthest;
        }
        return compressed;
    }

    /**
     * Scales the whole offset, height included, so the clipped point stays on the straight line: a
     * goal 130 blocks away horizontally with limit 65 gets scale 0.5.
     */
    private static Vec3 localGoal(Vec3 start, Vec3 desired, int limit) {
        Vec3 delta = desired.subtract(start);
        double horizontalSq = delta.horizontalDistanceSqr();
        if (horizontalSq <= (double) limit * limit) {
            return desired;
        }
        double scale = limit / Math.sqrt(horizontalSq);
        return new Vec3(start.x + delta.x * scale, start.y + delta.y * scale, start.z + delta.z * scale);
    }

    /**
     * The per-level counter resets whenever the game time differs from the stored tick; with a
     * limit of 1, a second request in the same tick is refused.
     */
    private static boolean reserveAStar(Level world) {
        SearchQuota quota = SEARCH_QUOTAS.computeIfAbsent(world, ignored -> new SearchQuota());
        long tick = world.getGameTime();
        if (quota.time != tick) {
            quota.time = tick;
            quota.count = 0;
        }
        if (quota.count >= ASTAR_PER_WORLD_TICK) {
            return false;
        }
        quota.count++;
        return true;
    }

    private static final class SearchQuota {
        /**
         * Starting at Long.MIN_VALUE makes the first reservation in a level always reset the
         * counter.
         */
        long time = Long.MIN_VALUE;
        int count;
    }

    private static double distance2D(Vec3 a, Vec3 b) {
        return Math.hypot(a.x - b.x, a.z - b.z);
    }

    /**
     * Heuristic: horizontal straight-line distance from the cell's probe point (x + 1, z + 1) to
     * the goal, plus 0.6 per block of height difference.
     */
    private static double guess(MedievalHorseTerrainEvaluator.Stand stand, Vec3 desired) {
        return Math.hypot(stand.x + 1.0D - desired.x, stand.z + 1.0D - desired.z)
                + Math.abs(stand.y - desired.y) * 0.60D;
    }

    /**
     * Example: floor heights 64.5 and 65.0 round to 129 and 130 after doubling, so a slab top and
     * a full-block top in the same column get separate keys.
     */
    private static long key(MedievalHorseTerrainEvaluator.Stand stand) {
        // Half-block vertical resolution keeps a separate cell per supporting surface.
        return net.minecraft.core.BlockPos.asLong(stand.x, (int) Math.round(stand.y * 2.0D), stand.z);
    }

    /**
     * f is g plus the heuristic and orders the open queue; visited marks a node as already
     * expanded.
     */
    private static final class Node {
        final MedievalHorseTerrainEvaluator.Stand floor;
        final Node parent;
        final double g;
        final double f;
        boolean visited;

        Node(MedievalHorseTerrainEvaluator.Stand floor, Node parent, double g, double f) {
            this.floor = floor;
            this.parent = parent;
            this.g = g;
            this.f = f;
        }
    }
}
