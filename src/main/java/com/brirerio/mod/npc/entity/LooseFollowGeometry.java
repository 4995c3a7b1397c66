/*
 * Plans one step of loose group following as plain geometry. plan picks the member nearest the
 * owner as the front and decides, with start/stop hysteresis, whether the group advances. The
 * group yields instead when the owner walks toward the front or when members stand on opposite
 * sides of the owner. Each advancing member gets a target: usually its own position shifted by the
 * front's offset to the owner, otherwise the owner or the front itself.
 */
package com.brirerio.mod.npc.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** 松散跟随的纯几何判定。 */
final class LooseFollowGeometry {
    private LooseFollowGeometry() {}

    record Point(double x, double y, double z) {
        Point add(Point other) { return new Point(x + other.x, y + other.y, z + other.z); }
        Point subtract(Point other) { return new Point(x - other.x, y - other.y, z - other.z); }
        Point scale(double amount) { return new Point(x * amount, y * amount, z * amount); }
        double length() { return Math.sqrt(x * x + y * y + z * z); }
        double horizontalLength() { return Math.hypot(x, z); }
        double distance(Point other) { return subtract(other).length(); }
    }

    record Member(UUID id, Point position, boolean mounted) {}

    record Intent(UUID id, boolean move, Point target) {}

    record Frame(boolean advancing, List<Intent> intents) {}

    /**
     * The start distance is farther than the stop distance (5 vs 2.5 on foot, 7 vs 4 mounted), so
     * advancing does not flicker at one threshold.
     */
    static double start(boolean mounted) { return mounted ? 7.0D : 5.0D; }
    static double stop(boolean mounted) { return mounted ? 4.0D : 2.5D; }

    /** 目标自身移动向量朝向编队时，其它 NPC 为它让道。 */
    static boolean approaching(Point owner, Point movement, Point reference) {
        Point delta = reference.subtract(owner);
        if (Math.abs(delta.y) > 2.25D) return false;
        double speed = movement.horizontalLength();
        double gap = delta.horizontalLength();
        // The cosine of the angle must exceed 0.30, which is about 72.5 degrees. For movement
        // (0.1,0,0) with the reference 3 blocks east, the dot product is 0.3, which exceeds 0.09,
        // so the result is true.
        return speed >= 0.025D && gap > 0.05D
                && movement.x * delta.x + movement.z * delta.z > 0.30D * speed * gap;
    }

    static Frame plan(
            List<Member> members, Point owner, Point movement,
            boolean startedAdvancing, boolean formationActive) {
        if (members.isEmpty()) return new Frame(false, List.of());
        Member front = members.get(0);
        double frontDistance = front.position.distance(owner);
        double footprint = 0.0D;
        for (Member member : members) {
            double distance = member.position.distance(owner);
            // Equal distances go to the smaller UUID, so the front does not depend on list order.
            if (distance < frontDistance || distance == frontDistance && member.id.compareTo(front.id) < 0) {
                front = member;
                frontDistance = distance;
            }
            footprint += member.mounted ? 2.25D : 1.0D;
        }

        // Each mounted member counts 2.25. Four members on foot give a footprint of 4 and a
        // cohesion of 3 + 2*2 = 7, and the local check is capped at 10.
        double cohesion = 3.0D + 2.0D * Math.sqrt(footprint);
        boolean rear = false;
        double localRadius = Math.min(cohesion, 10.0D);
        if (members.size() > 1
                && frontDistance <= localRadius
                && Math.abs(front.position.y - owner.y) <= 2.25D) {
            Point nearest = front.position.subtract(owner);
            for (Member member : members) {
                if (member.id.equals(front.id)) continue;
                Point other = member.position.subtract(owner);
                if (Math.abs(other.y) > 2.25D || other.length() > localRadius) continue;
                // Another close member more than 120 degrees around the owner from the front
                // (cosine below -0.5) means the owner stands inside the group, and the group then
                // yields.
                if (nearest.x * other.x + nearest.z * other.z
                        < -0.5D * nearest.horizontalLength() * other.horizontalLength()) {
                    rear = true;
                    break;
                }
            }
        }
        boolean yielding = rear || approaching(owner, movement, front.position);
        // Once advancing, the group keeps going until the front is within the stop distance.
        boolean advancing = !yielding
                && frontDistance > (startedAdvancing ? stop(front.mounted) : start(front.mounted));

        Point displacement = owner.subtract(front.position);
        double length = displacement.length();
        // Caps the shared shift at 32 blocks, so a front 50 blocks away moves members only 32
        // blocks toward the owner in this frame.
        if (length > 32.0D) displacement = displacement.scale(32.0D / length);

        List<Intent> intents = new ArrayList<>(members.size());
        for (Member member : members) {
            double ownerDistance = member.position.distance(owner);
            boolean vertical = Math.abs(member.position.y - owner.y) > 2.25D;
            boolean detached = !formationActive
                    && member.position.distance(front.position) > cohesion
                    && ownerDistance > start(member.mounted) + cohesion * 0.5D;
            boolean convergeToFront = advancing && !member.id.equals(front.id)
                    && (detached || vertical && Math.abs(front.position.y - owner.y) <= 2.25D);
            boolean move = advancing;
            Point target = member.position;
            if (move) {
                // A height gap above 2.25 or a lone member sends the member straight to the owner.
                // This check runs before convergeToFront, so only detached members on the owner's
                // level converge on the front.
                if (vertical || members.size() == 1) target = owner;
                else if (convergeToFront) target = front.position;
                else target = new Point(
                        member.position.x + displacement.x,
                        owner.y,
                        member.position.z + displacement.z);
            }
            intents.add(new Intent(member.id, move, target));
        }
        return new Frame(advancing, List.copyOf(intents));
    }
}
