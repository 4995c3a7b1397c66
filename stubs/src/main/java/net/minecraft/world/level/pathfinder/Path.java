// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.level.pathfinder;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class Path {
    private final List<Node> nodes;

    private final boolean reached;
    private int nextNodeIndex;

    /**
     * The target is dropped here; Minecraft's Path keeps it and returns it from getTarget.
     */
    public Path(List<Node> nodes, BlockPos target, boolean reached) {
        this.nodes = nodes;
        this.reached = reached;
    }

    public void advance() { nextNodeIndex++; }

    public boolean isDone() { return nextNodeIndex >= nodes.size(); }

    public Node getEndNode() { return nodes.isEmpty() ? null : nodes.get(nodes.size() - 1); }

    public Node getNode(int index) { return nodes.get(index); }

    public int getNodeCount() { return nodes.size(); }

    public Vec3 getEntityPosAtNode(Entity entity, int index) {
        Node node = nodes.get(index);
        double half = (int) (entity.getBbWidth() + 1.0F) * 0.5;
        return new Vec3(node.x + half, node.y, node.z + half);
    }

    public Vec3 getNextEntityPos(Entity entity) { return getEntityPosAtNode(entity, nextNodeIndex); }

    public boolean canReach() { return reached; }
}
