/*
 * Look goal that turns a stationary dragon-castle guard to a fixed yaw while it stands at its hold
 * position with nothing else to do. canUse checks tags, kingdom, order and idle conditions, then
 * takes the yaw from the first mm_castle_facing_<angle> tag it finds. tick then writes that yaw to
 * the body, head and view rotation every tick.
 */
package com.brirerio.mod.npc.entity;

import com.brirerio.mod.npc.core.NpcOrderType;
import com.brirerio.mod.npc.organization.SystemKingdoms;

import java.util.EnumSet;

import net.minecraft.world.entity.ai.goal.Goal;

final class CastleGuardFacingGoal extends Goal {
    private final MedievalSoldierEntity soldier;
    /**
     * Checked in this order, so a guard carrying several facing tags faces the first listed angle.
     */
    private static final int[] ANGLES = new int[] {0, 90, -90, 180};
    private float yaw;

    CastleGuardFacingGoal(MedievalSoldierEntity soldier) {
        this.soldier = soldier;
        this.setFlags(EnumSet.of(Goal.Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        // The final test compares a squared distance: 2.25 means the guard must be within 1.5
        // blocks of its hold position.
        if (!this.soldier.getTags().contains("mm_dragon_castle_guard")
            || this.soldier.getNpcIdentity().getCastleId() == null
            || !SystemKingdoms.DRAGON_KNIGHTS_ID.equals(this.soldier.getNpcIdentity().getKingdomId())
            || this.soldier.getOrderType() != NpcOrderType.HOLD_POSITION
            || this.soldier.isGeneralBodyguard()
            || this.soldier.brireRio$hasMachineAssignment()
            || this.soldier.hasSupplyMovementOverride()
            || this.soldier.isUsingItem()
            || this.soldier.getTarget() != null
            || this.soldier.goalHoldPosition() == null
            || this.soldier.distanceToSqr(this.soldier.goalHoldPosition()) > 2.25D) {
            return false;
        }
        for (int angle : ANGLES) {
            // Example: the tag "mm_castle_facing_-90" sets the yaw to -90.
            if (this.soldier.getTags().contains("mm_castle_facing_" + angle)) {
                this.yaw = angle;
                return true;
            }
        }
        return false;
    }

    /**
     * Re-running the full check stops the goal as soon as the guard gets a target, leaves its post
     * or loses its facing tag.
     */
    @Override public boolean canContinueToUse() {
        return this.canUse();
    }

    @Override
    public void tick() {
        this.soldier.setYRot(this.yaw);
        this.soldier.setYHeadRot(this.yaw);
        this.soldier.setYBodyRot(this.yaw);
    }
}
