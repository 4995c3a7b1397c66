// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.entity.ai.navigation;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

/**
 * Navigation that walks straight toward its target: a path is the line of blocks from the mob to the
 * target, each node lifted or lowered to the nearest floor the mob can stand on (one step up, a few
 * down). Where no floor is found the path ends there and cannot reach the target.
 */
public abstract class PathNavigation {
    private static final int MAX_NODES = 96;
    protected final Mob mob;
    protected final Level level;
    protected Path path;
    protected double speedModifier;
    protected int tick;
    protected int lastStuckCheck;
    protected Vec3 lastStuckCheckPos = Vec3.ZERO;
    protected float maxDistanceToWaypoint = 0.5F;

    private float maxVisitedNodesMultiplier = 1.0F;
    protected boolean canFloat;

    public PathNavigation(Mob mob, Level level) {
        this.mob = mob;
        this.level = level;
    }

    public void setCanFloat(boolean canFloat) { this.canFloat = canFloat; }

    protected float getMaxPathLength() {
        return (float) Math.max(16.0, mob.getAttributeValue(Attributes.FOLLOW_RANGE)) * maxVisitedNodesMultiplier;
    }

    public final Path createPath(double x, double y, double z, int accuracy) {
        return createPath(BlockPos.containing(x, y, z), accuracy);
    }

    public Path createPath(BlockPos target, int accuracy) {
        return createPath(target, 0, accuracy);
    }

    public Path createPath(Entity entity, int accuracy) {
        return createPath(entity.blockPosition(), 1, accuracy);
    }

    /**
     * Minecraft runs a node search that routes around walls. This stub follows one straight line
     * and gives an unreached path at the first column without a floor.
     */
    protected Path createPath(BlockPos target, int offsetY, int accuracy) {
        if (target == null || level == null) return null;
        BlockPos start = mob.blockPosition();
        List<Node> nodes = new ArrayList<>();
        nodes.add(new Node(start.getX(), start.getY(), start.getZ()));
        double dx = target.getX() - start.getX();
        double dz = target.getZ() - start.getZ();
        int steps = (int) Math.ceil(Math.max(Math.abs(dx), Math.abs(dz)));
        int limit = Math.min(MAX_NODES, (int) getMaxPathLength() + 8);
        int y = start.getY();
        boolean blocked = false;
        int lastX = start.getX();
        int lastZ = start.getZ();
        for (int i = 1; i <= steps && nodes.size() < limit; i++) {
            int x = Mth.floor(start.getX() + 0.5 + dx * i / steps);
            int z = Mth.floor(start.getZ() + 0.5 + dz * i / steps);
            if (x == lastX && z == lastZ) continue;
            int targetY = i == steps ? target.getY() : y;
            Integer floor = findStandingY(x, y, z, targetY);
            if (floor == null) {
                blocked = true;
                break;
            }
            y = floor;
            nodes.add(new Node(x, y, z));
            lastX = x;
            lastZ = z;
        }
        Node end = nodes.get(nodes.size() - 1);
        double distSqr = new BlockPos(end.x, end.y, end.z).distSqr(target);
        boolean reached = !blocked && distSqr <= (double) (accuracy + 1) * (accuracy + 1) + 1.0;
        if (nodes.size() > 1 && nodes.get(0).equals(nodes.get(1))) nodes.remove(0);
        return new Path(nodes, target, reached);
    }

    /** The y the mob can stand at in column (x, z), starting near y: one step up or up to three down. */
    protected Integer findStandingY(int x, int y, int z, int preferredY) {
        int up = Math.max(1, Mth.ceil(mob.maxUpStep()));
        int[] order = new int[up + 5];
        int n = 0;
        order[n++] = 0;
        for (int d = 1; d <= up; d++) order[n++] = d;
        for (int d = 1; d <= 3; d++) order[n++] = -d;
        Integer best = null;
        for (int k = 0; k < n; k++) {
            int cy = y + order[k];
            if (canStandAt(x, cy, z)) {
                if (best == null || Math.abs(cy - preferredY) < Math.abs(best - preferredY)) best = cy;
                if (cy == preferredY) return cy;
                if (k == 0) return cy;
            }
        }
        return best;
    }

    protected boolean canStandAt(int x, int y, int z) {
        BlockPos feet = new BlockPos(x, y, z);
        int height = Math.max(1, Mth.ceil(mob.getBbHeight()));
        for (int h = 0; h < height; h++) {
            if (isSolid(feet.above(h))) return false;
        }
        BlockPos below = feet.below();
        BlockState ground = level.getBlockState(below);
        return isSolid(below) || (canFloat && ground.is(net.minecraft.world.level.block.Blocks.WATER))
                || level.getBlockState(feet).is(net.minecraft.tags.BlockTags.CLIMBABLE);
    }

    private boolean isSolid(BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        return !state.isAir() && !state.getCollisionShape(level, pos).isEmpty();
    }

    public boolean moveTo(double x, double y, double z, double speed) {
        return moveTo(createPath(x, y, z, 1), speed);
    }

    public boolean moveTo(Entity entity, double speed) {
        Path created = createPath(entity, 1);
        return created != null && moveTo(created, speed);
    }

    public boolean moveTo(Path newPath, double speed) {
        if (newPath == null) {
            path = null;
            return false;
        }
        path = newPath;
        if (path.getNodeCount() == 0) return false;
        speedModifier = speed;
        Vec3 here = mob.position();
        lastStuckCheck = tick;
        lastStuckCheckPos = here;
        // Skip the node the mob already stands on.
        if (path.getNodeCount() > 1 && path.getNode(0).asBlockPos().equals(mob.blockPosition())) path.advance();
        return true;
    }

    public void tick() {
        tick++;
        if (isDone()) return;
        followThePath();
        if (isDone()) return;
        Vec3 next = path.getNextEntityPos(mob);
        mob.getMoveControl().setWantedPosition(next.x, next.y, next.z, speedModifier);
    }

    /**
     * Only the distance to the next node advances the path. Minecraft also skips ahead when the
     * mob can cut a corner, and drops a path whose current node takes too long to reach. This stub
     * does neither.
     */
    protected void followThePath() {
        Vec3 here = mob.position();
        maxDistanceToWaypoint = mob.getBbWidth() > 0.75F ? mob.getBbWidth() / 2.0F : 0.75F - mob.getBbWidth() / 2.0F;
        Vec3 next = path.getNextEntityPos(mob);
        double dx = Math.abs(mob.getX() - next.x);
        double dy = Math.abs(mob.getY() - next.y);
        double dz = Math.abs(mob.getZ() - next.z);
        if (dx < maxDistanceToWaypoint && dz < maxDistanceToWaypoint && dy < 1.0) {
            path.advance();
        }
        doStuckDetection(here);
    }

    protected void doStuckDetection(Vec3 here) {
        if (tick - lastStuckCheck > 100) {
            float speed = mob.getSpeed() >= 1.0F ? mob.getSpeed() : mob.getSpeed() * mob.getSpeed();
            float expected = speed * 100.0F * 0.25F;
            if (here.distanceToSqr(lastStuckCheckPos) < expected * expected) stop();
            lastStuckCheck = tick;
            lastStuckCheckPos = here;
        }
    }

    public boolean isDone() { return path == null || path.isDone(); }

    public void stop() { path = null; }
}
