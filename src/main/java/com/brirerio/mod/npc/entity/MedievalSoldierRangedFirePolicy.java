/*
 * Fixed tick timings and sight rules for soldier bow and crossbow shots. Mounted shooters load,
 * charge and cool down slightly faster, but draw bows and aim crossbows in the same time.
 */
package com.brirerio.mod.npc.entity;

final class MedievalSoldierRangedFirePolicy {
    private static final int STABLE_SIGHT_TICKS = 2;
    private static final int AUTOMATIC_TARGET_LOST_SIGHT_TICKS = 8;
    private static final int AUTO_PREPARE_LOST_SIGHT_GRACE = 2;
    private static final int AUTO_AIM_LOST_SIGHT_GRACE = 1;
    private static final int COMMAND_PREPARE_LOST_SIGHT_GRACE = 6;
    private static final int COMMAND_AIM_LOST_SIGHT_GRACE = 4;
    private MedievalSoldierRangedFirePolicy() {
    }

    static int bowDrawTicks(boolean mounted) {
        return 20;
    }

    static int crossbowLoadTicks(boolean mounted) {
        return mounted ? 7 : 8;
    }

    static int crossbowChargeTicks(boolean mounted) {
        return mounted ? 32 : 40;
    }

    static int crossbowAimTicks(boolean mounted) {
        return 3;
    }

    static int releaseHoldTicks(boolean crossbow, boolean mounted) {
        if (!crossbow) {
            return mounted ? 6 : 5;
        }
        return mounted ? 9 : 8;
    }

    static int postShotCooldown(boolean crossbow, boolean mounted) {
        if (!crossbow) {
            return mounted ? 18 : 20;
        }
        return mounted ? 26 : 28;
    }

    static boolean mayBeginShot(MedievalSoldierEntity soldier, int visibleTicks) {
        // Splits shooters into two phases by UUID hash, so they need 2 or 3 visible ticks before
        // firing and their volleys are staggered. A null soldier uses phase 0.
        int phase = soldier == null ? 0 : Math.floorMod(soldier.getUUID().hashCode(), 2);
        return visibleTicks >= STABLE_SIGHT_TICKS + phase;
    }

    static int automaticLostSightTicks() {
        return AUTOMATIC_TARGET_LOST_SIGHT_TICKS;
    }

    static boolean shouldCancelPreparation(
            boolean canSee,
            int unseenTicks,
            boolean aiming,
            boolean commandedTarget
    ) {
        if (canSee) {
            return false;
        }
        // The grace is 4 ticks when aiming at a commanded target and 6 while preparing; for
        // automatic targets it is 1 and 2. Cancelling needs more unseen ticks than the grace, so
        // an automatic aim cancels at 2 unseen ticks.
        int grace = commandedTarget
                ? (aiming ? COMMAND_AIM_LOST_SIGHT_GRACE : COMMAND_PREPARE_LOST_SIGHT_GRACE)
                : (aiming ? AUTO_AIM_LOST_SIGHT_GRACE : AUTO_PREPARE_LOST_SIGHT_GRACE);
        return unseenTicks > grace;
    }

    static int blockedLaneRetryTicks(MedievalSoldierEntity soldier) {
        // Gives 8 to 12 ticks, spread by UUID so blocked shooters do not all retry together.
        return 8 + Math.floorMod(soldier.getUUID().hashCode(), 5);
    }

}
