/*
 * Chooses which nearby ladder column a soldier should use to reach a destination at a different
 * height, and where to get on and off it. findUsefulNearbyClimbable scans climbable columns in
 * widening square rings around the soldier and asks the navigator whether a spot beside each
 * column can be reached. It then scores each exit rung by entry path length, climb cost and
 * overshoot cost, plus a cost flood run backward from the target over ground steps and other
 * columns. The cheapest route's entry rung is returned, and its exit rung, exit feet and entry
 * approach are stored for the accessors. Columns the caller marks as avoided stay excluded until
 * their expiry tick or until the destination moves.
 */
package com.brirerio.mod.npc.navigation;

import com.brirerio.mod.npc.entity.MedievalSoldierEntity;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.Path;

import org.jetbrains.annotations.Nullable;

/**
 * Holds selection state between calls. The selected* accessors reflect only the latest
 * findUsefulNearbyClimbable call, which clears them first and writes them together at its end.
 */
final class MedievalSoldierLadderRouteSelector {
    /**
     * Bounds for the ring search radius, which is derived from the horizontal distance to the
     * target and then clamped into this range.
     */
    private static final int MIN_SEARCH_RADIUS = 20;
    private static final int MAX_SEARCH_RADIUS = 40;
    /**
     * Horizontal unit steps (east, west, south, north) used for ground moves and for probing
     * ladders beside a position.
     */
    private static final int[][] CARDINAL = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};

    /** Upper bound on settled positions in the exit connectivity flood fill. */
    private static final int EXIT_CONNECTIVITY_MAX_VISITS = 4096;
    private static final int EXIT_CONNECTIVITY_MARGIN = 8;

    private final MedievalSoldierEntity soldier;
    private final MedievalSoldierLadderTopology topology;
    @Nullable
    private BlockPos selectedExitRung;
    @Nullable
    private BlockPos selectedExitFeet;
    /**
     * The approach the route search already proved reachable for the selected rung, or
     * {@code null} when no route was selected.
     */
    @Nullable
    private BlockPos selectedEntryApproach;
    /**
     * Column bottoms mapped to the game tick at which the avoidance ends. The search skips any
     * column whose bottom is a key here.
     */
    private final Map<BlockPos, Long> avoidedColumns = new HashMap<>();
    @Nullable
    private BlockPos memoryTarget;
    @Nullable
    private BlockPos approachAnchor;
    private long approachProgressTime;

    /**
     * Called at the start of each search. It keeps avoided columns only while the new destination
     * stays within 1 block vertically and 3 blocks on each horizontal axis of the remembered one.
     * Expired entries are then dropped.
     */
    void rememberDestination(double x, double y, double z) {
        BlockPos target = BlockPos.containing(x, y, z);
        if (memoryTarget == null
                || Math.abs(target.getY() - memoryTarget.getY()) > 1
                || Math.abs(target.getX() - memoryTarget.getX()) > 3
                || Math.abs(target.getZ() - memoryTarget.getZ()) > 3) {
            // A moved destination makes earlier avoidance decisions irrelevant, so the whole map
            // is cleared and the new target becomes the reference.
            avoidedColumns.clear();
            memoryTarget = target;
        }
        long now = soldier.level().getGameTime();
        // An entry whose expiry tick is now or earlier is removed, so an avoidance of N ticks
        // lasts exactly N ticks from avoidColumn.
        avoidedColumns.entrySet().removeIf(e -> e.getValue() <= now);
    }

    /**
     * Excludes the given column bottom from searches for the given number of ticks; a null column
     * is ignored.
     */
    void avoidColumn(@Nullable BlockPos column, int ticks) {
        if (column == null) return;
        // Keeps the map small: when it already holds 16 entries, every earlier avoidance is
        // dropped before adding the new one.
        if (avoidedColumns.size() >= 16) {
            avoidedColumns.clear();
        }
        avoidedColumns.put(column.immutable(), soldier.level().getGameTime() + ticks);
    }

    void resetApproachProgress() {
        this.approachAnchor = null;
    }

    /** True when the soldier has stayed on the same block for at least 100 ticks. */
    boolean approachStalled() {
        BlockPos current = soldier.blockPosition();
        long now = soldier.level().getGameTime();
        // Moving to any other block, or the first call after a reset, restarts the timer at the
        // current tick.
        if (approachAnchor == null || !approachAnchor.equals(current)) {
            approachAnchor = current.immutable();
            approachProgressTime = now;
        }
        // For example, an anchor set at tick 1000 reports stalled from tick 1100 onward, as long
        // as the soldier's block does not change.
        return now - approachProgressTime >= 100L;
    }

    MedievalSoldierLadderRouteSelector(MedievalSoldierEntity soldier, MedievalSoldierLadderTopology topology) {
        this.soldier = soldier;
        this.topology = topology;
    }

    /**
     * Returns true only when the vertical gap to the target exceeds 1.45 blocks and neither
     * cooldown is positive. Once the first check passes, one of the two height comparisons in the
     * final line holds.
     */
    boolean shouldSearch(double targetY, int searchCooldown, int reentryCooldown, int stuckTicks) {
        // Small height differences are left to ordinary walking.
        if (Math.abs(targetY - soldier.getY()) <= 1.45) return false;
        if (searchCooldown > 0 || reentryCooldown > 0) return false;
        return targetY < soldier.getY() - 1.45 || targetY > soldier.getY() + 1.45 || stuckTicks >= 10;
    }

    /**
     * Returns the rung at which to enter the best column, or null when none is useful. Each call
     * costs pathfinder runs, so callers gate it with shouldSearch.
     */
    @Nullable
    BlockPos findUsefulNearbyClimbable(double targetX, double targetY, double targetZ) {
        rememberDestination(targetX, targetY, targetZ);
        resetApproachProgress();
        // Cleared up front so a failed search leaves all three selections null rather than stale.
        selectedExitRung = null;
        selectedExitFeet = null;
        selectedEntryApproach = null;
        double deltaY = targetY - soldier.getY();
        // Under 0.75 blocks of height difference there is nothing to climb.
        if (Math.abs(deltaY) < 0.75) return null;
        boolean needsUp = deltaY > 0.0D;
        BlockPos center = soldier.blockPosition();
        BlockPos bestClimb = null;
        BlockPos bestExitClimb = null;
        BlockPos bestExitFeet = null;
        BlockPos bestEntryApproach = null;
        double bestScore = Double.MAX_VALUE;
        Set<BlockPos> evaluatedColumns = new HashSet<>();
        double targetDistance = Math.hypot(targetX - soldier.getX(), targetZ - soldier.getZ());
        // Example: a target 5.2 blocks away gives ceil 6 + 12 = 18, raised to 20; a target 30
        // blocks away gives 42, lowered to 40.
        int searchRadius = Math.min(MAX_SEARCH_RADIUS, Math.max(MIN_SEARCH_RADIUS, (int) Math.ceil(targetDistance) + 12));
        BlockPos targetColumn = BlockPos.containing(targetX, targetY + 0.5, targetZ);
        // Per-axis limit on how far a scanned column may lie from the target column.
        int maxMouthDistance = 49;
        // If the soldier is more than radius + 49 from the target on an axis, no ring cell can
        // pass the per-column limit below, so the scan is skipped entirely.
        if (Math.abs(center.getX() - targetColumn.getX()) > searchRadius + maxMouthDistance
                || Math.abs(center.getZ() - targetColumn.getZ()) > searchRadius + maxMouthDistance) {
            return null;
        }
        net.minecraft.world.level.Level level = soldier.level();
        // Rung heights span the lower and upper of the soldier's and target's heights, padded by 4
        // and clamped to the build range. Example: soldier at 64, target at 70.3 gives rungs 60 to
        // 75.
        int minRungY = Math.max(
                level.getMinBuildHeight(),
                Math.min(center.getY(), (int) Math.floor(targetY)) - 4);
        int maxRungY = Math.min(
                level.getMaxBuildHeight() - 1,
                Math.max(center.getY(), (int) Math.ceil(targetY)) + 4);
        // Section key to palette answer, so each 16×16×16 section's palette is inspected once per
        // search.
        Map<Long, Boolean> climbableSections = new HashMap<>();
        // Per-call cache of entry pathfinding results, misses included.
        Map<BlockPos, EntryCandidate> entryCandidates = new HashMap<>();
        // Rings grow outward from radius 0, so nearer columns are scored first and set the bar
        // that later ones must beat. The loop ends early once a route exists and the radius passes
        // its cost plus 4, e.g. after ring 15 for a cost of 10.5.
        for (int radius = 0; radius <= searchRadius; radius++) {
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    // Only cells on the ring's perimeter (Chebyshev distance equal to radius) are
                    // visited, so each cell is scanned once across all rings.
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != radius) continue;
                    int x = center.getX() + dx;
                    int z = center.getZ() + dz;
                    if (Math.abs(x - targetColumn.getX()) > maxMouthDistance
                            || Math.abs(z - targetColumn.getZ()) > maxMouthDistance) {
                        continue;
                    }
                    for (int y = minRungY; y <= maxRungY; y++) {
                        int sectionY = y >> 4;
                        long sectionKey = BlockPos.asLong(x >> 4, sectionY, z >> 4);
                        // When a section has no climbable block, y jumps to the section's last
                        // cell and the loop increment moves to the next section. Example: y = 61
                        // lies in section 3, is set to 63, then continues at 64.
                        if (!climbableSections
                                .computeIfAbsent(sectionKey, ignored -> sectionHasClimbable(level, x >> 4, sectionY, z >> 4))) {
                            // No climbable block in this section: skip to its last cell.
                            y = (sectionY << 4) + 15;
                            continue;
                        }
                        BlockPos rung = new BlockPos(x, y, z);
                        if (!level.hasChunkAt(rung) || !level.getBlockState(rung).is(BlockTags.CLIMBABLE)) continue;
                        // Every rung is keyed by its column's bottom, so a column is scored at
                        // most once, from the first rung met.
                        BlockPos columnBottom = topology.climbColumnBottom(rung).immutable();
                        // One scoring pass per vertical column.
                        if (!evaluatedColumns.add(columnBottom) || avoidedColumns.containsKey(columnBottom)) continue;
                        BlockPos columnTop = topology.climbColumnTop(rung);
                        // A column of a single rung is skipped.
                        if (columnBottom.equals(columnTop)) continue;
                        // The column must reach past the soldier in the needed direction. Going up
                        // with the soldier at y 64.0, a top rung at 63 gives 64 <= 64.45 and is
                        // skipped, while a top rung at 64 is kept.
                        if (needsUp
                                ? columnTop.getY() + 1 <= soldier.getY() + 0.45
                                : columnBottom.getY() - 1 >= soldier.getY() - 0.45) {
                            continue;
                        }
                        // Yields the entry rung plus the reachable approach and its path length,
                        // or null if the navigator reaches no entry into this column.
                        EntrySelection entrySelection = findReachableColumnEntry(
                                rung, targetX, targetZ, needsUp, entryCandidates);
                        if (entrySelection == null) continue;
                        BlockPos entryRung = entrySelection.rung();
                        EntryCandidate entry = entrySelection.entry();
                        // The farthest rung in the direction of travel; exits are considered from
                        // the entry rung up to, or down to, this rung.
                        BlockPos nearExitClimb = needsUp ? columnTop : columnBottom;
                        // The current best score is passed in so the exit scoring can drop partial
                        // routes that already cost as much.
                        ExitCandidate usefulExit = usefulExit(
                                entryRung, nearExitClimb, entry.pathLength(),
                                targetX, targetY, targetZ, needsUp, bestScore);
                        if (usefulExit == null) continue;
                        double score = usefulExit.totalCost();
                        // Strictly lower only, so on equal cost the column found first, in a
                        // nearer ring, wins.
                        if (score < bestScore) {
                            bestScore = score;
                            bestClimb = entryRung.immutable();
                            bestEntryApproach = entry.approach().immutable();
                            bestExitClimb = usefulExit.rung().immutable();
                            bestExitFeet = usefulExit.exit().immutable();
                        }
                    }
                }
            }
            // Stop widening once the ring distance exceeds the best route cost plus a margin.
            if (bestClimb != null && radius > bestScore + 4.0D) break;
        }
        // The three selections and the returned entry rung all come from the same winning
        // candidate.
        selectedEntryApproach = bestEntryApproach;
        selectedExitRung = bestExitClimb;
        selectedExitFeet = bestExitFeet;
        return bestClimb;
    }

    /** Whether the section may contain a climbable block — read from the section's block
     *  palette; false when the chunk is not loaded. */
    private boolean sectionHasClimbable(net.minecraft.world.level.Level level, int sectionX, int sectionY, int sectionZ) {
        // Loaded means not skipped: an unloaded section is treated as having no ladders.
        if (!level.hasChunkAt(new BlockPos(sectionX << 4, sectionY << 4, sectionZ << 4))) return false;
        // With load set to false, the chunk is not generated or loaded here; a missing chunk
        // yields null.
        net.minecraft.world.level.chunk.ChunkAccess chunk = level.getChunk(
                sectionX, sectionZ, net.minecraft.world.level.chunk.status.ChunkStatus.FULL, false);
        if (chunk == null) return false;
        net.minecraft.world.level.chunk.LevelChunkSection[] sections = chunk.getSections();
        // Sections are indexed from the lowest build section. With a minimum build height of -64
        // the base is -4, so section 3 maps to index 7.
        int index = sectionY - (level.getMinBuildHeight() >> 4);
        // The palette test can report a state that no longer occurs in the section, which only
        // costs a block scan; it cannot miss a climbable that is present.
        return index >= 0 && index < sections.length
                && sections[index].maybeHas(state -> state.is(BlockTags.CLIMBABLE));
    }

    @Nullable BlockPos selectedExitRung() { return selectedExitRung; }

    @Nullable BlockPos selectedExitFeet() { return selectedExitFeet; }

    /** The approach already proven reachable during search, or {@code null}. */
    @Nullable BlockPos selectedEntryApproach() { return selectedEntryApproach; }

    /**
     * Uses a fresh result cache, so every approach is pathfound again on each call.
     */
    @Nullable BlockPos findReachableGroundApproach(BlockPos climbPos) {
        EntryCandidate candidate = findReachableGroundEntry(climbPos, new HashMap<>());
        return candidate == null ? null : candidate.approach();
    }

    /**
     * Once a route was selected, its proven approach is returned whatever climbPos and target are
     * passed; otherwise an upward entry is searched from scratch.
     */
    @Nullable BlockPos findReachableEntryApproach(BlockPos climbPos, double targetX, double targetZ) {
        // Reuse the approach already proven reachable by the route search.
        if (selectedEntryApproach != null) return selectedEntryApproach;
        EntryCandidate candidate = findReachableEntry(climbPos, targetX, targetZ, true, new HashMap<>());
        return candidate == null ? null : candidate.approach();
    }

    /** Chooses one accessible lateral entry for the whole vertical ladder column. */
    @Nullable
    private EntrySelection findReachableColumnEntry(
            BlockPos sourceClimb,
            double targetX,
            double targetZ,
            boolean needsUp,
            Map<BlockPos, EntryCandidate> candidateSink
    ) {
        BlockPos bottom = topology.climbColumnBottom(sourceClimb);
        BlockPos top = topology.climbColumnTop(sourceClimb);
        // First choice is the access rung the topology picks near the soldier's own height.
        BlockPos preferred = topology.findClimbAccessRungNearY(sourceClimb, soldier.getY());
        EntryCandidate direct = findReachableEntry(preferred, targetX, targetZ, needsUp, candidateSink);
        if (direct != null) return new EntrySelection(preferred.immutable(), direct);

        // Try the column endpoints, in climb order, before the rungs in between.
        BlockPos[] preferredEndpoints = needsUp
                ? new BlockPos[]{bottom, top}
                : new BlockPos[]{top, bottom};
        // Endpoints are tried in climb order: bottom then top when going up, top then bottom when
        // going down.
        for (BlockPos climb : preferredEndpoints) {
            if (climb.equals(preferred)) continue;
            EntryCandidate endpoint = findReachableEntry(climb, targetX, targetZ, needsUp, candidateSink);
            if (endpoint != null) return new EntrySelection(climb.immutable(), endpoint);
        }
        // Remaining rungs are tried outward from the soldier's floor Y, below before above at each
        // distance, with distance 0 tried once. Example: from 64 the order is 64, 63, 65, 62, 66,
        // and so on, staying inside the column.
        int currentY = net.minecraft.util.Mth.floor(soldier.getY());
        int span = Math.max(Math.abs(top.getY() - currentY), Math.abs(currentY - bottom.getY()));
        for (int distance = 0; distance <= span; distance++) {
            for (int sign : new int[]{-1, 1}) {
                // At distance 0 both signs give the same height, so only the first is used.
                if (distance == 0 && sign > 0) continue;
                int mouthY = currentY + distance * sign;
                if (mouthY < bottom.getY() || mouthY > top.getY()) continue;
                BlockPos climb = new BlockPos(sourceClimb.getX(), mouthY, sourceClimb.getZ());
                // Rungs already tried above are skipped; their results would come from the shared
                // cache anyway.
                if (climb.equals(preferred) || climb.equals(bottom) || climb.equals(top)) continue;
                // The first reachable rung wins, not the one with the shortest path.
                EntryCandidate candidate = findReachableEntry(climb, targetX, targetZ, needsUp, candidateSink);
                if (candidate != null) return new EntrySelection(climb.immutable(), candidate);
            }
        }
        return null;
    }

    @Nullable
    private EntryCandidate findReachableEntry(
            BlockPos climbPos,
            double targetX,
            double targetZ,
            boolean needsUp,
            Map<BlockPos, EntryCandidate> candidateSink
    ) {
        // Going up, the lip facing the target is tried first, falling back to the column's ground
        // approaches.
        if (needsUp) {
            BlockPos mouth = topology.findClimbEntryLip(climbPos, targetX, targetZ);
            if (mouth != null) {
                EntryCandidate entry = reachableEntry(mouth, candidateSink);
                if (entry != null) return entry;
            }
            return findReachableGroundEntry(climbPos, candidateSink);
        }

        EntryCandidate best = null;
        // Going down, the candidate feet are the ground approaches, each exit mouth and the
        // descent lip facing the target, without duplicates. The list's contains check keeps the
        // first occurrence.
        List<BlockPos> descentMouths = new ArrayList<>(topology.findClimbGroundApproaches(climbPos));
        for (BlockPos exit : topology.findClimbExits(climbPos)) {
            BlockPos mouth = topology.climbExitMouth(climbPos, exit);
            if (!descentMouths.contains(mouth)) descentMouths.add(mouth);
        }
        BlockPos terminal = topology.findClimbDescentLip(climbPos, targetX, targetZ);
        if (terminal != null && !descentMouths.contains(terminal)) descentMouths.add(terminal);
        for (BlockPos mouth : descentMouths) {
            // Only positions that pass as connector ground feet are pathfound.
            if (!topology.isConnectorGroundFeet(mouth)) continue;
            EntryCandidate entry = reachableEntry(mouth, candidateSink);
            if (entry == null) continue;
            // Shortest path by node count wins; on equal length the earlier candidate is kept.
            if (best == null || entry.pathLength() < best.pathLength()) {
                best = entry;
            }
        }
        return best;
    }

    /** Pathfinds to the given feet position, memoizing misses too. */
    @Nullable
    private EntryCandidate reachableEntry(BlockPos entry, Map<BlockPos, EntryCandidate> candidateSink) {
        // containsKey separates "not tried" from a cached null miss, so unreachable spots are not
        // pathfound twice.
        if (candidateSink.containsKey(entry)) return candidateSink.get(entry);
        // Accuracy 0 asks for a path that ends on the position itself.
        Path path = soldier.getNavigation().createPath(entry, 0);
        EntryCandidate resolved = null;
        if (path != null && path.canReach()) {
            Node lastNode = path.getEndNode();
            // The path must end within 0.75 blocks of the entry's height, so a path that stops on
            // a different floor above or below does not count.
            if (lastNode != null && Math.abs(lastNode.y - entry.getY()) <= 0.75) {
                // Path length is the path's node count.
                resolved = new EntryCandidate(entry.immutable(), path.getNodeCount());
            }
        }
        // Stored as immutable, even when the result is null, so later lookups for the same
        // position hit the cache.
        candidateSink.put(entry.immutable(), resolved);
        return resolved;
    }

    @Nullable
    private EntryCandidate findReachableGroundEntry(
            BlockPos sourceClimb,
            Map<BlockPos, EntryCandidate> candidateSink
    ) {
        BlockPos bestApproach = null;
        double bestLength = Double.MAX_VALUE;
        // Picks the ground approach with the shortest reachable path; on equal length the first
        // one found is kept.
        for (BlockPos approach : topology.findClimbGroundApproaches(sourceClimb)) {
            EntryCandidate entry = reachableEntry(approach, candidateSink);
            if (entry == null) continue;
            double pathLength = entry.pathLength();
            if (pathLength < bestLength) {
                bestLength = pathLength;
                bestApproach = approach;
            }
        }
        return bestApproach == null ? null : new EntryCandidate(bestApproach, bestLength);
    }

    /**
     * Scores each rung between the entry rung (exclusive) and the terminal rung (inclusive) as a
     * place to leave the column. It returns the candidate with the lowest total below knownBest,
     * or null. Totals add the target-side cost from costsFromTarget to the partial cost computed
     * in the loop.
     */
    @Nullable
    private ExitCandidate usefulExit(BlockPos sourceClimb, BlockPos terminalClimb, double entryPathCost,
                                     double targetX, double targetY, double targetZ, boolean needsUp, double knownBest) {
        List<ExitCandidate> entryCandidates = new ArrayList<>();
        Set<BlockPos> reachableMouths = new HashSet<>();
        // Loop direction follows travel; if the entry rung is already the terminal rung, the loop
        // runs zero times and the method returns null.
        int step = needsUp ? 1 : -1;
        BlockPos columnBottom = topology.climbColumnBottom(sourceClimb);
        BlockPos columnTop = topology.climbColumnTop(sourceClimb);
        for (int y = sourceClimb.getY() + step;
             needsUp ? y <= terminalClimb.getY() : y >= terminalClimb.getY();
             y += step) {
            BlockPos climb = new BlockPos(sourceClimb.getX(), y, sourceClimb.getZ());
            // On the way down, ground approaches one block below the column bottom also count as exits.
            List<BlockPos> exitCandidates = new ArrayList<>(topology.findClimbExits(climb));
            // At the bottom rung going down, approaches exactly one block below the bottom are
            // added as exits, since stepping off there still lowers the soldier.
            if (!needsUp && climb.equals(columnBottom)) {
                for (BlockPos approach : topology.findClimbGroundApproaches(climb)) {
                    if (approach.getY() == columnBottom.getY() - 1) exitCandidates.add(approach);
                }
            }
            for (BlockPos adjacent : exitCandidates) {
                BlockPos exit = topology.climbExitMouth(climb, adjacent);
                // Exits outside the column's height range are dropped, using the rule shared with
                // the motion policy.
                if (!MedievalSoldierLadderMotionPolicy.exitWithinColumn(
                        columnBottom.getY(), columnTop.getY(), exit.getY())) {
                    continue;
                }
                // An exit must be loaded ground and must bring the soldier closer to the target
                // height.
                if (!loadedGround(exit) || !makesVerticalProgress(exit, targetY, needsUp)) {
                    continue;
                }
                // Partial cost: path to the entry, plus climbing from the entry rung to this rung,
                // plus the overshoot between the soldier's height, the exit's height and the
                // target's height.
                double stairClimbThenVertical = entryPathCost
                        + MedievalSoldierLadderRouteCost.climb(sourceClimb.getY(), climb.getY())
                        + MedievalSoldierLadderRouteCost.overshoot(soldier.getY(), exit.getY(), targetY);
                // Partial routes already at or above the best full route are dropped before the
                // costlier flood.
                if (stairClimbThenVertical >= knownBest) continue;
                entryCandidates.add(new ExitCandidate(climb, exit, stairClimbThenVertical));
                reachableMouths.add(exit);
            }
        }
        // Nothing survived, so the flood is skipped.
        if (entryCandidates.isEmpty()) return null;

        BlockPos targetColumn = BlockPos.containing(targetX, targetY + 0.5D, targetZ);
        // One flood from the target serves every surviving exit of this column. Passing this
        // column's bottom keeps the flood from routing through the column itself.
        Map<BlockPos, Double> desiredSideCosts = costsFromTarget(
                targetColumn, columnBottom, reachableMouths, knownBest);
        ExitCandidate best = null;
        for (ExitCandidate entry : entryCandidates) {
            // An exit the flood never settled has no known route to the target and is dropped.
            Double desiredSideCost = desiredSideCosts.get(entry.exit());
            if (desiredSideCost == null) continue;
            double total = entry.totalCost() + desiredSideCost;
            // knownBest is lowered locally, so only strict improvements replace best.
            if (total < knownBest) {
                knownBest = total;
                best = new ExitCandidate(entry.rung(), entry.exit(), total);
            }
        }
        return best;
    }

    /** Weighted flood from the target over ground steps and other ladder columns, returning the
     *  settled cost of each reached position; stops once every accepted mouth is settled. */
    private Map<BlockPos, Double> costsFromTarget(
            BlockPos target, BlockPos targetColumnBottom, Set<BlockPos> acceptedMouths, double knownBest) {
        // Min-heap on cost. Stale entries stay queued after a cheaper relax and are skipped when
        // polled.
        PriorityQueue<CostNode> frontier = new PriorityQueue<>(Comparator.comparingDouble(node -> node.cost));
        Map<BlockPos, Double> bestCosts = new HashMap<>();
        // Settled positions with their final cost; this map is the result.
        Map<BlockPos, Double> closed = new HashMap<>();
        Map<BlockPos, List<ColumnMouth>> mouthsPerColumn = new HashMap<>();
        Map<BlockPos, Boolean> loadedGround = new HashMap<>();
        Set<BlockPos> remaining = new HashSet<>(acceptedMouths);
        // Vertical window: 3 blocks beyond the target's and soldier's heights, clamped to the
        // build range. Example: target 70, soldier 64 gives 61 to 73.
        int minY = Math.max(
                soldier.level().getMinBuildHeight(),
                Math.min(target.getY(), soldier.getBlockY()) - 3);
        int maxY = Math.min(
                soldier.level().getMaxBuildHeight() - 2,
                Math.max(target.getY(), soldier.getBlockY()) + 3);
        // If the target itself is not standable ground, its standable cardinal neighbours seed the
        // flood at cost 1.
        if (loadedGround(target)) {
            relax(target, 0.0D, bestCosts, frontier);
        } else {
            for (int[] direction : CARDINAL) {
                BlockPos adjacent = target.offset(direction[0], 0, direction[1]);
                if (loadedGround(adjacent)) relax(adjacent, 1.0D, bestCosts, frontier);
            }
        }
        // The visit budget of 4096 settled positions bounds the work per column.
        while (!frontier.isEmpty() && closed.size() < EXIT_CONNECTIVITY_MAX_VISITS) {
            CostNode node = frontier.poll();
            BlockPos current = node.pos;
            double currentCost = node.cost;
            // Polled costs only rise, so once one reaches knownBest no later position can give a
            // cheaper total.
            if (currentCost >= knownBest) break;
            // A position already settled was reached more cheaply earlier; this queue entry is
            // stale.
            if (closed.putIfAbsent(current, currentCost) != null) continue;
            remaining.remove(current);
            // Stops as soon as every accepted mouth is settled; the last one was just recorded in
            // closed.
            if (remaining.isEmpty()) break;

            for (int[] direction : CARDINAL) {
                for (int dy : new int[]{0, 1, -1}) {
                    BlockPos next = current.offset(direction[0], dy, direction[1]);
                    // Ground neighbours include one-block steps up and down and must stay within
                    // the window and 48 blocks of the target.
                    if (!inConnectivityBounds(next, target, minY, maxY) || closed.containsKey(next)) continue;
                    if (!loadedGround.computeIfAbsent(next, this::loadedGround)) continue;
                    // Level moves need no check; a step up or down must pass the topology's
                    // clearance test.
                    if (dy != 0 && !topology.isConnectorStepClear(current, next)) continue;
                    relax(next, currentCost + MedievalSoldierLadderRouteCost.ground(dy),
                            bestCosts, frontier);
                }
            }

            // Ladder edges: climbable blocks beside the current position, from 2 below to 1 above,
            // identify neighbouring columns. Each column is handled once per settled position.
            Set<BlockPos> neighboringColumns = new HashSet<>();
            for (int[] direction : CARDINAL) {
                for (int searchY = -2; searchY <= 1; searchY++) {
                    BlockPos nearby = current.offset(direction[0], searchY, direction[1]);
                    if (!soldier.level().hasChunkAt(nearby)
                            || !soldier.level().getBlockState(nearby).is(BlockTags.CLIMBABLE)) continue;
                    BlockPos neighborBottom = topology.climbColumnBottom(nearby);
                    // The column being scored is excluded so the flood only uses other ladders.
                    if (neighborBottom.equals(targetColumnBottom) || !neighboringColumns.add(neighborBottom)) continue;
                    List<ColumnMouth> mouths = mouthsPerColumn.computeIfAbsent(
                            neighborBottom, this::findColumnMouths);
                    for (ColumnMouth exit : mouths) {
                        // A ladder edge starts only where the current position is an exit mouth of
                        // that column.
                        if (!exit.exit() || !exit.feet().equals(current)) continue;
                        for (ColumnMouth entry : mouths) {
                            BlockPos neighbor = entry.feet();
                            if (neighbor.equals(current) || closed.containsKey(neighbor)
                                    || !inConnectivityBounds(neighbor, target, minY, maxY)) continue;
                            // The flood runs backward, so this edge means the soldier enters at
                            // neighbor and leaves at current. Example: exit rung 70, entry rung 64
                            // gives +6, which requires current to be higher than neighbor. The
                            // cost is climbing from 64 to 70.
                            int verticalTravel = exit.rung().getY() - entry.rung().getY();
                            if (verticalTravel == 0 || Integer.signum(verticalTravel)
                                    != Integer.signum(current.getY() - neighbor.getY())) continue;
                            relax(neighbor,
                                    currentCost + MedievalSoldierLadderRouteCost.climb(
                                            entry.rung().getY(), exit.rung().getY()),
                                    bestCosts, frontier);
                        }
                    }
                }
            }
        }
        // Includes every settled position, not only the accepted mouths; callers look up the
        // mouths they need.
        return closed;
    }

    /**
     * Lists each rung's standable mouths, marked as exits (where the soldier can step off) or
     * entries only (ground approaches that are not also exits).
     */
    private List<ColumnMouth> findColumnMouths(BlockPos columnBottom) {
        List<ColumnMouth> result = new ArrayList<>();
        BlockPos columnTop = topology.climbColumnTop(columnBottom);
        for (int y = columnBottom.getY(); y <= columnTop.getY(); y++) {
            BlockPos rung = new BlockPos(columnBottom.getX(), y, columnBottom.getZ());
            Set<BlockPos> exitFeet = new HashSet<>();
            for (BlockPos exit : topology.findClimbExits(rung)) {
                exitFeet.add(topology.climbExitMouth(rung, exit));
            }
            for (BlockPos approach : topology.findClimbGroundApproaches(rung)) {
                // The bottom rung's approach one block lower is promoted to an exit before the
                // entry check, so it is not listed as entry-only as well.
                if (rung.equals(columnBottom) && approach.getY() == columnBottom.getY() - 1) {
                    exitFeet.add(approach);
                }
                if (!exitFeet.contains(approach) && loadedGround(approach)) {
                    result.add(new ColumnMouth(rung, approach, false));
                }
            }
            // Exits must be loaded ground within the column's allowed height range, matching the
            // check in usefulExit.
            for (BlockPos exit : exitFeet) {
                if (loadedGround(exit)
                        && MedievalSoldierLadderMotionPolicy.exitWithinColumn(
                                columnBottom.getY(), columnTop.getY(), exit.getY())) {
                    result.add(new ColumnMouth(rung, exit, true));
                }
            }
        }
        return result;
    }

    private void relax(BlockPos node, double cost, Map<BlockPos, Double> bestCosts,
                       PriorityQueue<CostNode> frontier) {
        // Queues the position only when the new cost beats the best seen so far; unseen positions
        // count as infinite.
        if (cost < bestCosts.getOrDefault(node, Double.POSITIVE_INFINITY)) {
            bestCosts.put(node, cost);
            frontier.add(new CostNode(node, cost));
        }
    }

    private boolean loadedGround(BlockPos feet) {
        // The chunk test runs first, so the topology is queried only for positions in loaded
        // chunks.
        return soldier.level().hasChunkAt(feet) && topology.isConnectorGroundFeet(feet);
    }

    private boolean inConnectivityBounds(BlockPos pos, BlockPos target, int minY, int maxY) {
        // Same 48-block horizontal limit on both axes, measured from the target.
        int horizontalBound = 48;
        return pos.getY() >= minY && pos.getY() <= maxY
                && Math.abs(pos.getX() - target.getX()) <= horizontalBound
                && Math.abs(pos.getZ() - target.getZ()) <= horizontalBound;
    }

    /**
     * Accepts an exit only if it shrinks the vertical gap by more than 0.35 and lies more than
     * 0.45 past the soldier in the needed direction. Example: soldier at 64, target at 70; an exit
     * at 65 leaves a gap of 5 < 5.65 and 65 > 64.45, so it passes, while an exit at 64 fails.
     */
    private boolean makesVerticalProgress(@Nullable BlockPos exit, double targetY, boolean needsUp) {
        if (exit == null) return false;
        double currentDelta = Math.abs(targetY - soldier.getY());
        double exitDelta = Math.abs(targetY - exit.getY());
        if (exitDelta >= currentDelta - 0.35D) return false;
        return needsUp
                ? exit.getY() > soldier.getY() + 0.45D
                : exit.getY() < soldier.getY() - 0.45D;
    }

    /**
     * A reachable standing position beside a rung and the node count of the path to it.
     */
    private record EntryCandidate(BlockPos approach, double pathLength) {}

    /**
     * The rung chosen for entering a column, paired with its reachable approach.
     */
    private record EntrySelection(BlockPos rung, EntryCandidate entry) {}

    /**
     * Exit rung, the feet position stepped onto, and the route cost: partial inside usefulExit's
     * loop, full in its result.
     */
    private record ExitCandidate(BlockPos rung, BlockPos exit, double totalCost) {}

    /**
     * A standable position beside a rung; exit is true when the soldier can leave the column
     * there, false when it can only get on.
     */
    private record ColumnMouth(BlockPos rung, BlockPos feet, boolean exit) {}

    /**
     * Queue entry for the cost flood; several may exist for one position, and only the cheapest is
     * settled.
     */
    private record CostNode(BlockPos pos, double cost) {}
}
